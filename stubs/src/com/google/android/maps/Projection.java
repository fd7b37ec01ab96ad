// Stand-in for the maps library's Projection, which no registry serves: a plain linear mapping
// between points and pixels around the MapView's centre, 256 pixels for 360 degrees at zoom 0.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerDegree() {
		return 256d * (1 << mapView.zoomLevel) / 360d;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null)
			out = new Point();
		double scale = pixelsPerDegree() / 1E6;
		out.x = mapView.getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
		out.y = mapView.getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = 1E6 / pixelsPerDegree();
		return new GeoPoint(
				mapView.center.getLatitudeE6() - (int) Math.round((y - mapView.getHeight() / 2) * scale),
				mapView.center.getLongitudeE6() + (int) Math.round((x - mapView.getWidth() / 2) * scale));
	}
}

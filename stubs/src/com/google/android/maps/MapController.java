// Stand-in for the maps library's MapController, which no registry serves: it moves its MapView's
// centre and sets its zoom, with no animation.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
		mapView.invalidate();
		return zoomLevel;
	}
}

/*
 * Lets the user pick a location on a map and returns its address and coordinates to the caller. p
 * holds the chosen point and address holds its text. They are set at start from the last known
 * location, by typing an address and pressing Enter, or by double-tapping the map. After each
 * change, moveToPoint recentres the map and redraws the single pin overlay. The return button
 * sends address, latitude and longitude in degrees as the activity result.
 */
package com.wellario.feedback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.wellario.seattleclouds.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends MapActivity {
	
	private MapView mMapView;
	private MapController mc;
	/**
	 * The chosen point in microdegrees (degrees × 1E6); the pin overlay and the return button both
	 * read it.
	 */
	private GeoPoint p;
	private Button returnBtn;
	private EditText edittext;
	/**
	 * Either the typed text or the reverse-geocoded lines, whichever changed last.
	 */
	private String address = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.feedbackmapview);

		edittext = (EditText)findViewById(R.id.addressET);
		
		// Pressing enter geocodes the typed address and moves the map there
		edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                  switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:                      

                    	Geocoder geoCoder = new Geocoder(MapsActivity.this, Locale.getDefault());
                    			
            			try {
            				// The typed text becomes the result address even when geocoding finds
            				// nothing, in which case the point does not move.
            				address = edittext.getText().toString();
            			    List<Address> addresses = geoCoder.getFromLocationName(address, 5); 
            			    
            			    if (addresses != null && addresses.size() > 0)
            			    {
            					// Only the first of up to five matches is used; for example,
            					// latitude 47.6 is stored as 47600000.
            					p = new GeoPoint((int) (addresses.get(0).getLatitude() * 1E6), 
        				            (int) (addresses.get(0).getLongitude() * 1E6));	
            					
            			    	moveToPoint();
            			    }
            			    
            			} catch (IOException e) {
            			    e.printStackTrace();
            			}            			
                      
                      // Enter is consumed, so it does not reach the EditText as a key press.
                      return true;
                    default:
                      break;
                  }
                }
                return false;
            }
        });
		
		returnBtn = (Button)findViewById(R.id.mapViewBtn);
		
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent resultIntent = new Intent();
		    	resultIntent.putExtra("data", address);
		    	// Microdegrees are converted back to degrees; for example, 47600000 becomes 47.6.
		    	resultIntent.putExtra("latitude", p.getLatitudeE6() / 1E6);
		    	resultIntent.putExtra("longitude", p.getLongitudeE6() / 1E6);
		    	setResult(RESULT_OK, resultIntent);
		    	finish();
			}
		});
		
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mc = mMapView.getController();
		
		mc.setZoom(17);
		
		// Order matters: p must be set before getAddress and moveToPoint read it.
		p = getGPSPosition();
		getAddress();
		moveToPoint();
	}
	
	/**
	 * Reverse-geocodes p into address, joining every address line of the first match with ", ". On
	 * an IOException, address stays empty and the text box keeps its old text.
	 */
	private void getAddress() {
		Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
		
		address = "";
		try {
		    List<Address> addresses = geoCoder.getFromLocation(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, 1); 
		    
		    if (addresses != null && addresses.size() > 0) 
		    {
		    	int lastInd = addresses.get(0).getMaxAddressLineIndex();
		        // getMaxAddressLineIndex is inclusive, so the loop runs through lastInd.
		        for (int i=0; i<=lastInd; i++)
		        {
		        	if (i != lastInd)
		        		address += addresses.get(0).getAddressLine(i) + ", ";
		        	else
		        		address += addresses.get(0).getAddressLine(i);
		        }
		    }
		    
		    edittext.setText(address);
		} catch (IOException e) {
		    e.printStackTrace();
		}		
	}
	
	private void moveToPoint() {
		
		mc.animateTo(p);
		// Zooming to the current level keeps the user's zoom while animating to the point.
		mc.setZoom(mMapView.getZoomLevel());
		
        MapOverlay mapOverlay = new MapOverlay();
        List<Overlay> listOfOverlays = mMapView.getOverlays();
        // The overlays are cleared first, so only one pin is ever shown.
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);

        mMapView.invalidate();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	// Draws the pin at the current point; a double tap moves the point
	class MapOverlay extends com.google.android.maps.Overlay implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{

		private GestureDetector gd = new GestureDetector(MapsActivity.this, this);
		
	        @Override
	        public boolean draw(Canvas canvas, MapView mapView, 
	        boolean shadow, long when) 
	        {
	            super.draw(canvas, mapView, shadow);                   

	            Point screenPts = new Point();
	            // Projects the current p, so the pin follows the point on each redraw.
	            mapView.getProjection().toPixels(p, screenPts);

	            Bitmap bmp = BitmapFactory.decodeResource(
	                getResources(), R.drawable.pinorange);            
	            // The bitmap is drawn with its left edge at the point and shifted 39 pixels up.
	            canvas.drawBitmap(bmp, screenPts.x, screenPts.y-39, null);         
	            return true;
	        }
	        
	        @Override
	        public boolean onTouchEvent(MotionEvent event, MapView mapView) 
	        {
	        	// Only a double tap returns true, so other touches stay unconsumed and the map can
	        	// still pan and zoom.
	        	return gd.onTouchEvent(event);
	        }

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				// onDoubleTapEvent is called for each event inside the double tap, so the point
				// and address may be updated more than once per gesture.
				p = mMapView.getProjection().fromPixels(
                    (int) e.getX(),
                    (int) e.getY());
				
				getAddress();
				moveToPoint();
				
				return true;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
	    }
		
	    private GeoPoint getGPSPosition()
	    {
			
		    LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are considered; with none, or no last known fix, the map
			// starts at 0,0.
			String bestProvider = lm.getBestProvider(new Criteria(), true);
		    Location loc = bestProvider == null ? null : lm.getLastKnownLocation(bestProvider);
		    
		    GeoPoint pos = new GeoPoint(0,0);
			
			if (loc != null)
				pos = new GeoPoint(
					                    (int) (loc.getLatitude() * 1E6), 
					                    (int) (loc.getLongitude() * 1E6));
			
		    return pos;
	    }
}

/*
 * Checks the map picker under Robolectric. The address box starts from the last known position,
 * Enter on an address moves the pin there, and a double tap moves it to the tapped point. The
 * chosen place comes back as a result intent with data, latitude and longitude extras. Both tests
 * read it through pick, which presses the map button and returns that intent.
 */
package com.wellario.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.android.maps.MapView;
import com.wellario.seattleclouds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import robolectrichost.ShadowGeocodingService;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

	private static Intent pick(MapsActivity maps) {
		maps.findViewById(R.id.mapViewBtn).performClick();
		return shadowOf(maps).getResultIntent();
	}

	@Test
	public void opensAtTheLastPositionAndAnAddressOrADoubleTapMovesThePin() {
		ShadowGeocodingService.atHarbour();
		MapsActivity maps = Robolectric.setupActivity(MapsActivity.class);
		EditText address = maps.findViewById(R.id.addressET);
		assertEquals("1 Harbour Street, Seattle", address.getText().toString());

		address.setText("Space Needle");
		// Only the ACTION_DOWN of Enter is dispatched, and that alone must start the address
		// lookup.
		address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Intent chosen = pick(maps);
		assertEquals("Space Needle", chosen.getStringExtra("data"));
		assertEquals(ShadowGeocodingService.NEEDLE.getLatitude(), chosen.getDoubleExtra("latitude", 0), 0);
		assertEquals(ShadowGeocodingService.NEEDLE.getLongitude(), chosen.getDoubleExtra("longitude", 0), 0);

		// Runs pending main-looper work so that the map is laid out and has the width and height
		// used for the tap point.
		shadowOf(Looper.getMainLooper()).idle();
		MapView map = maps.findViewById(R.id.mapView);
		// The tap is 100 pixels right of centre at the same height, so only the longitude should
		// grow; the latitude must stay within 0.0001.
		float x = map.getWidth() / 2 + 100, y = map.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The second ACTION_DOWN, 150 ms after the first tap began, makes it a double tap; no
		// ACTION_UP follows it.
		map.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		chosen = pick(maps);
		assertEquals(ShadowGeocodingService.NEEDLE.getLatitude(), chosen.getDoubleExtra("latitude", 0), 0.0001);
		assertTrue(chosen.getDoubleExtra("longitude", 0) > ShadowGeocodingService.NEEDLE.getLongitude() + 0.0005);
		// A pin placed by tapping carries no address, so data comes back as the empty string.
		assertEquals("", chosen.getStringExtra("data"));
	}

	@Test
	public void withNoLastPositionAndNoPlaceFoundThePickerStaysAtZero() {
		MapsActivity maps = Robolectric.setupActivity(MapsActivity.class);
		EditText address = maps.findViewById(R.id.addressET);
		assertEquals("", address.getText().toString());
		address.setText("Nowhere");
		address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Intent chosen = pick(maps);
		// A default of 1 makes a missing extra fail, so 0 must have been put explicitly.
		assertEquals(0, chosen.getDoubleExtra("latitude", 1), 0);
		assertEquals(0, chosen.getDoubleExtra("longitude", 1), 0);
	}
}

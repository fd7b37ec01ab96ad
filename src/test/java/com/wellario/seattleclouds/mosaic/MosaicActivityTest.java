/*
 * Opens the sample app's tab2 mosaic and checks its grid and the gallery it leads to. The grid
 * must list both images with a drawable for the second, and a click at position 1 starts
 * MosaicImageActivity. That activity, built from the started intent, must show the same two images
 * with position 1 selected.
 */
package com.wellario.seattleclouds.mosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.wellario.seattleclouds.R;
import com.wellario.seattleclouds.ServerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MosaicActivityTest extends ServerHelper {

	@Test
	public void gridShowsTheImagesAndATapOpensTheGalleryThere() {
		Intent tab = shadowOf(shadowOf(openSampleApp().getTabHost()).getSpecByTag("tab2.html")).getContentAsIntent();
		MosaicActivity mosaic = Robolectric.buildActivity(MosaicActivity.class, tab).setup().get();
		GridView grid = mosaic.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		assertNotNull(((ImageView) grid.getAdapter().getView(1, null, grid)).getDrawable());

		// A null view is enough here, since the click is checked only by the intent it starts.
		grid.performItemClick(null, 1, 1);
		Intent opened = shadowOf(mosaic).getNextStartedActivity();
		assertEquals(MosaicImageActivity.class.getName(), opened.getComponent().getClassName());
		MosaicImageActivity gallery = Robolectric.buildActivity(MosaicImageActivity.class, opened).setup().get();
		Gallery view = gallery.findViewById(R.id.gallery);
		assertEquals(2, view.getAdapter().getCount());
		assertEquals(1, view.getSelectedItemPosition());
		assertNotNull(((ImageView) view.getAdapter().getView(1, null, view)).getDrawable());
	}
}

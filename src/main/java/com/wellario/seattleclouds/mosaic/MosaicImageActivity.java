/*
 * Shows the images passed under "mosaicimages" one per page in a Gallery, starting at
 * "selectedIndex". Each page is a new ImageView sized to the whole display below the status bar.
 * Its image is decoded from an app file by ImageAdapter.getItem.
 */
package com.wellario.seattleclouds.mosaic;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MosaicImageActivity extends Activity {

	private ArrayList<ImgMetadata> images;
	
	private Gallery g;
	
	/**
	 * Defaults to the first image when no extras arrive.
	 */
	private int selectedIndex = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			images = extras.getParcelableArrayList("mosaicimages");
			selectedIndex = extras.getInt("selectedIndex");
		}
		
        setContentView(R.layout.mosaicimage);
        g = (Gallery) findViewById(R.id.gallery);
        g.setAdapter(new ImageAdapter(this));
        // Selecting after the adapter is set makes the gallery open on the tapped thumbnail rather
        // than the first image.
        g.setSelection(selectedIndex);
	}
	
	public class ImageAdapter extends BaseAdapter {

		private static final String TAG = "MosaicImageActivity$ImageAdapter";

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Drawable getItem(int position) {
			// Decodes the same way as the grid: it reopens the file on every call, logs an
			// IOException and returns null, and always closes the stream.
			Drawable d = null;
			InputStream istr = null;
			try {
				istr = ((App) getApplication()).getAppFileStream(images
						.get(position).filename);
				d = Drawable.createFromStream(istr, images.get(position).title);
			} catch (IOException e) {
				Log.e(TAG, "getItem: " + position, e);
			} finally {
				if (istr != null) {
					try {
						istr.close();
					} catch (IOException e) {
						Log.e(TAG, "getItem: " + position, e);
					}
				}
			}
			return d;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is made on every call, and convertView is ignored.
			ImageView iv = new ImageView(mContext);
			iv.setImageDrawable(getItem(position));
			Rect visibleFrame= new Rect();
			Window window= getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
			// The top of the visible frame is the status bar height, so each page fills the width
			// and the height minus that bar; a 480 by 800 display with a 38-pixel bar gives 480 by
			// 762.
			int statusBarHeight = visibleFrame.top;
			iv.setLayoutParams(new Gallery.LayoutParams(getWindow().getWindowManager().getDefaultDisplay().getWidth(), getWindow().getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight));
			return iv;
		}

		private int mGalleryItemBackground;
	}
}

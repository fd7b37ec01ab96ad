/*
 * Shows the images passed under "mosaicimages" as a grid of square thumbnails. onCreate reads the
 * list, attaches ImageAdapter and sizes the cells from the display. The adapter decodes each
 * thumbnail from an app file on demand. Tapping a cell opens MosaicImageActivity with the same
 * list and the tapped position.
 */
package com.wellario.seattleclouds.mosaic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MosaicActivity extends Activity {

	private ArrayList<ImgMetadata> images;
	
	private GridView gridview;
	
	private int thumbSize;
	private int screenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			images = extras.getParcelableArrayList("mosaicimages");
		}

        setContentView(R.layout.mosaicgrid);
        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(this));
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();  // deprecated
        int height = getWindow().getWindowManager().getDefaultDisplay().getHeight();  // deprecated
        screenWidth = (width<height?width:height);
        // Cell size comes from the shorter screen side, so thumbnails keep the same size in both
        // orientations: 480 by 800 gives 480 / 4 - 8 = 112. The adapter reads thumbSize when the
        // grid builds its cells during layout, after onCreate returns, so setting it after
        // setAdapter still takes effect.
        thumbSize = screenWidth/4; //thumbsize equals 1/4 of screenwidth minus the involved paddings -> include 4 images per row. 
        thumbSize = (thumbSize - 8);
        // Columns use the current width and allow 8 pixels of spacing per cell: portrait 480 / 120
        // = 4, landscape 800 / 120 = 6.
        gridview.setNumColumns(getWindow().getWindowManager().getDefaultDisplay().getWidth()/(thumbSize + 8));
    	gridview.setHorizontalSpacing(8);
    	gridview.setVerticalSpacing(8);

        gridview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(MosaicActivity.this, MosaicImageActivity.class);
				intent.putParcelableArrayListExtra("mosaicimages", images);
				// The full list goes along with the position so the viewer can page to
				// neighbouring images.
				intent.putExtra("selectedIndex", position);
                startActivity(intent);
            }
        });
    }
    
    public class ImageAdapter extends BaseAdapter {
        
    	private static final String TAG = "MosaicActivity$ImageAdapter";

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
			// Opens and decodes the image file on every call, with no caching, and passes the
			// title as the drawable's source name. On an IOException the error is logged and null
			// is returned, which leaves the cell empty. The stream is closed in finally whether or
			// not decoding worked.
			Drawable d = null;
			InputStream istr = null;
			try {
				istr = ((App)getApplication()).getAppFileStream(images.get(position).filename);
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
			ImageView i = null;
			// New cells get the square size and centre crop. Recycled cells keep those settings
			// and only get a new drawable, decoded afresh by getItem.
			if (convertView == null) {
				i = new ImageView(mContext);
				i.setLayoutParams(new GridView.LayoutParams(thumbSize, thumbSize));
				i.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				i = (ImageView)convertView;
			}
			i.setImageDrawable(getItem(position));
			return i;
        }
        
        private int mGalleryItemBackground;
    }
}

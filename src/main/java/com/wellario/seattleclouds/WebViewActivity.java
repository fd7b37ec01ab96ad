/*
 * Shows one app page in a full-screen WebView and routes taps and links to the right screen.
 * onCreate reads the "url" extra into pageUrl, configures the view, may rewrite a local html page
 * through YouTubeEmbedProcessor, and installs download, touch and key listeners. It then loads
 * either the rewritten html or the url itself. MyWebViewClient intercepts each navigation and
 * hands most links to newPage. newPage maps special schemes to system intents, and app page ids to
 * a mosaic, feedback or new WebViewActivity screen. YouTube thumbnail taps and downloads go to
 * outside apps through ACTION_VIEW.
 */
package com.wellario.seattleclouds;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellario.feedback.FeedbackActivity;
import com.wellario.seattleclouds.mosaic.MosaicActivity;
import com.wellario.utils.YouTubeEmbedProcessor;

import java.io.IOException;
import java.util.ArrayList;

public class WebViewActivity extends Activity {
	private static final String TAG = "WebViewActivity";

	/**
	 * Set from the "url" extra in onCreate and used both as the page to load and as the base URL
	 * for rewritten html.
	 */
	public String pageUrl;
	
    private WebView mWebView;
    
    /** Called when the activity is first created. */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pageUrl = extras.getString("url");
		}

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setPadding(0, 0, 0, 0);
        // Scales the page so that 320 content pixels span the screen width; see getScale.
        mWebView.setInitialScale(getScale());
        mWebView.setWebViewClient(new MyWebViewClient());
        
        // Stays null unless a local html page was read and rewritten, and the null check before
        // loading picks which load path runs.
        String processedPageHtml = null;
        
        // Plugins are only turned on for SDK levels of 999 and up; otherwise local html pages are preprocessed
        if (Integer.parseInt(Build.VERSION.SDK) >= 999) {
        	mWebView.getSettings().setPluginsEnabled(true);
        } else {
        	if (pageUrl.endsWith("html") || pageUrl.endsWith("htm")) {
	        	// Process the html to rewrite embedded YouTube videos
				try {
					String fileName = pageUrl.substring(pageUrl.lastIndexOf("/")+1);
					processedPageHtml = YouTubeEmbedProcessor.process(((App) getApplication()).getAppFileStream(fileName));
				} catch (IOException e) {
					Log.e(TAG, "onCreate", e);
				}
        	}
        }
        
        
        mWebView.setDownloadListener(new DownloadListener() {
			// hand downloads to an activity that can view them
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		        if (url.startsWith("file:///android_asset/")) {
		        	url = App.internalFileContentProviderUri + url.substring(22);
		        } else if (url.startsWith("file://")) {
		        	// Drops "file://" and keeps the rest of the path with its leading slash.
		        	url = App.internalFileContentProviderUri + url.substring(7);
		        }
		        // The mime type reported by the WebView is kept so the system can pick a viewer
		        // for that type.
		        viewIntent.setDataAndType(Uri.parse(url), mimetype);
		        Log.v(TAG, "onDownloadStart: mimeType = " + mimetype + "; url = " + url);
		        try {
		        	WebViewActivity.this.startActivity(viewIntent);
		        	// This screen is closed only after the viewer starts; if no viewer exists, the
		        	// exception skips finish and the page stays open.
		        	WebViewActivity.this.finish();
		        } catch (ActivityNotFoundException anf) {
		        	Log.w(TAG, "onDownloadStart: Couldn't find activity to view url "
		        						+ url + " of mimetype: " + mimetype);
		        }
		        return;
		    }
		} );
        
        mWebView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The hit test reports what lies under the last touch, and for an image its extra
				// holds the image url.
				WebView.HitTestResult hr = ((WebView)v).getHitTestResult();
				String extra = hr.getExtra();
				boolean handled = false;

				// Detect if the user tried to click thumbnail of a video.
				// If it is then we have a listener which will handle the click action
				// and not link to the video inside the webview.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					isClick = true;
				} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
					// The post-increment compares the old count, so the seventh move event since
					// the last reset marks the gesture as a drag and resets the counter.
					if(moveCount++ > moveCountThreshold) {
						moveCount=0;
						isClick = false;
					}
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if (extra != null && extra.startsWith("http://i.ytimg.com/vi/") && isClick) {
						// User clicked a thumbnail
						// Now we will open the corresponding YouTube video outside the webview
						// Get YouTube video id
						final String videoId = extra.split("\\/")[4];
						final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
						v.getContext().startActivity(i);
						handled = true;
					}
				}
				// Returning false leaves every other touch to the WebView's own handling, so
				// scrolling and ordinary links keep working.
				return handled;
			}   
			
			// These counters live in the anonymous listener and persist across events; moveCount
			// is reset only when it crosses moveCountThreshold.
			int moveCount=0;
			private final int moveCountThreshold=5;
			boolean isClick = true;
        });
        
        mWebView.setOnKeyListener(new View.OnKeyListener() {
			// open YouTube videos from i.ytimg.com and m.youtube.com links outside the webview
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				WebView.HitTestResult hr = ((WebView)v).getHitTestResult();
				String extra = hr.getExtra();
				boolean handled = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
						// Handles the d-pad centre key on the focused item and pulls the id out
						// with the same index-4 split as the touch listener.
						if (extra != null && extra.startsWith("http://i.ytimg.com/vi/")) {
							// Get YouTube video id
							final String videoId = extra.split("\\/")[4];
							final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
							v.getContext().startActivity(i);
							handled = true;
						} else if (extra != null && extra.startsWith("http://m.youtube.com/#/watch")) { //intercept the m.youtube equivalent as well.
							final String videoId = extra.substring(extra.indexOf("&v=") + 3);
							final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
							v.getContext().startActivity(i);
							handled = true;
						}
						break;
					default:
						break;
				}
				return handled;
			}   
        });
        
        // Loading by url lets the WebView fetch the page itself. The rewritten html is loaded with
        // pageUrl as its base, so its relative links and images resolve next to the original file.
        if (processedPageHtml == null) {
        	loadHTMLFile(pageUrl);
        }
        else {
        	mWebView.loadDataWithBaseURL(pageUrl, processedPageHtml, null, "UTF-8", pageUrl);
        }
        setContentView(mWebView);
    }
    
    private int getScale(){
        // Percentage of a 320-pixel-wide layout: a 480-pixel screen gives 480 / 320 * 100 = 150.
        Double val = new Double(getScreenWidth())/new Double(320);
        val = val * 100d;
        return val.intValue();
    }

    private int getScreenWidth(){
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        return display.getWidth();  // deprecated
    }
    
    public void loadHTMLFile(String fileURL) {
    	mWebView.loadUrl(fileURL);
    }
    
	public void newPage(String url) {
		String pageId = null;
		if(url.indexOf("/") != -1){
		  pageId = url.substring(url.lastIndexOf("/")+1);
		}else{
		  pageId=url;
		}
		if(pageId.indexOf("?") != -1){
		  pageId=pageId.substring(0,pageId.indexOf("?"));
		}
		Log.v(TAG, "showing new page with id: " + pageId);
		// The lookup runs for every url but is used only after all scheme checks fail, so a scheme
		// match always wins over a page type.
		Page thePage = App.appConfig.getPages().get(pageId);
		if (url.startsWith("tel:")) {
			//phone number, send to phone
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, "Failed to invoke call", e);
			}
		} else if (url.startsWith("sendmail:")) {
			//email address, send mail.
			String s = url.replaceFirst("sendmail:", "").trim();
			// The address is whatever follows "sendmail:", trimmed. Subject and body start empty,
			// and the chooser lets the user pick a mail app.
			try {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {s});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (Exception e) {
				Log.e(TAG, "Failed to send mail", e);
			}
		} else if (url.startsWith("map:")) {
			String addressurl = "geo:0,0?q=" + url.substring(6);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(addressurl));
			startActivity(intent);
		} else if (url.startsWith("latlong:")) {
			String addressurl = "geo:" + url.substring(10);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(addressurl));
			startActivity(intent);
		} else if (url.startsWith("google.streetview:")) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} else if (url.startsWith("sound:")) {
			// sound links are ignored
		} 
		else if (url.startsWith("movie:")) {
			//open a videofile in an external app
			String relPath = ((App) getApplication()).getAppFilePath() + "/" + url.substring(8);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(App.internalFileContentProviderUri + relPath),"video/*");
			startActivity(intent);
		} else if (url.startsWith("external:")) {
			String s = url.replaceFirst("external", "http");
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(s));
			startActivity(intent);
		} else if (thePage != null && thePage.getPagetype().equalsIgnoreCase("mosaic")) {
			Intent intent = new Intent(this, MosaicActivity.class);
			// The page's image list is passed as parcelables, and MosaicActivity reads it back
			// under the same "mosaicimages" key.
			intent.putParcelableArrayListExtra("mosaicimages", (ArrayList<? extends Parcelable>) thePage.mosaicImages);
			startActivity(intent);
		} else if (thePage != null && thePage.getPagetype().equalsIgnoreCase("feedback")) {
			Intent intent = new Intent(this, FeedbackActivity.class);
			intent.putParcelableArrayListExtra("feedbackfields", (ArrayList<? extends Parcelable>) thePage.fields);
			intent.putExtra("headerimage", thePage.getHeaderimage());
			intent.putExtra("pageid", thePage.getPageid());
			intent.putExtra("sendtoaddress", thePage.getSendtoaddress());
			intent.putExtra("submitbutton", thePage.getSubmitbutton());
			intent.putExtra("confirmmessage", thePage.getConfirmmessage());
			startActivity(intent);
		} else {
			//open any other page in a new WebViewActivity
			Intent intent = new Intent(this, WebViewActivity.class);
			// Any other url, including app pages of other types, opens in a fresh WebViewActivity
			// stacked on this one, so back returns here.
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}
	
	//Override url loading events so we can handle YouTube thumbnails,
		//e-mail, phone and map links, and in-page link clicks.
		protected class MyWebViewClient extends WebViewClient {
		
		/**
		 * Always returns true, so the WebView never follows a link on its own and every navigation
		 * goes through one of the branches below. Hits of UNKNOWN_TYPE load in place, while other
		 * hit types except email, geo and phone go to newPage.
		 */
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			WebView.HitTestResult hr = view.getHitTestResult();
			String extra = hr.getExtra();
			Log.v(TAG, "shouldOverrideUrlLoading: url = " + url);
			Log.v(TAG, " -> shouldOverrideUrlLoading: type = " + hr.getType()
							+ "; extra = " + (extra != null ? extra : "null"));
			// Handle content clicks
			int hit = view.getHitTestResult().getType();
			//YouTube thumbnail image links are opened outside the webview
			if (hit == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE && extra.startsWith("http://img.youtube.com/vi/")) {
				// For a YouTube thumbnail anchor, the link url itself goes to the system. The
				// touch listener works differently: it rebuilds a watch url from the image
				// address.
				final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			} else if (hit != WebView.HitTestResult.EMAIL_TYPE && hit != WebView.HitTestResult.GEO_TYPE
					&& hit != WebView.HitTestResult.PHONE_TYPE) {
				if (hit != WebView.HitTestResult.UNKNOWN_TYPE) { // a normal html link
					newPage(url);
				} else if (hit == WebView.HitTestResult.UNKNOWN_TYPE) {
					view.loadUrl(url); //internal html navigation, let the webview do it. don't jump to new activity.
				}
			} else { //e-mail. phone, map, send to system
				// Email, geo and phone hits keep their scheme and go straight to whatever app
				// handles ACTION_VIEW for it.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
			return true;
		}
	}
}

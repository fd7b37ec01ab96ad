/*
 * Checks how WebViewActivity shows the sample app's pages and where it sends each kind of link
 * tap, with the local server from ServerHelper behind the app. openTab builds the activity from
 * one tab's intent and keeps its WebView, and tap fakes what the user touched, asks the WebView
 * client to take over the URL and returns the activity it started. Each test calls openTab before
 * tap, since tap reads the activity and webView fields that openTab sets.
 */
package com.wellario.seattleclouds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.wellario.feedback.FeedbackActivity;
import com.wellario.seattleclouds.mosaic.MosaicActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends ServerHelper {

	private WebViewActivity activity;
	private WebView webView;

	/**
	 * JUnit makes a new instance for each test, so the app is opened once per test and reused by
	 * every later openTab in it.
	 */
	private MyAppTabActivity app;

	private void openTab(String tag) {
		if (app == null)
			app = openSampleApp();
		// The tab's content intent is what the tab host would start, so building WebViewActivity
		// from it runs the same setup as opening that tab.
		Intent intent = shadowOf(shadowOf(app.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// The WebView is taken as the first child of the content view, so a change to the
		// activity's layout order breaks every test here.
		webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A link tap of the given hit type; gives the activity it starts, if any. */
	private Intent tap(int hitType, String url) {
		return tap(hitType, url, url);
	}

	/**
	 * The hit test result stands for the touched element: extra is its target, such as a thumbnail
	 * URL for hit type 8 (an image inside a link), while url is what the client is asked to load.
	 * A null return means nothing was started.
	 */
	private Intent tap(int hitType, String url, String extra) {
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(hitType, extra));
		// The client must claim every URL it is given, even one it loads itself, as the anchor
		// with a fragment further down.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void pagesAreShownAndYouTubeThumbnailsOpenOutside() {
		openTab("tab4.html");
		assertEquals("file://" + appFolder() + "/tab4.html", shadowOf(webView).getLastLoadedUrl());

		openTab("tab1.html");
		// tab1 goes through loadDataWithBaseURL with the same file URL as base, and its HTML has
		// the embedded player rewritten into a linked thumbnail.
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertEquals("file://" + appFolder() + "/tab1.html", shown.baseUrl);
		assertTrue(shown.data.contains("<a href=\"http://www.youtube.com/watch?v=dQw4w9WgXcQ\"><img"));
		assertFalse(shown.data.contains("<object"));

		String watch = "http://www.youtube.com/watch?v=";
		Intent video = tap(8, watch + "dQw4w9WgXcQ", "http://img.youtube.com/vi/dQw4w9WgXcQ/0.jpg");
		assertEquals(watch + "dQw4w9WgXcQ", video.getDataString());

		// A touch down and up over a thumbnail at i.ytimg.com/vi/tap/0.jpg must open watch?v=tap,
		// so the id comes from the path segment after vi/.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(8, "http://i.ytimg.com/vi/tap/0.jpg"));
		long now = SystemClock.uptimeMillis();
		webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(watch + "tap", shadowOf(activity).getNextStartedActivity().getDataString());

		// A mobile watch URL with v=key after another parameter must still give watch?v=key.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(8, "http://m.youtube.com/#/watch?xl=1&v=key"));
		// the shadowed WebView hands no key on, so the D-pad press goes to the listener as View does it
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
		keys.onKey(webView, KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(watch + "key", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void linksGoToTheSystemOrTheirScreens() {
		openTab("tab1.html");
		int link = WebView.HitTestResult.ANCHOR_TYPE;
		assertEquals("tel:5550100", tap(link, "tel:5550100").getDataString());
		Intent mail = tap(link, "sendmail:owner@example.com").getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "owner@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("geo:0,0?q=1 Harbour Street", tap(link, "map://1 Harbour Street").getDataString());
		assertEquals("geo:47.6,-122.3", tap(link, "latlong://47.6,-122.3").getDataString());
		assertEquals("google.streetview:cbll=1,2", tap(link, "google.streetview:cbll=1,2").getDataString());
		assertEquals("http://www.example.org/", tap(link, "external://www.example.org/").getDataString());
		Intent movie = tap(link, "movie://clip.mp4");
		assertEquals(App.internalFileContentProviderUri + appFolder() + "/clip.mp4", movie.getDataString());
		assertEquals("video/*", movie.getType());

		// Links to the app's own pages open the screen each page is for: tab2 a mosaic with its
		// two images, tab3 (relative and with a query) the feedback form, tab4 another
		// WebViewActivity given the URL.
		Intent mosaic = tap(link, "file://" + appFolder() + "/tab2.html");
		assertEquals(MosaicActivity.class.getName(), mosaic.getComponent().getClassName());
		assertEquals(2, mosaic.getParcelableArrayListExtra("mosaicimages").size());
		Intent feedback = tap(link, "tab3.html?from=home");
		assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals("Send feedback", feedback.getStringExtra("submitbutton"));
		Intent page = tap(link, "file://" + appFolder() + "/tab4.html");
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("file://" + appFolder() + "/tab4.html", page.getStringExtra("url"));

		assertEquals("tel:5550111", tap(WebView.HitTestResult.PHONE_TYPE, "tel:5550111").getDataString());
		// An unknown hit type with a fragment starts nothing and loads the URL into the same
		// WebView instead.
		assertNull(tap(WebView.HitTestResult.UNKNOWN_TYPE, "file://" + appFolder() + "/tab4.html#top"));
		assertEquals("file://" + appFolder() + "/tab4.html#top", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void downloadOpensAViewerOnTheAppsContentUri() throws Exception {
		openTab("tab4.html");
		File photo = new File(appFolder(), "photo1.png");
		// The download comes with an empty user agent and content disposition; only the file URL
		// and MIME type matter for the viewer it starts.
		shadowOf(webView).getDownloadListener().onDownloadStart("file://" + photo, "", "", "image/png", photo.length());
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(App.internalFileContentProviderUri + photo, viewer.getDataString());
		assertTrue(activity.isFinishing());
		// The provider behind that URI must serve the very bytes of the file on disk.
		try (InputStream in = activity.getContentResolver().openInputStream(viewer.getData())) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
		}
	}
}

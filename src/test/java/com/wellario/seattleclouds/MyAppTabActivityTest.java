/*
 * Opens the sample app through ServerHelper and checks the tab screen. Every file the server
 * offers for the app is copied into the local app folder along with files.dic. Each page becomes a
 * tab with a label and an icon, and each tab's intent targets the right activity with that page's
 * extras. Further tests check that a refresh fetches only files whose modification time changed
 * and keeps the selected tab, and that a malformed app.xml shows the parser error and creates no
 * tabs.
 */
package com.wellario.seattleclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import com.wellario.feedback.FeedbackActivity;
import com.wellario.seattleclouds.mosaic.ImgMetadata;
import com.wellario.seattleclouds.mosaic.MosaicActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAppTabActivityTest extends ServerHelper {

	@Test
	public void openingTheAppFetchesItsFilesAndShowsItsTabs() {
		MyAppTabActivity activity = openSampleApp();
		// The server's folder for user demo and app 1001 lists the files the app should have
		// fetched.
		String[] served = new File(data, "myapplications/demo/1001").list();
		for (String name : served)
			assertTrue(name, new File(appFolder(), name).isFile());
		assertTrue(new File(appFolder(), "files.dic").isFile());

		ShadowTabHost tabs = shadowOf(activity.getTabHost());
		String[] labels = { "Home", "Photos", "Feedback", "About" };
		// Tags are the page ids tab1.html to tab4.html, and each label is checked against the
		// array in the same order.
		for (int i = 1; i <= 4; i++) {
			TabHost.TabSpec spec = tabs.getSpecByTag("tab" + i + ".html");
			assertEquals(labels[i - 1], shadowOf(spec).getIndicatorLabel());
			assertNotNull(shadowOf(spec).getIndicatorIcon());
		}
		Intent home = shadowOf(tabs.getSpecByTag("tab1.html")).getContentAsIntent();
		assertEquals(WebViewActivity.class.getName(), home.getComponent().getClassName());
		// Web tabs get a file URL for the page inside the local app folder.
		assertEquals("file://" + appFolder() + "/tab1.html", home.getStringExtra("url"));

		Intent photos = shadowOf(tabs.getSpecByTag("tab2.html")).getContentAsIntent();
		assertEquals(MosaicActivity.class.getName(), photos.getComponent().getClassName());
		ArrayList<ImgMetadata> images = photos.getParcelableArrayListExtra("mosaicimages");
		assertEquals("photo2.png", images.get(1).filename);

		Intent feedback = shadowOf(tabs.getSpecByTag("tab3.html")).getContentAsIntent();
		assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		ArrayList<Field> fields = feedback.getParcelableArrayListExtra("feedbackfields");
		// The feedback tab passes all seven fields of its page as Parcelable Field objects.
		assertEquals(7, fields.size());
		assertEquals("header.png", feedback.getStringExtra("headerimage"));
		assertEquals("tab3.html", feedback.getStringExtra("pageid"));
		assertEquals("owner@example.com", feedback.getStringExtra("sendtoaddress"));
		assertEquals("Send feedback", feedback.getStringExtra("submitbutton"));
		assertEquals("Thank you for your feedback!", feedback.getStringExtra("confirmmessage"));

		assertEquals(WebViewActivity.class.getName(),
				shadowOf(tabs.getSpecByTag("tab4.html")).getContentAsIntent().getComponent().getClassName());
		assertNull(tabs.getSpecByTag("controls"));
	}

	@Test
	public void refreshFetchesOnlyChangedFilesAndKeepsTheSelectedTab() throws Exception {
		MyAppTabActivity activity = openSampleApp();
		// Index 2 is the feedback tab, so the refreshed screen should open on it again.
		activity.getTabHost().setCurrentTab(2);
		File served = new File(data, "myapplications/demo/1001");
		// tab4.html changes; tab1.html changes too, but keeps its datetime, so it isn't fetched
		Files.writeString(new File(served, "tab4.html").toPath(), "<html>new</html>");
		// A time one minute in the future makes sure it differs from the time of the copy fetched
		// before.
		new File(served, "tab4.html").setLastModified(System.currentTimeMillis() + 60000);
		Path tab1 = new File(served, "tab1.html").toPath();
		FileTime tab1Time = Files.getLastModifiedTime(tab1);
		Files.writeString(tab1, "<html>unseen</html>");
		// This has to come after the write, which would otherwise leave a new modification time.
		Files.setLastModifiedTime(tab1, tab1Time);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Refresh starts the tab screen again with the same apprelfolder rather than updating in
		// place, and openApp runs that intent.
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals("demo/1001", again.getStringExtra("apprelfolder"));
		MyAppTabActivity refreshed = openApp(again);

		assertEquals("<html>new</html>", Files.readString(new File(appFolder(), "tab4.html").toPath()));
		// tab1.html still holds the text of the first download, so it was not fetched again.
		assertTrue(Files.readString(new File(appFolder(), "tab1.html").toPath()).contains("Welcome"));
		assertEquals(2, refreshed.getTabHost().getCurrentTab());
	}

	@Test
	public void aBrokenAppXmlIsShownAsAnErrorAndNoTabs() throws Exception {
		// An unclosed tag makes app.xml unparseable.
		Files.writeString(new File(data, "myapplications/demo/1001/app.xml").toPath(), "<app");
		// The static login fields are set directly, without signing in, since App builds the app's
		// file path from username and appid.
		App.username = "demo";
		App.appid = "1001";
		MyAppTabActivity activity = Robolectric.buildActivity(MyAppTabActivity.class,
				new Intent().putExtra("apprelfolder", "demo/1001")).setup().get();
		// Loading is asynchronous, so the test waits for the toast before checking it.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("SAXParseException"));
		assertNull(shadowOf(activity.getTabHost()).getSpecByTag("tab1.html"));
	}
}

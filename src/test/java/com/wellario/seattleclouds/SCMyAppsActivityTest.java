/*
 * Tests the sign-in screen and the app list against ServerHelper's server. A wrong password leaves
 * the login form, and a right one shows the account's app list in a WebView and is remembered
 * across a restart. A link in the list opens that app, and logging out returns to login while
 * keeping the name and password. Login state lives in static fields of App, and restartApp reloads
 * them from preferences.
 */
package com.wellario.seattleclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SCMyAppsActivityTest extends ServerHelper {

	private SCMyAppsActivity logIn(String username, String password) {
		SCMyAppsActivity activity = Robolectric.setupActivity(SCMyAppsActivity.class);
		EditText name = activity.findViewById(R.id.usernameTextEdit);
		shadowOf(activity).setCurrentFocus(name); // the field the user typed in
		name.setText(username);
		((EditText) activity.findViewById(R.id.passwordTextEdit)).setText(password);
		activity.findViewById(R.id.loginBtn).performClick();
		return activity;
	}

	private static void restartApp() {
		// Clearing the statics first makes the checks depend on what onCreate reads back from
		// preferences, not on values left over from signing in.
		App.username = null;
		App.password = null;
		App.isAuthenticated = false;
		((App) RuntimeEnvironment.getApplication()).onCreate();
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStaysOnLogin() {
		SCMyAppsActivity activity = logIn("demo", "wrong");
		// The login request completes asynchronously, so the test waits for the toast.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.findViewById(R.id.loginBtn));
		assertFalse(App.isAuthenticated);
	}

	@Test
	public void signInShowsAppListAndIsKeptForNextStart() {
		SCMyAppsActivity activity = logIn("demo", "secret");
		waitFor(() -> activity.findViewById(R.id.myappsWebView) != null);
		WebView webView = activity.findViewById(R.id.myappsWebView);
		// The list is loaded with the username as a query parameter.
		assertEquals("http://apps.example/myapps.aspx?username=demo", shadowOf(webView).getLastLoadedUrl());

		restartApp();
		assertTrue(App.isAuthenticated);
		// After the restart, the screen opens straight on the list without showing login.
		assertNotNull(Robolectric.setupActivity(SCMyAppsActivity.class).findViewById(R.id.myappsWebView));
	}

	@Test
	public void appLinkOfTheListOpensThatApp() throws Exception {
		SCMyAppsActivity activity = logIn("demo", "secret");
		waitFor(() -> activity.findViewById(R.id.myappsWebView) != null);
		WebView webView = activity.findViewById(R.id.myappsWebView);
		String page;
		// The list page is fetched directly to find an app link to follow, since the WebView does
		// not render it here.
		try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("href=\"(app://[^\"]+)\"").matcher(page);
		assertTrue(link.find());

		// The hit test result marks the navigation as a tap on a link, which is the case that
		// opens an app.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.ANCHOR_TYPE, link.group(1)));
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyAppTabActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("demo/1001", started.getStringExtra("apprelfolder"));
		// Opening the app also sets App.appid to the id from the link.
		assertEquals("1001", App.appid);

		// a tap beside the links loads in the view itself
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://apps.example/help.aspx");
		assertEquals("http://apps.example/help.aspx", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void logoutShowsLoginAndIsKept() {
		SCMyAppsActivity activity = logIn("demo", "secret");
		waitFor(() -> activity.findViewById(R.id.logoutBtn) != null);
		activity.findViewById(R.id.logoutBtn).performClick();
		// Logout switches back to the login layout in the same activity.
		assertNotNull(activity.findViewById(R.id.loginBtn));

		restartApp();
		assertFalse(App.isAuthenticated);
		SCMyAppsActivity next = Robolectric.setupActivity(SCMyAppsActivity.class);
		// The name and password stay saved after logout and prefill the next login form; only the
		// authenticated flag is cleared.
		assertEquals("demo", ((EditText) next.findViewById(R.id.usernameTextEdit)).getText().toString());
		assertEquals("secret", ((EditText) next.findViewById(R.id.passwordTextEdit)).getText().toString());
	}
}

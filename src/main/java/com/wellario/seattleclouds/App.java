package com.wellario.seattleclouds;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The application: the signed-in user, the app that is open and its configuration, and the files
 * of that app, kept in files dir / username / appid.
 */
public class App extends Application {

	private static final String PREFS = "login";

	public static String username;
	public static String password;
	public static boolean isAuthenticated;
	public static String appid;
	public static MyAppConfig appConfig;
	// This build signs in and opens the apps of the account's list, and syncs their content.
	public static boolean isSeattleClouds = true;
	public static boolean syncDisabled = false;
	// Callers append an absolute file path, which starts with "/".
	public static final String internalFileContentProviderUri = "content://com.wellario.seattleclouds.internalfile";

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		isAuthenticated = prefs.getBoolean("isAuthenticated", false);
	}

	public void saveLoginInfo() {
		getSharedPreferences(PREFS, MODE_PRIVATE).edit()
			.putString("username", username)
			.putString("password", password)
			.putBoolean("isAuthenticated", isAuthenticated)
			.commit();
	}

	public String getAppFilePath() {
		return getFilesDir().getAbsolutePath() + File.separator + username + File.separator + appid;
	}

	public InputStream getAppFileStream(String name) throws IOException {
		return new FileInputStream(getAppFilePath() + File.separator + name);
	}

	public String getAppFileURL(String name) {
		return "file://" + getAppFilePath() + File.separator + name;
	}

	public void saveRemoteFileToLocalDir(String src, String dest) throws IOException {
		InputStream in = new URL(src).openStream();
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer))
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}

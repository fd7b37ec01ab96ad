package com.wellario.seattleclouds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

/** Starts the stand-in server on a copy of its sample data, reached through the JVM's proxy setting. */
public abstract class ServerHelper {

	protected File data;
	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		Path source = Paths.get("stubs/data");
		data = Files.createTempDirectory("standin").toFile();
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, data.toPath().resolve(source.relativize(p).toString()),
						StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
		server = StandInServer.start(0, data);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The sample app's folder on the device. */
	protected static File appFolder() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "demo/1001");
	}

	/** Opens the sample app as a signed-in user's tap on its link does, and waits for its tabs. */
	protected static MyAppTabActivity openSampleApp() {
		App.username = "demo";
		App.isAuthenticated = true;
		App.appid = "1001";
		return openApp(new Intent(RuntimeEnvironment.getApplication(), MyAppTabActivity.class).putExtra("apprelfolder", "demo/1001"));
	}

	protected static MyAppTabActivity openApp(Intent intent) {
		MyAppTabActivity activity = Robolectric.buildActivity(MyAppTabActivity.class, intent).setup().get();
		waitFor(() -> shadowOf(activity.getTabHost()).getSpecByTag("tab4.html") != null);
		return activity;
	}

	/** Runs the main looper until the condition holds, as answers from other threads arrive. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

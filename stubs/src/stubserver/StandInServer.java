// Stand-in for the app's two servers, which can't be had here: apps.example (accounts, app lists,
// app files) and forms.example (form mail, form images). It serves both from one data folder and is
// reached through the JVM's proxy setting (http.proxyHost, http.proxyPort), so it routes by path.
// Start it with: java stubs/src/stubserver/StandInServer.java <port> <data folder>
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class StandInServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Stand-in server on " + server.getAddress() + " serving " + args[1]);
	}

	/** Starts the server on loopback; port 0 takes a free one. */
	public static HttpServer start(int port, File dataFolder) throws IOException {
		Path data = dataFolder.toPath().toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		// apps.example: "ok" when the name and password match accounts.properties
		handle(server, "/auth.ashx", ex -> {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Properties accounts = new Properties();
			try (InputStream in = new FileInputStream(data.resolve("accounts.properties").toFile())) {
				accounts.load(in);
			}
			String password = accounts.getProperty(q.getOrDefault("username", ""));
			boolean ok = password != null && password.equals(q.get("password"));
			answer(ex, 200, "text/plain", ok ? "ok" : "Wrong user name or password");
		});

		// apps.example: the account's apps, one app:// link per folder under myapplications/<user>
		handle(server, "/myapps.aspx", ex -> {
			String user = query(ex.getRequestURI().getRawQuery()).getOrDefault("username", "");
			StringBuilder html = new StringBuilder("<html><body><h1>My apps</h1>\n");
			for (String app : list(inside(data, "myapplications/" + user)))
				html.append("<p><a href=\"app://myapplications/" + user + "/" + app + "\">" + app + "</a></p>\n");
			answer(ex, 200, "text/html", html.append("</body></html>").toString());
		});

		// apps.example: the files of one app with their last modification
		handle(server, "/getfilelist.ashx", ex -> {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Path folder = inside(data, "myapplications/" + q.get("username") + "/" + q.get("appid"));
			String[] names = list(folder);
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<files>\n");
			xml.append("<total nr=\"" + names.length + "\"/>\n");
			for (String name : names)
				xml.append("<file id=\"" + name + "\" datetime=\"" + Files.getLastModifiedTime(folder.resolve(name)) + "\"/>\n");
			answer(ex, 200, "text/xml", xml.append("</files>").toString());
		});

		// forms.example: stands in for mailing the form by adding it to sentforms.txt
		handle(server, "/sendnativeform.ashx", ex -> {
			StringBuilder mail = new StringBuilder();
			for (Map.Entry<String, String> e : query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).entrySet())
				mail.append(e.getKey() + " " + e.getValue() + "\n");
			Files.writeString(data.resolve("sentforms.txt"), mail.append("\n"),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			answer(ex, 200, "text/plain", "ok");
		});

		// forms.example: keeps a form's image as formimages/<uuid>.png
		handle(server, "/saveformimage.ashx", ex -> {
			Path image = inside(data, "formimages/" + query(ex.getRequestURI().getRawQuery()).get("uuid") + ".png");
			Files.createDirectories(image.getParent());
			Files.write(image, ex.getRequestBody().readAllBytes());
			answer(ex, 200, "text/plain", "ok");
		});

		// the app files and the form images themselves
		HttpHandler files = ex -> {
			File file = inside(data, ex.getRequestURI().getPath().substring(1)).toFile();
			if (!file.isFile()) {
				answer(ex, 404, "text/plain", "not found");
				return;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			answer(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
		};
		handle(server, "/myapplications/", files);
		handle(server, "/formimages/", files);
		server.start();
		return server;
	}

	private static void handle(HttpServer server, String path, HttpHandler handler) {
		server.createContext(path, ex -> {
			try {
				handler.handle(ex);
			} catch (Exception e) {
				answer(ex, 500, "text/plain", e.toString());
			}
		});
	}

	/** The path under the data folder; a path that leads out of it is refused. */
	private static Path inside(Path data, String relative) throws IOException {
		Path path = data.resolve(relative).normalize();
		if (!path.startsWith(data))
			throw new IOException("outside the data folder: " + relative);
		return path;
	}

	private static String[] list(Path folder) {
		String[] names = folder.toFile().list();
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return names;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new LinkedHashMap<>();
		if (raw == null)
			return values;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void answer(HttpExchange ex, int status, String type, String text) throws IOException {
		answer(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

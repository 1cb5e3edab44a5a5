package com.dratevex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the web services the app reads: the forecast pages, the two translation services,
 * the feed service and file downloads. It serves a folder on a free port of 127.0.0.1 and answers
 * by path, whatever the host; the JVM's HTTP proxy setting points the app at it. A translation
 * engine is not rebuilt: a translation is the text it got marked with the target language.
 */
public class StubServer {
	private final HttpServer server;
	private final File dir;
	/**
	 * Serves /files/: HttpServer writes header names as "Content-location", and the JDK's client
	 * looks them up case by case, so this plain socket writes "Content-Location" as servers do.
	 */
	private final ServerSocket files = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));

	public StubServer(File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /3pjoke fetches through this server itself, so requests run on their own threads.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
		new Thread(this::serveFiles).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Stops answering; the proxy setting stays, so requests then fail. */
	public void stop() {
		server.stop(0);
		try {
			files.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serveFiles() {
		while (!files.isClosed()) {
			try (Socket socket = files.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String name = in.readLine().split(" ")[1].substring(7);
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				}
				byte[] body = read(name);
				String head = body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0"
						: "HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nContent-Location: " + name;
				OutputStream out = socket.getOutputStream();
				out.write((head + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(body == null ? new byte[0] : body);
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String type = "text/plain; charset=UTF-8";
		byte[] body = null;
		try {
			if (path.equals("/yuncheng_xingzuo_new.php")) {
				byte[] text = read(params.get("xingzuo") + "-" + params.get("type") + ".txt");
				if (text != null) {
					String cell = "<td class=wz12_3B07>";
					String lines = new String(text, StandardCharsets.UTF_8).trim().replaceAll("\r?\n", "<br />");
					body = ("<html><body><table><tr>" + cell + "运势</td></tr><tr>" + cell + lines
							+ "</td></tr></table></body></html>").getBytes("GBK");
					type = "text/html; charset=GBK";
				}
			} else if (path.equals("/translate_a/t")) {
				body = JSONObject.quote("[" + params.get("tl") + "] " + params.get("q")).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/public/2.0/bmt/translate")) {
				JSONObject result = new JSONObject().put("src", params.get("q"))
						.put("dst", "[" + params.get("to") + "] " + params.get("q"));
				body = new JSONObject().put("from", params.get("from")).put("to", params.get("to"))
						.put("trans_result", new JSONArray().put(result)).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/3pjoke")) {
				String url = params.get("url");
				try (InputStream in = new URL(url).openStream()) {
					body = (url + new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				}
			} else if (path.startsWith("/files/")) {
				// 127.0.0.1 is left out of the proxy, so the client follows this straight to the socket.
				exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + files.getLocalPort() + path);
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private byte[] read(String name) throws IOException {
		File file = new File(dir, name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static Map<String, String> form(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}

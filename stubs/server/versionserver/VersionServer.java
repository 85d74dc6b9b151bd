/*
 * Stand-in for the version server at http://version-server.example, which can't be had here.
 * It listens on 127.0.0.1:80 (stubs/hosts points the name there). A POST with a=getversion whose
 * version differs from the newer one it was started with is answered with
 * {"data":{"name":"http://<Host>/<file name>","version":"<newer>"}}, else with {}; a GET of
 * /<file name> serves the file, any other request gets 404.
 * On its own: java stubs/server/versionserver/VersionServer.java <newer version> <file>
 */
package versionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VersionServer {
	/** The form of the last POST. */
	public final Map<String, String> posted = new ConcurrentHashMap<>();
	private final String newer;
	private final File file;
	private final HttpServer server;

	public VersionServer(String newer, File file) throws IOException {
		this.newer = newer;
		this.file = file;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] body = null;
		if ("POST".equals(exchange.getRequestMethod())) {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			posted.clear();
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				posted.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			if ("getversion".equals(posted.get("a"))) {
				String json = newer.equals(posted.get("version")) ? "{}"
						: "{\"data\":{\"name\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/"
								+ file.getName() + "\",\"version\":\"" + newer + "\"}}";
				body = json.getBytes(StandardCharsets.UTF_8);
			}
		} else if ("GET".equals(exchange.getRequestMethod())
				&& exchange.getRequestURI().getPath().equals("/" + file.getName())) {
			body = Files.readAllBytes(file.toPath());
		}
		System.out.println("version server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
				+ (body == null ? " 404" : " 200, " + body.length + " bytes"));
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new VersionServer(args[0], new File(args[1]));
	}
}

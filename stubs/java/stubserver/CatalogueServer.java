// Stand-in for an online Atom (OPDS-style) book catalogue such as a user adds in the app's online
// screen. JDK only. It serves a folder: *.atom feeds (with "http://HOST" in them replaced by the
// address the client used, so the links are absolute), EPUB files, cover images and other files as
// they are on disk, each with its content type. A sample folder is stubs/catalogue.
// By hand: java stubs/java/stubserver/CatalogueServer.java PORT FOLDER
// then add the catalogue http://127.0.0.1:PORT/catalog.atom in the app.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CatalogueServer {
	private final Path mRoot;
	private HttpServer mServer;

	public CatalogueServer(Path root) {
		mRoot = root.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws IOException {
		int port = new CatalogueServer(Paths.get(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("catalogue server on http://127.0.0.1:" + port + "/catalog.atom");
	}

	/** Starts on 127.0.0.1:port (0 = any free port) and returns the port. */
	public int start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		Path file = mRoot.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		if (!"GET".equals(ex.getRequestMethod()) || !file.startsWith(mRoot) || !Files.isRegularFile(file)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		String name = file.getFileName().toString().toLowerCase();
		byte[] bytes = Files.readAllBytes(file);
		if (name.endsWith(".atom")) {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = "127.0.0.1:" + mServer.getAddress().getPort();
			bytes = new String(bytes, StandardCharsets.UTF_8).replace("http://HOST", "http://" + host)
					.getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", contentType(name));
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".atom"))
			return "application/atom+xml; charset=utf-8";
		if (name.endsWith(".epub"))
			return "application/epub+zip";
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
			return "image/jpeg";
		if (name.endsWith(".gif"))
			return "image/gif";
		if (name.endsWith(".html"))
			return "text/html; charset=utf-8";
		return "application/octet-stream";
	}
}

// Stand-in for the newsletter subscription server that the subscription SDK
// (com.dormerex.sdk.subscription) talks to. JDK only. It checks the request as
// MoboTapWebServiceClient signs it (apikey, t, Authorization), records the e-mail address and
// answers {"success":true} the way SubscriptionServiceClient reads it.
// By hand: java stubs/java/stubserver/NewsletterServer.java PORT
// then run the app with -Ddormerex.server=http://127.0.0.1:PORT
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs a local HTTP server whose checks go in order: method and path (404), then signature (401),
 * then a non-empty email form field (400); only then is the address stored and 200 sent, each
 * answer a JSON success flag. The signature needs the apikey, a t within ten minutes of the server
 * clock, and Authorization equal to the upper-case MD5 hex of t, the upper-cased path with the
 * other query pairs, and the secret.
 */
public class NewsletterServer {
	/** The key and secret the SDK's SubscriptionServiceClient signs with. */
	public static final String API_KEY = "laputa-newsletter";
	public static final String API_SECRET = "5fcdba1223568dde";
	public static final String PATH = "/api/1/newsletter/subscribe";
	private static final long MAX_CLOCK_SKEW = 10 * 60 * 1000L;

	private final List<String> mAddresses = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer mServer;

	public static void main(String[] args) throws IOException {
		int port = new NewsletterServer().start(Integer.parseInt(args[0]));
		System.out.println("newsletter server on http://127.0.0.1:" + port);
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

	/** The addresses subscribed so far, in order. */
	public List<String> getAddresses() {
		return new ArrayList<String>(mAddresses);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = parse(body);
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
		if (!"POST".equals(ex.getRequestMethod()) || !PATH.equals(path)) {
			answer(ex, 404, false);
		} else if (!isSigned(ex, path)) {
			answer(ex, 401, false);
		} else if (form.get("email") == null || form.get("email").isEmpty()) {
			answer(ex, 400, false);
		} else {
			mAddresses.add(form.get("email"));
			answer(ex, 200, true);
		}
	}

	/** apikey, a recent t, and Authorization = UPPER(MD5(t + UPPER(path[?query]) + secret)). */
	private boolean isSigned(HttpExchange ex, String path) {
		String rawQuery = ex.getRequestURI().getRawQuery();
		Map<String, String> query = parse(rawQuery);
		if (!API_KEY.equals(query.get("apikey")) || query.get("t") == null)
			return false;
		long t;
		try {
			t = Long.parseLong(query.get("t"));
		} catch (NumberFormatException e) {
			return false;
		}
		if (Math.abs(System.currentTimeMillis() - t) > MAX_CLOCK_SKEW)
			return false;
		StringBuilder signed = new StringBuilder();
		for (String pair : rawQuery.split("&"))
			if (!pair.startsWith("apikey=") && !pair.startsWith("t="))
				signed.append(signed.length() == 0 ? '?' : '&').append(pair);
		String expected = md5(t + (path + signed).toUpperCase(Locale.US) + API_SECRET)
				.toUpperCase(Locale.US);
		return expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange ex, int status, boolean success) throws IOException {
		byte[] bytes = ("{\"success\":" + success + "}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

package com.tc.stub;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stands in for every server the app talks to (its own HTTP servers, the time service, the Sina
 * Weibo API and authorisation page, image hosts). It is an HTTP proxy on a free 127.0.0.1 port:
 * start() points the JVM proxy properties at it, so the code's URLs stay as written; plain HTTP
 * comes as absolute-URI requests, HTTPS as CONNECT, whose TLS it ends with the keystore at the
 * System property stub.tls.keystore (password changeit). One request per connection.
 *
 * Use: {@code try (StubServer stub = StubServer.start()) { ... stub.requests ... }}
 *
 * Routes: a Route answers a Request; {@code server.route(host, pathPrefix, route)} registers it
 * (host without port; the longest matching path prefix wins; no route answers 404). Routes come
 * in route-set classes beside this file, each keeping its own in-memory state: to add one, write
 * {@code public class XxRoutes implements StubServer.RouteSet} (register(server) calls route(...))
 * and add one line {@code new XxRoutes(),} to routeSets() below. Tests reach a set's state with
 * {@code stub.routeSet(XxRoutes.class)} and the recorded requests with stub.requests / requestsTo.
 */
public final class StubServer implements AutoCloseable {

	public interface Route {
		Response handle(Request r) throws Exception;
	}

	/** Registers its routes (and keeps their state) on the server it is given. */
	public interface RouteSet {
		void register(StubServer server);
	}

	/** One line per route-set class. */
	private static RouteSet[] routeSets() {
		return new RouteSet[] {
			new CoreRoutes(),
			new TtRoutes(),
			new DbRoutes(),
			new DqRoutes(),
			new WeixinRoutes(),
		};
	}

	public static final class Request {
		public String method;
		/** The full URL, e.g. https://api.weibo.example/2/users/show.json?uid=1 */
		public String url;
		public String host;
		public String path;
		/** Header names in lower case. */
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];
		/** Query parameters and form fields. */
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		/** The body as a JSON object when it is one, else null. */
		public JSONObject json;

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public String param(String name) {
			return params.get(name);
		}

		@Override
		public String toString() {
			return method + " " + url;
		}
	}

	public static final class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response text(int status, String contentType, String body) {
			return new Response(status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public static Response json(int status, Object json) {
			return text(status, "application/json", json.toString());
		}

		public static Response redirect(String location) {
			Response r = text(302, "text/plain", location);
			r.headers.put("Location", location);
			return r;
		}
	}

	/** Every request answered, in order. */
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/** Added to the stub's clock, so a test can put the servers ahead of or behind the device. */
	public volatile long clockOffsetSeconds;

	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private final RouteSet[] sets = routeSets();
	private final ServerSocket serverSocket;
	private final SSLContext tls;

	private StubServer() throws IOException {
		tls = serverTls();
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		for (RouteSet set : sets) {
			set.register(this);
		}
	}

	/** Starts on a free port and points the JVM proxy properties at it. */
	public static StubServer start() throws IOException {
		final StubServer server = new StubServer();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				server.acceptLoop();
			}
		}, "stub-server");
		thread.setDaemon(true);
		thread.start();
		String port = String.valueOf(server.port());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("http.nonProxyHosts", "");
		return server;
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	public long nowSeconds() {
		return System.currentTimeMillis() / 1000 + clockOffsetSeconds;
	}

	public synchronized void route(String host, String pathPrefix, Route route) {
		routes.put(host.toLowerCase(Locale.ROOT) + pathPrefix, route);
	}

	/** The running instance of a route-set class, to read or set its state. */
	public <T extends RouteSet> T routeSet(Class<T> type) {
		for (RouteSet set : sets) {
			if (type.isInstance(set)) {
				return type.cast(set);
			}
		}
		return null;
	}

	/** The requests whose URL contains the text. */
	public List<Request> requestsTo(String urlPart) {
		List<Request> found = new ArrayList<Request>();
		for (Request r : requests) {
			if (r.url.contains(urlPart)) {
				found.add(r);
			}
		}
		return found;
	}

	@Override
	public void close() throws IOException {
		for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts"}) {
			System.clearProperty(key);
		}
		serverSocket.close();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						socket.setSoTimeout(20000);
						serve(socket);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							socket.close();
						} catch (IOException ignored) {
						}
					}
				}
			}, "stub-connection");
			worker.setDaemon(true);
			worker.start();
		}
	}

	private void serve(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		List<String> head = readHead(in);
		if (head.isEmpty()) {
			return;
		}
		String[] requestLine = head.get(0).split(" ");
		if ("CONNECT".equals(requestLine[0])) {
			String host = requestLine[1].substring(0, requestLine[1].lastIndexOf(':'));
			OutputStream out = socket.getOutputStream();
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			SSLSocket tlsSocket = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
			tlsSocket.setUseClientMode(false);
			tlsSocket.startHandshake();
			InputStream tin = tlsSocket.getInputStream();
			answer(readHead(tin), tin, tlsSocket.getOutputStream(), "https://" + host);
			tlsSocket.close();
		} else {
			answer(head, in, socket.getOutputStream(), null);
		}
	}

	/** origin is "https://host" inside a tunnel (origin-form target), null for absolute-URI requests. */
	private void answer(List<String> head, InputStream in, OutputStream out, String origin) throws IOException {
		Request r = new Request();
		String[] requestLine = head.get(0).split(" ");
		r.method = requestLine[0];
		r.url = origin == null ? requestLine[1] : origin + requestLine[1];
		for (String line : head.subList(1, head.size())) {
			int colon = line.indexOf(':');
			// A repeated header name keeps only its last value, whereas HTTP allows repeated
			// fields to be combined.
			if (colon > 0) {
				r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		URI uri = URI.create(r.url);
		r.host = uri.getHost().toLowerCase(Locale.ROOT);
		r.path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		parseForm(uri.getRawQuery(), r.params);
		String length = r.headers.get("content-length");
		if (length != null) {
			// Only a Content-Length body is read; a body sent with chunked transfer encoding,
			// which HTTP/1.1 allows, is not read and body stays empty.
			r.body = readBytes(in, Integer.parseInt(length));
		}
		String type = r.headers.get("content-type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(r.bodyText(), r.params);
		} else if (r.bodyText().trim().startsWith("{")) {
			try {
				r.json = new JSONObject(r.bodyText());
			} catch (Exception e) {
				r.json = null;
			}
		}
		requests.add(r);

		Response response;
		try {
			Route route = find(r.host, r.path);
			response = route == null ? Response.text(404, "text/plain", "no route for " + r.url) : route.handle(r);
		} catch (Exception e) {
			e.printStackTrace();
			response = Response.text(500, "text/plain", String.valueOf(e));
		}
		// Any status below 400 is labelled OK and any other is labelled Error, so a 302 reads OK
		// rather than a standard reason phrase such as Found.
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(response.status).append(response.status < 400 ? " OK" : " Error").append("\r\n");
		sb.append("Content-Type: ").append(response.contentType).append("\r\n");
		sb.append("Content-Length: ").append(response.body.length).append("\r\n");
		for (Map.Entry<String, String> h : response.headers.entrySet()) {
			sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		sb.append("Connection: close\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		out.write(response.body);
		out.flush();
	}

	private synchronized Route find(String host, String path) {
		String best = null;
		for (String key : routes.keySet()) {
			if ((host + path).startsWith(key) && (best == null || key.length() > best.length())) {
				best = key;
			}
		}
		return best == null ? null : routes.get(best);
	}

	private static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			try {
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception ignored) {
				// not a form pair
			}
		}
	}

	/** Request line and header lines, read byte by byte up to the blank line. */
	private static List<String> readHead(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				String l = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
				line.reset();
				if (l.isEmpty()) {
					break;
				}
				lines.add(l);
			} else {
				line.write(c);
			}
		}
		return lines;
	}

	private static byte[] readBytes(InputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(bytes, read, length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		return bytes;
	}

	private static SSLContext serverTls() throws IOException {
		String keystore = System.getProperty("stub.tls.keystore");
		if (keystore == null) {
			throw new IOException("System property stub.tls.keystore is not set");
		}
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(keystore);
			try {
				ks.load(in, "changeit".toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}

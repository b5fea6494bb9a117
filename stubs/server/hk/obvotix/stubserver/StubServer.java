/*
 * Stand-in for the agency's feed, form and sign-in servers, which can't be had here. It answers the
 * app's requests on 127.0.0.1:80 and :443 (stubs/hosts points the app's hosts here), computing every
 * answer from the request and the data in stubs/data. The tests' runner and the start command run it
 * in a process of its own (a TLS server beside Robolectric's Conscrypt in one JVM fails handshakes).
 */
package hk.obvotix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads each request's body, query, multipart parts and Authorization header into a Request, then
 * picks an Answer in handle. A plain-http request for a script in HTTPS_ONLY gets 403; a path
 * under /img/ gets a generated PNG; the admin login path goes to Forms; anything else goes through
 * route, keyed on the last path segment with "_en.php" turned into ".php". Forms and Feeds build
 * their answers with the shared helpers records, filter, page and md5. An IllegalArgumentException
 * thrown while answering becomes a 400, and any other RuntimeException becomes a 500. startProcess
 * launches main in a child JVM unless both ports already accept connections, then polls them up to
 * 200 times, 50 ms apart. The key store that serves TLS is the same file named by
 * javax.net.ssl.trustStore, so one keystore acts as both the server's key and the client's trust.
 */
public class StubServer {

	static final String DATA = "stubs/data/";
	static final String IMAGES = "http://app.listings.example/img/";
	/** What carries passwords, personal or device data is answered over https only. */
	static final List<String> HTTPS_ONLY = List.of("adminlogin", "app_property_enquiry.php", "app_property_uploadphoto.php",
			"branch2v.php", "property_search2v.php");
	/** Runs the server until the process ends. */
	public static void main(String[] args) {
		start();
	}

	/** Starts the server in its own process, unless one answers already; it ends with this JVM. */
	public static synchronized void startProcess() {
		if (answers())
			return;
		try {
			String java = System.getProperty("java.home") + "/bin/java";
			Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
					"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore", "target/stub.jks"),
					StubServer.class.getName()).redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int i = 0; i < 200 && !answers(); i++)
				Thread.sleep(50);
		} catch (Exception e) {
			throw new IllegalStateException("stub server could not start", e);
		}
	}

	private static boolean answers() {
		for (int port : new int[] { 80, 443 }) {
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	static void start() {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			http.createContext("/", StubServer::handle);
			http.start();
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", StubServer::handle);
			https.start();
		} catch (Exception e) {
			throw new IllegalStateException("stub server could not start", e);
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.jks"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Answer answer;
		try {
			Request req = new Request(ex, body);
			if (!(ex instanceof HttpsExchange) && HTTPS_ONLY.contains(path.endsWith("/adminlogin/") ? "adminlogin" : name.replace("_en.php", ".php")))
				answer = new Answer(403, "text/plain", "https only");
			else if (path.startsWith("/img/"))
				answer = Answer.png(name);
			else if (path.endsWith("/adminlogin/"))
				answer = Forms.adminLogin(req);
			else
				answer = route(name.replace("_en.php", ".php"), req);
		} catch (IllegalArgumentException e) {
			answer = new Answer(400, "text/plain", "bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			answer = new Answer(500, "text/plain", e.toString());
		}
		for (Map.Entry<String, String> h : answer.headers.entrySet())
			ex.getResponseHeaders().add(h.getKey(), h.getValue());
		ex.getResponseHeaders().add("Content-Type", answer.type);
		ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer.body);
		}
	}

	private static Answer route(String script, Request req) {
		switch (script) {
		case "hotlist2v.php":
			return Feeds.hotList(req);
		case "property_search2v.php":
			return Feeds.propertySearch(req);
		case "property_detail2v.php":
			return Feeds.propertyDetail(req);
		case "map_search.php":
			return Feeds.mapSearch(req);
		case "tran_search.php":
			return Feeds.tranSearch(req);
		case "tran_detail.php":
			return Feeds.tranDetail(req);
		case "branch2v.php":
			return Feeds.branches(req);
		case "news_search.php":
			return Feeds.news("news.xml", r -> true, req);
		case "marketnews_search.php":
			return Feeds.news("marketnews.xml", r -> true, req);
		case "art_search.php":
			return Feeds.news("articles.xml", r -> r.get("author_code").equals(req.param("author_code")), req);
		case "exrate.php":
			return Feeds.exchangeRate(req);
		case "app_property_enquiry.php":
			return Forms.enquiry(req);
		case "app_property_uploadphoto.php":
			return Forms.uploadPhoto(req);
		case "listing.php":
			return Forms.listing(req);
		default:
			return new Answer(404, "text/plain", "not found");
		}
	}

	// ---- data ----

	/** The records of a data file: each child of the root, as its child elements' texts. */
	static List<Map<String, String>> records(String file) {
		List<Map<String, String>> out = new ArrayList<>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DATA + file)).getDocumentElement();
			NodeList rows = root.getChildNodes();
			for (int i = 0; i < rows.getLength(); i++) {
				if (rows.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				Map<String, String> record = new LinkedHashMap<>();
				NodeList fields = rows.item(i).getChildNodes();
				for (int j = 0; j < fields.getLength(); j++)
					if (fields.item(j).getNodeType() == Node.ELEMENT_NODE)
						record.put(fields.item(j).getNodeName(), fields.item(j).getTextContent().trim());
				out.add(record);
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad data file " + file, e);
		}
		return out;
	}

	static <T> List<T> filter(List<T> rows, Predicate<T> keep) {
		List<T> out = new ArrayList<>();
		for (T row : rows)
			if (keep.test(row))
				out.add(row);
		return out;
	}

	/** The page of rows that start and count ask for. */
	static <T> List<T> page(List<T> rows, Request req) {
		int start = (int) req.number("start", 0);
		int count = (int) req.number("count", rows.size());
		return rows.subList(Math.min(start, rows.size()), Math.min(start + count, rows.size()));
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- requests and answers ----

	static class Request {
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, byte[]> parts = new LinkedHashMap<>();
		final String authorization;
		/** English answers: the _en script, or lang=en. */
		final boolean english;
		final boolean simplified;

		Request(HttpExchange ex, byte[] body) {
			authorization = ex.getRequestHeaders().getFirst("Authorization");
			parseQuery(ex.getRequestURI().getRawQuery());
			english = ex.getRequestURI().getPath().endsWith("_en.php") || param("lang").equals("en");
			simplified = param("lang").equals("sc");
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
		}

		private void parseQuery(String query) {
			if (query == null)
				return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split(java.util.regex.Pattern.quote("--" + boundary))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				int nameAt = part.indexOf("name=\"");
				if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd)
					continue;
				String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
				String value = part.substring(headersEnd + 4, part.length() - 2);
				parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
			}
		}

		String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		String part(String name) {
			byte[] value = parts.get(name);
			return value == null ? "" : new String(value, StandardCharsets.UTF_8);
		}

		double number(String name, double otherwise) {
			try {
				return Double.parseDouble(param(name));
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}
	}

	static class Answer {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Answer(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Answer xml(String body) {
			return new Answer(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body);
		}

		static Answer text(String line) {
			return new Answer(200, "text/plain; charset=utf-8", line);
		}

		/** A small solid image whose colour follows its name, so each picture tells itself apart. */
		static Answer png(String name) {
			CRC32 crc = new CRC32();
			crc.update(name.getBytes(StandardCharsets.UTF_8));
			int rgb = (int) crc.getValue() & 0x7f7f7f | 0x404040;
			int w = 96, h = 72;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					raw.write(rgb >> 16 & 0xff);
					raw.write(rgb >> 8 & 0xff);
					raw.write(rgb & 0xff);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			byte[] buf = new byte[65536];
			int n = deflater.deflate(buf);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
			chunk(png, "IDAT", java.util.Arrays.copyOf(buf, n));
			chunk(png, "IEND", new byte[0]);
			return new Answer(200, "image/png", png.toByteArray());
		}

		private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
			byte[] t = type.getBytes(StandardCharsets.US_ASCII);
			writeInt(out, data.length);
			out.writeBytes(t);
			out.writeBytes(data);
			CRC32 crc = new CRC32();
			crc.update(t);
			crc.update(data);
			writeInt(out, (int) crc.getValue());
		}

		private static void writeInt(ByteArrayOutputStream out, int v) {
			out.write(v >>> 24);
			out.write(v >>> 16 & 0xff);
			out.write(v >>> 8 & 0xff);
			out.write(v & 0xff);
		}
	}

	static String basicPassword(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
		return decoded.substring(decoded.indexOf(':') + 1);
	}
}

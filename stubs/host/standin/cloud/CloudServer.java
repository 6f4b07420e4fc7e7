/*
 * Serves every request from one handler on a cached thread pool: /icons/ and /blob/ paths answer
 * without sign-in, and every other path needs a Basic user from cloud.users and is dispatched on
 * method plus path. Files are read and written under root, task results and blobs are held in
 * memory under random ids, and any exception is answered as 500 with its text.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the cloud document service (the CSB_RS REST calls of csb/CSBAccess and its
 * subclasses): an HTTPS server on 127.0.0.1 with a self-signed certificate made by keytool at
 * first start. Users sign in with HTTP Basic (401 + WWW-Authenticate first, a JSON faultstring on
 * failure); each user's storage services are folders under cloud.root/&lt;user&gt;/&lt;service&gt;,
 * their sub-folders the containers and their files the documents (ids are paths relative to the
 * service folder). Uploads are stored there, search matches names, downloads, conversions and
 * page previews answer with task ids, upload URLs (/blob/...) need no sign-in, the scan profile
 * XML is kept per user.
 * Plain stand-ins for engines that can't be had here: converting a document to PDF gives a
 * one-page PDF naming the file (a PDF is passed as is); OCR keeps the uploaded file unchanged;
 * thumbnails, page previews and icons are small solid-coloured PNGs.
 * Settings (all optional): cloud.port (0 = any), cloud.root (a folder; a temporary one if unset),
 * cloud.users ("id:password,..."), cloud.services ("id:Name,...").
 */
public class CloudServer {
	private static final String NS = "http://www.vendor.example/2012/05/swpf/ws/csb";
	private static final String ROOT_ID = "CSB_ROOT_CONTAINER";
	private static SSLContext serverContext, clientContext;

	public final File root;
	private final HttpsServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, String> users = new LinkedHashMap<String, String>();
	private final Map<String, String> services = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> blobs = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> blobTypes = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> tasks = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> taskUrls = new ConcurrentHashMap<String, String>();
	/** Each upload to a container: its service, container id, file name and the OCR request if any. */
	public final List<JSONObject> uploads = new ArrayList<JSONObject>();
	/** Every request's path and query, in the order received. */
	public final List<URI> requests = new CopyOnWriteArrayList<URI>();

	public static CloudServer start(Properties settings) throws Exception {
		return new CloudServer(settings);
	}

	private CloudServer(Properties settings) throws Exception {
		String dir = settings.getProperty("cloud.root");
		root = dir != null ? new File(dir) : Files.createTempDirectory("cloud").toFile();
		for (String u : settings.getProperty("cloud.users", "user@example.com:secret").split(",")) {
			users.put(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1));
		}
		for (String v : settings.getProperty("cloud.services", "docs:Documents,photos:Photos").split(",")) {
			services.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1));
		}
		for (String u : users.keySet()) {
			for (String v : services.keySet()) {
				new File(root, u + "/" + v).mkdirs();
			}
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(settings.getProperty("cloud.port", "0"))), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(contexts()[0]));
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** host:port of this server, the value of the app's csb.authority setting. */
	public String authority() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** The folder of a user's service (documents put there are listed by the service). */
	public File folder(String user, String service) {
		return new File(root, user + "/" + service);
	}

	/** Points the app (CSBAccess) at this server and makes this JVM trust its certificate. */
	public void install() throws Exception {
		System.setProperty("csb.authority", authority());
		HttpsURLConnection.setDefaultSSLSocketFactory(contexts()[1].getSocketFactory());
	}

	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private static synchronized SSLContext[] contexts() throws Exception {
		if (serverContext == null) {
			File ks = File.createTempFile("cloud", ".p12");
			ks.delete();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-keystore",
					ks.getPath(), "-storetype", "PKCS12", "-storepass", "standin").inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				keys.load(in, "standin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "standin".toCharArray());
			serverContext = SSLContext.getInstance("TLS");
			serverContext.init(kmf.getKeyManagers(), null, null);
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			trust.load(null, null);
			trust.setCertificateEntry("cloud", keys.getCertificate("cloud"));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			clientContext = SSLContext.getInstance("TLS");
			clientContext.init(null, tmf.getTrustManagers(), null);
		}
		return new SSLContext[] { serverContext, clientContext };
	}

	private void handle(HttpExchange ex) throws IOException {
		requests.add(ex.getRequestURI());
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String method = ex.getRequestMethod();
			if (path.startsWith("/icons/")) {
				send(ex, 200, "image/png", png(path, 48, 48));
				return;
			}
			if (path.startsWith("/blob/")) {
				String token = path.substring(6);
				if (method.equals("PUT") && blobTypes.containsKey(token)) {
					blobs.put(token, body);
					send(ex, 200, "text/plain", new byte[0]);
				} else if (method.equals("GET") && blobs.containsKey(token)) {
					send(ex, 200, blobTypes.get(token), blobs.get(token));
				} else {
					send(ex, 404, "text/plain", new byte[0]);
				}
				return;
			}
			String user = user(ex);
			if (user == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"CSB\"");
				json(ex, 401, new JSONObject().put("retry", false)
						.put("faultstring", "The user ID or password is not valid."));
				return;
			}
			String service = first(q, "service");
			switch (method + " " + path) {
			case "GET /CSB_RS/user/validation":
				send(ex, 200, "text/plain", new byte[0]);
				break;
			case "GET /CSB_RS/services": {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, String> s : services.entrySet()) {
					list.put(new JSONObject().put("id", s.getKey()).put("name", s.getValue()).put("attributes", new JSONArray()
							.put(attr("service", "SERVICE_ICON_MEDIUM", base() + "/icons/service-" + s.getKey() + ".png"))
							.put(attr("service", "USER_ASSOCIATED_STATUS", "ASSOCIATED"))
							.put(attr("service", "LOCATION_PERMITTED", true))));
				}
				json(ex, 200, new JSONObject().put("services", list));
				break;
			}
			case "GET /CSB_RS/container": {
				JSONArray children = new JSONArray();
				File[] files = file(user, service, first(q, "id")).listFiles();
				for (File f : files == null ? new File[0] : files) {
					if (f.isDirectory() || !"container".equals(first(q, "resource_type"))) {
						children.put(resource(user, service, f));
					}
				}
				json(ex, 200, new JSONObject().put("children", children));
				break;
			}
			case "POST /CSB_RS/container": {
				List<byte[]> parts = parts(ex, body);
				JSONArray attrs = new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8).trim()).getJSONArray("attributes");
				String name = null;
				for (int i = 0; i < attrs.length(); i++) {
					if (attrs.getJSONObject(i).getString("name").equals("NAME")) {
						name = attrs.getJSONObject(i).getString("value");
					}
				}
				File dest = new File(file(user, service, first(q, "id")), name);
				Files.write(dest.toPath(), parts.get(parts.size() - 1));
				JSONObject upload = new JSONObject().put("service", service).put("id", first(q, "id")).put("name", name);
				if (parts.size() > 2) {
					upload.put("ocr", new JSONObject(new String(parts.get(1), StandardCharsets.UTF_8).trim()));
				}
				synchronized (uploads) {
					uploads.add(upload);
				}
				json(ex, 200, new JSONObject().put("id", id(user, service, dest)));
				break;
			}
			case "GET /CSB_RS/search": {
				String key = first(q, "filter").replaceFirst("^defaults='", "").replaceFirst("'$", "")
						.replace("&#39;", "'").replace("&#38;", "&").toLowerCase();
				JSONArray results = new JSONArray();
				for (String c : q.get("container")) {
					String sid = c.replaceFirst("^service='([^']*)'.*", "$1");
					String cid = c.replaceFirst(".*,id='([^']*)'$", "$1");
					search(user, sid, file(user, sid, cid), key, results);
				}
				json(ex, 200, new JSONObject().put("results", results));
				break;
			}
			case "GET /CSB_RS/document": {
				File f = file(user, service, first(q, "id"));
				String part = first(q, "part");
				if ("thumbnail".equals(part)) {
					send(ex, 200, "image/png", png(f.getName(), 100, 100));
				} else if ("content".equals(part)) {
					json(ex, 200, new JSONObject().put("taskId", task(f.getName().toLowerCase().endsWith(".pdf")
							? Files.readAllBytes(f.toPath()) : pdf("Converted from " + f.getName()), null)));
				} else if ("created_thumbnail".equals(part)) {
					json(ex, 200, new JSONObject().put("taskId", task(png(f.getName() + first(q, "page"),
							Integer.parseInt(first(q, "width")), Integer.parseInt(first(q, "height"))), null)));
				} else {
					json(ex, 200, new JSONObject().put("documents", new JSONArray().put(resource(user, service, f))));
				}
				break;
			}
			case "GET /CSB_RS/tasks": {
				String id = first(q, "id");
				String part = first(q, "part");
				if (part == null) {
					json(ex, 200, new JSONObject().put("tasks", tasks.containsKey(id)
							? new JSONArray().put(new JSONObject().put("status", "DOCUMENT_READY")) : new JSONArray()));
				} else if (part.equals("documentUrl")) {
					json(ex, 200, new JSONObject().put("documentUrls",
							new JSONArray().put(new JSONObject().put("documentUrl", taskUrls.get(id)))));
				} else {
					send(ex, 200, "application/octet-stream", tasks.get(id));
				}
				break;
			}
			case "POST /CSB_RS/urls": {
				String token = UUID.randomUUID().toString();
				JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
				blobTypes.put(token, req.optString("contentType", "application/octet-stream"));
				json(ex, 200, new JSONObject().put("documentUrl", base() + "/blob/" + token));
				break;
			}
			case "POST /CSB_RS/processors": {
				JSONObject job = new JSONObject(new String(parts(ex, body).get(0), StandardCharsets.UTF_8).trim());
				String source = job.getString("dataReference");
				String token = source.substring(source.lastIndexOf('/') + 1);
				byte[] data = blobs.get(token);
				String out = UUID.randomUUID().toString();
				if (job.has("documentProcess")) {
					blobs.put(out, data); // OCR stand-in: the file as it came
					blobTypes.put(out, blobTypes.get(token));
				} else {
					blobs.put(out, blobTypes.get(token).equals("application/pdf") ? data
							: pdf("Converted from " + blobTypes.get(token) + ", " + data.length + " bytes"));
					blobTypes.put(out, "application/pdf");
				}
				json(ex, 200, new JSONObject().put("taskId", task(null, base() + "/blob/" + out)));
				break;
			}
			case "GET /CSB_RS/user/availableProcesses":
				json(ex, 200, new JSONObject().put("availableProcesses", new JSONArray().put(new JSONObject()
						.put("process", "OCR").put("output", new JSONArray().put(new JSONObject()
								.put("mediaType", "application/pdf;searchable").put("displayName", "Searchable PDF"))))));
				break;
			case "GET /CSB_RS/profile/setting": {
				File f = new File(root, user + "/profile.xml");
				send(ex, 200, "text/xml", f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0]);
				break;
			}
			case "PUT /CSB_RS/profile/setting":
				Files.write(new File(root, user + "/profile.xml").toPath(), body);
				send(ex, 200, "text/plain", new byte[0]);
				break;
			default:
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private String user(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 && pair[1].equals(users.get(pair[0])) ? pair[0] : null;
	}

	private String base() {
		return "https://" + authority();
	}

	private File file(String user, String service, String id) {
		return ROOT_ID.equals(id) ? folder(user, service) : new File(folder(user, service), id);
	}

	private String id(String user, String service, File f) {
		return folder(user, service).toPath().relativize(f.toPath()).toString();
	}

	private JSONObject resource(String user, String service, File f) throws Exception {
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		String name = f.getName();
		String ext = f.isDirectory() ? "folder" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return new JSONObject().put("id", id(user, service, f)).put("service", service)
				.put("type", f.isDirectory() ? "CONTAINER" : "DOCUMENT").put("attributes", new JSONArray()
						.put(attr("document", "NAME", name))
						.put(attr("document", "UPDATED", date.format(new Date(f.lastModified()))))
						.put(attr("document", "FILE_TYPE_ICON_MEDIUM", base() + "/icons/" + ext + ".png"))
						.put(attr("document", "NUM_OF_PAGES", "1"))
						.put(attr("document", "SIZE", String.valueOf(f.length()))));
	}

	private static JSONObject attr(String kind, String name, Object value) throws Exception {
		return new JSONObject().put("name", NS + "/" + kind + "/attribute:" + name).put("value", value);
	}

	private void search(String user, String service, File dir, String key, JSONArray results) throws Exception {
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				search(user, service, f, key, results);
			} else if (f.getName().toLowerCase().contains(key)) {
				results.put(resource(user, service, f));
			}
		}
	}

	private String task(byte[] result, String url) {
		String id = UUID.randomUUID().toString().replace("-", "");
		tasks.put(id, result != null ? result : new byte[0]);
		if (url != null) {
			taskUrls.put(id, url);
		}
		return id;
	}

	/** The parts of a multipart body, each without its headers. */
	private static List<byte[]> parts(HttpExchange ex, byte[] body) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		List<byte[]> parts = new ArrayList<byte[]>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
			int end = next < 0 ? body.length : next - 2; // the CRLF before the delimiter
			byte[] part = new byte[Math.max(0, end - headersEnd)];
			System.arraycopy(body, headersEnd, part, 0, part.length);
			parts.add(part);
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				String[] p = kv.split("=", 2);
				q.computeIfAbsent(URLDecoder.decode(p[0], StandardCharsets.UTF_8), k -> new ArrayList<String>())
						.add(p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}

	private static String first(Map<String, List<String>> q, String key) {
		return q.containsKey(key) ? q.get(key).get(0) : null;
	}

	/** A one-page PDF (letter size) showing the text. */
	public static byte[] pdf(String text) throws IOException {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
				cs.newLineAtOffset(72, 700);
				cs.showText(text);
				cs.endText();
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** A solid PNG whose colour follows the name. */
	private static byte[] png(String name, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x404040 | (name.hashCode() & 0xbfbfbf)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
		send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}

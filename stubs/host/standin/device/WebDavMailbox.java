/*
 * Serves mailboxes and their stored documents over WebDAV from the "mailbox.*" settings. Boxes and
 * document lists are read once at start, while TIFF pages and thumbnails are drawn anew on each
 * GET. DELETE removes a document from the shared map, so later PROPFIND and GET requests no longer
 * see it.
 */
package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for a multifunction device's mailboxes (boxes of stored scans) over WebDAV:
 * PROPFIND (Depth 0/1) answers 207 multistatus with DAV: displayname, creationdate,
 * getcontenttype, resourcetype and the box props (pb:deleteAfterGet, pb:thumbnail, sss:Pages,
 * ColorMode, ColorSpace, ColorDepth, Compression, Origin, OutputMediumSize, Resolution); GET of a
 * document (/dav/box-N/ID.tif, a multi-page TIFF made here) and of its first-page thumbnail
 * (/dav/box-N/ID/thumbnail/ID-1.jpg); DELETE of a document. A box with a PIN answers 401 with a
 * Basic challenge of realm "0:0040@" (box password) until the request carries user "box" and the
 * PIN. Settings "mailbox.*", see stubs/device.properties.
 */
public class WebDavMailbox implements AutoCloseable {
	private static final Pattern DOCUMENT = Pattern.compile("/dav/box-(\\d+)/(\\d+)\\.tif");
	private static final Pattern THUMBNAIL = Pattern.compile("/dav/box-(\\d+)/(\\d+)/thumbnail/\\d+-1\\.jpg");
	private static final Pattern BOX = Pattern.compile("/dav/box-(\\d+)/?.*");

	private final Properties settings;
	private final HttpServer server;
	/** box ID -> box name */
	private final Map<Integer, String> boxes = new TreeMap<Integer, String>();
	/** "box/document" -> {pages, colour mode} */
	private final Map<String, String[]> documents = new ConcurrentHashMap<String, String[]>();

	private WebDavMailbox(Properties settings) throws IOException {
		this.settings = settings;
		for (String box : get("boxes", "1:Scans,2:Faxes").split(",")) {
			String[] idName = box.split(":", 2);
			int id = Integer.parseInt(idName[0].trim());
			boxes.put(id, idName[1]);
			for (String document : get("documents." + id, "").split(",")) {
				String[] parts = document.trim().split(":");
				if (parts.length == 3) {
					documents.put(id + "/" + parts[0], new String[] { parts[1], parts[2] });
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(get("address", "127.0.0.1")),
				Integer.parseInt(get("port", "0"))), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static WebDavMailbox start(Properties settings) throws IOException {
		return new WebDavMailbox(settings);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Whether the box still holds the document. */
	public boolean holds(int box, int document) {
		return documents.containsKey(box + "/" + document);
	}

	/** The bytes GET gives for a document: a TIFF of its pages. */
	public byte[] document(int box, int document) throws IOException {
		String[] doc = documents.get(box + "/" + document);
		int pages = Integer.parseInt(doc[0]);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.prepareWriteSequence(null);
		for (int page = 1; page <= pages; page++) {
			writer.writeToSequence(new IIOImage(page(document, page, 85, 110), null, null), null);
		}
		writer.endWriteSequence();
		stream.close();
		writer.dispose();
		return out.toByteArray();
	}

	public void close() {
		server.stop(0);
	}

	private String get(String key, String def) {
		return settings.getProperty("mailbox." + key, def);
	}

	private static BufferedImage page(int document, int page, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(40 * document % 256, 60 * page % 256, 120));
		g.fillRect(width / 8, height / 8 * page % height, width * 3 / 4, height / 8);
		g.dispose();
		return image;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// The body is read only to drain it, so PROPFIND returns the same full set of props
			// whatever the request asks for, unlike a WebDAV server, which answers a prop request
			// with just the props it names.
			exchange.getRequestBody().readAllBytes();
			Matcher box = BOX.matcher(path);
			if (box.matches() && boxes.containsKey(Integer.parseInt(box.group(1))) && !authorized(exchange, Integer.parseInt(box.group(1)))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"0:0040@\"");
				send(exchange, 401, null, null);
				return;
			}
			String method = exchange.getRequestMethod();
			if (method.equals("PROPFIND")) {
				// A missing or "infinity" Depth header is answered as Depth 1, one level of
				// children, whereas RFC 4918 treats a missing Depth as infinity.
				propfind(exchange, path, !"0".equals(exchange.getRequestHeaders().getFirst("Depth")));
			} else if (method.equals("GET")) {
				Matcher doc = DOCUMENT.matcher(path);
				Matcher thumbnail = THUMBNAIL.matcher(path);
				if (doc.matches() && holds(Integer.parseInt(doc.group(1)), Integer.parseInt(doc.group(2)))) {
					send(exchange, 200, "image/tiff", document(Integer.parseInt(doc.group(1)), Integer.parseInt(doc.group(2))));
				} else if (thumbnail.matches() && holds(Integer.parseInt(thumbnail.group(1)), Integer.parseInt(thumbnail.group(2)))
						&& "Thumbnail".equals(exchange.getRequestHeaders().getFirst("X-Singlepage"))) {
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
					ImageIO.write(page(Integer.parseInt(thumbnail.group(2)), 1, 34, 44), "jpeg", jpeg);
					send(exchange, 200, "image/jpeg", jpeg.toByteArray());
				} else {
					send(exchange, 404, null, null);
				}
			} else if (method.equals("DELETE")) {
				Matcher doc = DOCUMENT.matcher(path);
				boolean deleted = doc.matches() && documents.remove(doc.group(1) + "/" + doc.group(2)) != null;
				send(exchange, deleted ? 204 : 404, null, null);
			} else {
				send(exchange, 501, null, null);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, null, null);
		}
	}

	private boolean authorized(HttpExchange exchange, int box) {
		String pin = get("pin." + box, "");
		if (pin.isEmpty()) {
			return true;
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString(("box:" + pin).getBytes(StandardCharsets.UTF_8));
		return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
	}

	private void propfind(HttpExchange exchange, String path, boolean children) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<d:multistatus xmlns:d=\"DAV:\" xmlns:pb=\"urn:standin:mailbox\" xmlns:sss=\"urn:standin:document\">");
		Matcher doc = DOCUMENT.matcher(path);
		Matcher box = BOX.matcher(path);
		if (path.equals("/dav/") || path.equals("/dav")) {
			collection(xml, "/dav/", "dav", "");
			if (children) {
				for (Map.Entry<Integer, String> e : boxes.entrySet()) {
					collection(xml, "/dav/box-" + e.getKey() + "/", e.getValue(), "");
				}
			}
		} else if (doc.matches() && holds(Integer.parseInt(doc.group(1)), Integer.parseInt(doc.group(2)))) {
			document(xml, Integer.parseInt(doc.group(1)), doc.group(2));
		} else if (box.matches() && path.matches("/dav/box-\\d+/?") && boxes.containsKey(Integer.parseInt(box.group(1)))) {
			int id = Integer.parseInt(box.group(1));
			collection(xml, "/dav/box-" + id + "/", boxes.get(id),
					"<pb:deleteAfterGet>" + get("deleteAfterGet." + id, "false") + "</pb:deleteAfterGet>");
			if (children) {
				for (String key : new TreeMap<String, String[]>(documents).keySet()) {
					if (key.startsWith(id + "/")) {
						document(xml, id, key.substring(key.indexOf('/') + 1));
					}
				}
			}
		} else {
			send(exchange, 404, null, null);
			return;
		}
		xml.append("</d:multistatus>");
		send(exchange, 207, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void response(StringBuilder xml, String href, String props) {
		xml.append("<d:response><d:href>").append(href).append("</d:href><d:propstat><d:prop>").append(props)
				.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
	}

	private static void collection(StringBuilder xml, String href, String name, String props) {
		response(xml, href, "<d:displayname>" + name + "</d:displayname><d:resourcetype><d:collection/></d:resourcetype>" + props);
	}

	private void document(StringBuilder xml, int box, String id) {
		String[] doc = documents.get(box + "/" + id);
		response(xml, "/dav/box-" + box + "/" + id + ".tif",
				"<d:displayname>Document " + id + "</d:displayname>"
				+ "<d:creationdate>2026-12-0" + (Integer.parseInt(id) % 9 + 1) + "T09:30:00Z</d:creationdate>"
				+ "<d:getcontenttype>image/tiff</d:getcontenttype><d:resourcetype/>"
				+ "<pb:thumbnail>1</pb:thumbnail>"
				+ "<sss:Pages>" + doc[0] + "</sss:Pages>"
				+ "<sss:ColorMode>" + doc[1] + "</sss:ColorMode>"
				+ "<sss:ColorSpace>" + ("Monochrome".equals(doc[1]) ? "Gray" : "sRGB") + "</sss:ColorSpace>"
				+ "<sss:ColorDepth>8</sss:ColorDepth>"
				+ "<sss:Compression>JPEG</sss:Compression>"
				+ "<sss:Origin>Scan</sss:Origin>"
				+ "<sss:OutputMediumSize>ISO-A4</sss:OutputMediumSize>"
				+ "<sss:Resolution>200x200/dpi</sss:Resolution>");
	}

	/** Answers with the status, and the body (null: none) of the content type given. */
	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}

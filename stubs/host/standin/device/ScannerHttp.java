package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Stand-in for a network scanner's HTTP service (the part of the device that MORAL.html's scan
 * section talks to through sendHttpRequest) and for the scanner's FTP client that pushes the
 * scanned pages to the phone. The exchange is documented in the README ("Scanner exchange"):
 * GET / (device), GET /capability, POST /scan (parameters + FTP destination), POST /cancel.
 * For a scan it makes the pages itself (JPEG pages sent as .jfif, or one PDF for FileFormat PDF)
 * and stores them with one PASV+STOR each, then QUIT (or just closes). Settings "scanner.*", see
 * stubs/device.properties. Each POST /scan body is kept in {@link #scans} for tests to read.
 */
public class ScannerHttp implements AutoCloseable {
	private static final String CAPABILITY = "{\"Size\":[\"ISO-A4SEF\",\"NA-8.5x11SEF\"],"
			+ "\"InputDevice\":[\"Platen\",\"ADF\"],\"Plex\":[\"Simplex\",\"Duplex\"],"
			+ "\"ColorMode\":[\"FullColor\",\"Grayscale\"],"
			+ "\"Resolution\":[\"200x200/dpi\",\"300x300/dpi\",\"600x600/dpi\"],\"FileFormat\":[\"JFIF\",\"PDF\"]}";
	private static final Pattern PASV = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
	private final Properties settings;
	private final HttpServer server;
	private volatile boolean cancelled;
	/** The bodies of the POST /scan requests received, in order. */
	public final LinkedBlockingQueue<String> scans = new LinkedBlockingQueue<String>();

	private ScannerHttp(Properties settings) throws IOException {
		this.settings = settings;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(get("address", "127.0.0.1")),
				Integer.parseInt(get("port", "80"))), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static ScannerHttp start(Properties settings) throws IOException {
		return new ScannerHttp(settings);
	}

	public void set(String key, String value) {
		settings.setProperty(key, value);
	}

	public void close() {
		cancelled = true;
		server.stop(0);
	}

	private String get(String key, String def) {
		return settings.getProperty("scanner." + key, def);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		int code = 200;
		String answer;
		if (method.equals("GET") && path.equals("/")) {
			answer = "{\"Name\":\"" + get("model", "Stand-in Scanner") + "\",\"Scan\":{\"Available\":true},"
					+ "\"Mailbox\":{\"Available\":false,\"Port\":0}}";
		} else if (method.equals("GET") && path.equals("/capability")) {
			answer = get("capability", CAPABILITY);
		} else if (method.equals("POST") && path.equals("/scan")) {
			scans.add(body);
			cancelled = false;
			new Thread(() -> push(body)).start();
			answer = "{\"JobID\":\"" + scans.size() + "\"}";
		} else if (method.equals("POST") && path.equals("/cancel")) {
			cancelled = true;
			answer = "{}";
		} else {
			code = 404;
			answer = "";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		WebDavMailbox.send(ex, code, "application/json", out.length == 0 ? null : out);
	}

	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	/** Scans the pages after the set delay and stores them on the phone's FTP server. */
	private void push(String request) {
		try {
			Thread.sleep(Long.parseLong(get("delayMs", "0")));
			if (cancelled) {
				return;
			}
			String name = field(request, "FileName");
			List<String> names = new ArrayList<String>();
			List<byte[]> files = new ArrayList<byte[]>();
			int pages = Integer.parseInt(get("pages", "2"));
			if ("PDF".equals(field(request, "FileFormat"))) {
				names.add(name + ".pdf");
				files.add(pdf(pages));
			} else {
				for (int i = 1; i <= pages; i++) {
					names.add(name + "_" + i + ".jfif");
					files.add(jpeg(i));
				}
			}
			ftp(field(request, "DestinationIPAddress"), Integer.parseInt(field(request, "DestinationPort")),
					field(request, "DestinationUserName"), field(request, "DestinationPassword"), names, files);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ftp(String host, int port, String user, String password, List<String> names, List<byte[]> files)
			throws IOException {
		try (Socket control = new Socket(host, port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new PrintWriter(control.getOutputStream(), true);
			reply(in, "220");
			command(out, in, "USER " + user, "331");
			command(out, in, "PASS " + password, "230");
			command(out, in, "TYPE I", "200");
			for (int i = 0; i < names.size() && !cancelled; i++) {
				String pasv = command(out, in, "PASV", "227");
				Matcher m = PASV.matcher(pasv);
				m.find();
				String dataHost = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
				int dataPort = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
				try (Socket data = new Socket(dataHost, dataPort)) {
					command(out, in, "STOR " + names.get(i), "150");
					OutputStream os = data.getOutputStream();
					os.write(files.get(i));
					os.flush();
				}
				reply(in, "226");
			}
			if (Boolean.parseBoolean(get("quit", "true"))) {
				command(out, in, "QUIT", "221");
			}
		}
	}

	private static String command(Writer out, BufferedReader in, String line, String expected) throws IOException {
		out.write(line + "\r\n");
		out.flush();
		return reply(in, expected);
	}

	private static String reply(BufferedReader in, String expected) throws IOException {
		String line = in.readLine();
		if (line == null || !line.startsWith(expected)) {
			throw new IOException("FTP: expected " + expected + ", got " + line);
		}
		return line;
	}

	/** A small page with its number drawn as bars, so pages differ. */
	private static byte[] jpeg(int page) throws IOException {
		BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 160);
		g.setColor(Color.BLACK);
		for (int i = 0; i < page; i++) {
			g.fillRect(10 + i * 20, 20, 10, 60);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	/** A PDF with the given number of empty A4 pages. */
	private static byte[] pdf(int pages) throws IOException {
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				document.addPage(new PDPage(new PDRectangle(595, 842)));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			document.save(bytes);
			return bytes.toByteArray();
		}
	}
}

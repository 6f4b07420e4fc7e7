/*
 * Stand-in printer for tests and the start: the print side of the stand-in device. It stands in
 * for a network printer's raw port (9100 style: the connection's bytes are one job) and its line
 * printer daemon (RFC 1179, "receive a printer job": control and data files are kept). Each job
 * is written to a file in the folder the settings name; a line says its size and printer language.
 * Settings (defaults in stubs/device.properties): printer.host, printer.raw.port, printer.lpr.port
 * (0 = any free port), printer.dir.
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PrinterPort implements AutoCloseable {

	/** A job received: its data file, the LPR queue and control file (null for raw), language and size. */
	public static class Job {
		public final String protocol;
		/** The LPR queue named (null for raw). */
		public final String queue;
		public final File data;
		public final File control;
		public final String pdl;
		public final long bytes;

		Job(String protocol, String queue, File data, File control) {
			this.protocol = protocol;
			this.queue = queue;
			this.data = data;
			this.control = control;
			this.pdl = languageOf(data);
			this.bytes = data.length();
		}

		public byte[] dataBytes() throws IOException {
			return Files.readAllBytes(data.toPath());
		}

		public String controlText() throws IOException {
			return control == null ? null : new String(Files.readAllBytes(control.toPath()), StandardCharsets.ISO_8859_1);
		}
	}

	private final File dir;
	private final ServerSocket raw;
	private final ServerSocket lpr;
	private final List<Job> jobs = new ArrayList<Job>();
	private int counter;

	private PrinterPort(Properties settings) throws IOException {
		InetAddress host = InetAddress.getByName(settings.getProperty("printer.host", "127.0.0.1"));
		dir = new File(settings.getProperty("printer.dir", "target/standin-printer"));
		dir.mkdirs();
		raw = new ServerSocket(Integer.parseInt(settings.getProperty("printer.raw.port", "9100")), 10, host);
		lpr = new ServerSocket(Integer.parseInt(settings.getProperty("printer.lpr.port", "515")), 10, host);
		serve(raw, false);
		serve(lpr, true);
	}

	public static PrinterPort start(Properties settings) {
		try {
			return new PrinterPort(settings);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in printer: " + e, e);
		}
	}

	public void close() {
		try {
			raw.close();
			lpr.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	public int rawPort() {
		return raw.getLocalPort();
	}

	public int lprPort() {
		return lpr.getLocalPort();
	}

	/** The jobs received so far. */
	public synchronized List<Job> jobs() {
		return new ArrayList<Job>(jobs);
	}

	/** Waits until count jobs have arrived or the time is up; returns the jobs received. */
	public synchronized List<Job> awaitJobs(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (jobs.size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return jobs();
	}

	private void serve(final ServerSocket server, final boolean isLpr) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						if (isLpr) {
							receiveLpr(socket);
						} else {
							receiveRaw(socket);
						}
					} catch (IOException e) {
						if (!server.isClosed()) {
							System.out.println("stand-in printer: " + e);
						}
					}
				}
			}
		}, "standin-printer-" + (isLpr ? "lpr" : "raw"));
		thread.setDaemon(true);
		thread.start();
	}

	private void receiveRaw(Socket socket) throws IOException {
		File file = new File(dir, "job-" + nextNumber() + ".prn");
		try (OutputStream out = new FileOutputStream(file)) {
			copy(socket.getInputStream(), out, Long.MAX_VALUE);
		}
		if (file.length() > 0) {
			add(new Job("raw", null, file, null));
		} else {
			file.delete(); // a connection probe, not a job
		}
	}

	/** RFC 1179: "\2queue\n", then subcommands "\2count cfname\n" and "\3count dfname\n". */
	private void receiveLpr(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		String command = readLine(in);
		if (command == null || command.isEmpty() || command.charAt(0) != 2) {
			out.write(1);
			return;
		}
		out.write(0);
		int number = nextNumber();
		File control = null;
		File data = null;
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int code = line.charAt(0);
			if (code == 1) { // abort job
				break;
			}
			String[] parts = line.substring(1).split(" ", 2);
			if ((code != 2 && code != 3) || parts.length != 2) {
				out.write(1);
				break;
			}
			out.write(0);
			long count = Long.parseLong(parts[0]);
			File file = new File(dir, "job-" + number + "-" + parts[1]);
			try (OutputStream fileOut = new FileOutputStream(file)) {
				copy(in, fileOut, count);
			}
			int end = in.read();
			out.write(end == 0 && file.length() == count ? 0 : 1);
			if (code == 2) {
				control = file;
			} else {
				data = file;
			}
		}
		if (control != null && data != null) {
			add(new Job("lpr", command.substring(1), data, control));
		}
	}

	private synchronized int nextNumber() {
		return ++counter;
	}

	private synchronized void add(Job job) {
		jobs.add(job);
		System.out.println("stand-in printer: " + job.protocol + " job " + job.data.getName() + ", "
				+ job.bytes + " bytes, language " + job.pdl);
		notifyAll();
	}

	private static void copy(InputStream in, OutputStream out, long count) throws IOException {
		byte[] buf = new byte[65536];
		while (count > 0) {
			int read = in.read(buf, 0, (int) Math.min(buf.length, count));
			if (read < 0) {
				break;
			}
			out.write(buf, 0, read);
			count -= read;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return line.size() == 0 ? null : line.toString("ISO-8859-1");
			}
			line.write(c);
		}
		return line.toString("ISO-8859-1");
	}

	/** The language a job names in "@PJL ENTER LANGUAGE=", else what its first bytes show. */
	static String languageOf(File file) {
		byte[] head = new byte[4096];
		int n = 0;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			n = in.readNBytes(head, 0, head.length);
		} catch (IOException e) {
			return "unknown";
		}
		String text = new String(head, 0, n, StandardCharsets.ISO_8859_1);
		int enter = text.indexOf("ENTER LANGUAGE=");
		if (enter >= 0) {
			int start = enter + "ENTER LANGUAGE=".length();
			int end = start;
			while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
				end++;
			}
			return text.substring(start, end);
		}
		if (text.contains(" HP-PCL XL;")) {
			return "PCLXL";
		}
		if (text.startsWith("%PDF")) {
			return "PDF";
		}
		if (text.startsWith("%!")) {
			return "PostScript";
		}
		return "unknown";
	}
}

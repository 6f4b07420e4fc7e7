/*
 * Shared helpers for the print tests: they start the loopback printer and save it as the selected
 * printer, write test JPEGs and PDFs, press Print and wait for the job, and parse the PCL XL bytes
 * received. A test usually calls startPrinter and registerPrinter in setUp and makes a document.
 * It opens a print screen and calls print to get the job. It then feeds the bytes to readPclXl,
 * filters them with ops, or decodes pixels with firstImage. idleUntil is the polling loop used for
 * UI waits; it runs the main looper between checks so callbacks posted by background work can run.
 */
package com.selnenia.documenthub.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.SelectPrinterInfo;
import com.selnenia.documenthub.print.utility.InPrintingActivity;
import com.selnenia.documenthub.snmp.ModelDiscoverer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.device.PrinterPort;

/** What the print tests share: the stand-in printer, its registration, test images, PCL XL reading. */
public class PrintTestSupport {

	/** Starts the stand-in printer on free loopback ports, its jobs going to a new folder. */
	public static PrinterPort startPrinter() throws IOException {
		// Port 0 for both protocols lets the system choose free ports, which are read back later
		// through rawPort and lprPort.
		Properties settings = new Properties();
		settings.setProperty("printer.host", "127.0.0.1");
		settings.setProperty("printer.raw.port", "0");
		settings.setProperty("printer.lpr.port", "0");
		// createTempFile followed by delete yields a unique path with nothing at it, which is
		// given to the printer as its job folder.
		File dir = File.createTempFile("printer", "");
		dir.delete();
		settings.setProperty("printer.dir", dir.getPath());
		return PrinterPort.start(settings);
	}

	/** Stores the printer the way registration by IP address does (protocol 0 raw, 1 LPR). */
	public static void registerPrinter(Context context, PrinterPort printer, int protocol) {
		// Any protocol other than 1 uses the raw port.
		int port = protocol == 1 ? printer.lprPort() : printer.rawPort();
		SelectPrinterInfo.saveIPAddressAndPortNo("127.0.0.1", String.valueOf(port), context);
		SelectPrinterInfo.saveProtocolAndQueue(protocol, "", context);
		// PCL6 is saved as the page description language, the one readPclXl parses.
		SelectPrinterInfo.savePDL(ModelDiscoverer.PDL.PCL6, context);
		SelectPrinterInfo.saveUSB_MDL("Stand-in printer", context);
	}

	/** A JPEG of the given size: a coloured frame on white. */
	public static File makeJpeg(File dir, String name, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		// clipOutRect removes the inner three quarters, so drawColor paints only the frame; for
		// 600 by 400, the area 75..525 by 50..350 stays white and the band around it is coloured.
		canvas.clipOutRect(width / 8, height / 8, width * 7 / 8, height * 7 / 8);
		canvas.drawColor(color);
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 90 is lossy, so callers check sizes and counts rather than exact
			// pixels.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** A PDF of A4 pages, page n showing n bars. */
	public static File makePdf(File dir, String name, int pages) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		try (PDDocument document = new PDDocument()) {
			for (int n = 1; n <= pages; n++) {
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					for (int bar = 0; bar < n; bar++) {
						// Page n gets n bars of 40 by 300 points, 60 points apart from x 72; page
						// 2 has bars at x 72 and 132, and one fill call paints all of a page's
						// rectangles.
						content.addRect(72 + bar * 60, 400, 40, 300);
					}
					content.fill();
				}
			}
			document.save(file);
		}
		return file;
	}

	/** Presses Print, runs the InPrintingActivity it starts, and returns the one job the printer got. */
	public static PrinterPort.Job print(final PrintPreviewActivity activity, PrinterPort printer) throws Exception {
		activity.findViewById(R.id.act_preview_btn_print).performClick();
		final Intent[] started = new Intent[1];
		// The one-element array carries the intent out of the lambda, which may only capture
		// effectively final locals; the loop idles until the preview has started an activity.
		assertTrue(idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 30000));
		assertEquals(InPrintingActivity.class.getName(), started[0].getComponent().getClassName());
		// Robolectric does not launch started activities by itself, so InPrintingActivity is built
		// from the captured intent with the same extras.
		final InPrintingActivity printing = Robolectric.buildActivity(InPrintingActivity.class, started[0]).setup().get();
		// The latest dialog must be the progress dialog showing the printing message, so an error
		// dialog shown instead fails here.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.print_now_printing), shadowOf(progress).getMessage().toString());
		// Finishing with RESULT_OK marks the end of printing; 120 seconds covers rendering and
		// sending.
		assertTrue(idleUntil(printing::isFinishing, 120000));
		assertEquals(Activity.RESULT_OK, shadowOf(printing).getResultCode());
		// Exactly one job must reach the printer within 5 seconds after the activity ends.
		List<PrinterPort.Job> jobs = printer.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		return jobs.get(0);
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// The condition is checked before each idle, so one that is already true returns at once
		// without running the looper.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The 20 ms sleep gives background threads time between looper runs; the deadline is
			// only tested while the condition is false.
			Thread.sleep(20);
		}
		return true;
	}

	public static String text(byte[] data) {
		// ISO-8859-1 maps each byte to one char of the same value, so string indexes found by
		// callers are byte offsets into the job array.
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/** One PCL XL operator with its attributes (id to value: Long, Float, long[] for xy/box, byte[]). */
	public static class Op {
		public final int code;
		/**
		 * Attributes given just before the operator, keyed by attribute id.
		 */
		public final Map<Integer, Object> attrs = new HashMap<Integer, Object>();
		/**
		 * Embedded data following the operator, or null if there is none.
		 */
		public byte[] data;

		Op(int code) {
			this.code = code;
		}

		public long num(int attr) {
			// Throws NullPointerException when the attribute is absent and ClassCastException for
			// array values.
			return ((Number) attrs.get(attr)).longValue();
		}
	}

	/**
	 * Reads the PCL XL stream that follows the header line (low byte first), up to the next ESC
	 * (the UEL that ends it).
	 */
	public static List<Op> readPclXl(byte[] job) {
		String text = text(job);
		// Finds the language marker in the header; the binary stream begins on the line after it.
		int pos = text.indexOf(") HP-PCL XL;");
		if (pos < 0) {
			throw new AssertionError("no PCL XL header");
		}
		pos = text.indexOf('\n', pos) + 1;
		List<Op> ops = new ArrayList<Op>();
		// value holds the last data item read; an attribute tag then files it in pending under the
		// id byte that follows the tag.
		Object value = null;
		Map<Integer, Object> pending = new HashMap<Integer, Object>();
		while (pos < job.length) {
			int tag = job[pos++] & 0xFF;
			// ESC marks the end of the stream.
			if (tag == 0x1B) {
				break;
			} else if (tag >= 0xC0 && tag <= 0xC5) {
				// Single value: tag & 7 selects the type through scalar and size (0 unsigned byte,
				// 1 unsigned 16-bit, 2 unsigned 32-bit, 3 signed 16-bit, 4 signed 32-bit, 5
				// float).
				value = scalar(job, pos, tag & 7);
				pos += size(tag & 7);
			} else if (tag >= 0xC8 && tag <= 0xCD) {
				// Arrays: the next byte is the type tag of the element count, whose value follows;
				// elements are kept as raw bytes, so ten 16-bit elements take 20 bytes.
				int lenTag = job[pos++] & 0xFF;
				int count = ((Number) scalar(job, pos, lenTag & 7)).intValue();
				pos += size(lenTag & 7);
				int bytes = count * size(tag & 7);
				byte[] array = new byte[bytes];
				System.arraycopy(job, pos, array, 0, bytes);
				pos += bytes;
				value = array;
			} else if ((tag >= 0xD0 && tag <= 0xD5) || (tag >= 0xE0 && tag <= 0xE5)) {
				// Tags from 0xD0 carry two values and tags from 0xE0 carry four; floats are stored
				// as their bit patterns so every element fits in a long.
				int n = tag >= 0xE0 ? 4 : 2;
				long[] values = new long[n];
				for (int i = 0; i < n; i++) {
					Object v = scalar(job, pos, tag & 7);
					values[i] = v instanceof Float ? Float.floatToIntBits((Float) v) : ((Number) v).longValue();
					pos += size(tag & 7);
				}
				value = values;
			} else if (tag == 0xF8) {
				pending.put(job[pos++] & 0xFF, value);
			} else if (tag == 0xFA) {
				// Embedded data is a 4-byte little-endian length followed by the bytes, attached
				// to the operator just read; the stream must already contain an operator at this
				// point.
				int length = (int) readLittleEndian(job, pos, 4);
				pos += 4;
				Op last = ops.get(ops.size() - 1);
				last.data = new byte[length];
				System.arraycopy(job, pos, last.data, 0, length);
				pos += length;
			} else {
				// Any other tag is an operator; it takes all pending attributes, and pending is
				// cleared for the next one.
				Op op = new Op(tag);
				op.attrs.putAll(pending);
				pending.clear();
				ops.add(op);
			}
		}
		return ops;
	}

	/** Applies one DeltaRow row (low byte first length, then commands) to the seed; returns its size. */
	public static int applyDeltaRow(byte[] row, byte[] data, int pos) {
		// The length is two bytes, low first; 0x05 0x00 gives 5, and the method returns 7.
		int length = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
		int end = pos + 2 + length;
		pos += 2;
		int at = 0;
		while (pos < end) {
			int command = data[pos++] & 0xFF;
			// The top 3 bits give 1 to 8 bytes to copy and the low 5 bits the skip; command 0x45
			// skips 5 and then copies 3 bytes.
			int count = (command >> 5) + 1;
			int offset = command & 0x1F;
			// A skip of 31 continues in extra bytes, each added until one is below 255, so 31,
			// 255, 10 gives a skip of 296.
			if (offset == 31) {
				int more;
				do {
					more = data[pos++] & 0xFF;
					offset += more;
				} while (more == 255);
			}
			// Skipped bytes keep their seed value, so row must still hold the previous row's
			// bytes.
			at += offset;
			for (int i = 0; i < count; i++) {
				row[at++] = data[pos++];
			}
		}
		return 2 + length;
	}

	/** The pixel bytes of the first DeltaRow image of a PCL XL stream (samples per pixel given). */
	public static byte[] firstImage(List<Op> all, int samples) {
		Op begin = ops(all, 0xB0).get(0);
		// The row length in bytes is attribute 0x6C times samples, and attribute 0x6B gives the
		// row count.
		int width = (int) begin.num(0x6C) * samples;
		int height = (int) begin.num(0x6B);
		byte[] image = new byte[width * height];
		// Starts at zero and persists across all rows, acting as the seed each delta is applied
		// to.
		byte[] row = new byte[width];
		int y = 0;
		for (Op read : ops(all, 0xB1)) {
			// Rows may span several operators; y carries over between them, and decoding stops
			// once height rows are filled.
			for (int pos = 0; pos < read.data.length && y < height; y++) {
				pos += applyDeltaRow(row, read.data, pos);
				System.arraycopy(row, 0, image, y * width, width);
			}
			if (y == height) {
				break;
			}
		}
		return image;
	}

	/**
	 * Keeps the operators with the given code, in stream order.
	 */
	public static List<Op> ops(List<Op> all, int code) {
		List<Op> found = new ArrayList<Op>();
		for (Op op : all) {
			if (op.code == code) {
				found.add(op);
			}
		}
		return found;
	}

	private static int size(int type) {
		// Byte size per type code: 0 takes 1 byte, 1 and 3 take 2, and all others take 4.
		return type == 0 ? 1 : (type == 1 || type == 3) ? 2 : 4;
	}

	private static Object scalar(byte[] b, int pos, int type) {
		switch (type) {
			case 0: return (long) (b[pos] & 0xFF);
			case 1: return readLittleEndian(b, pos, 2);
			case 2: return readLittleEndian(b, pos, 4);
			// The casts to short and int sign-extend the signed types.
			case 3: return (long) (short) readLittleEndian(b, pos, 2);
			case 4: return (long) (int) readLittleEndian(b, pos, 4);
			default: return Float.intBitsToFloat((int) readLittleEndian(b, pos, 4));
		}
	}

	private static long readLittleEndian(byte[] b, int pos, int n) {
		long v = 0;
		// Bytes are read from the highest address down, so 0x34 0x12 gives 0x1234.
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[pos + i] & 0xFF);
		}
		return v;
	}
}

/* Stand-in for the Samsung mobile print SDK's print service (not to be had), bound by action
 * com.sec.print.mobileprint.PrintService_test. Written from SPLContext, its one caller: it takes the
 * page JPEGs and options and writes the printer data to the FileOutputInfo's file, telling the
 * callbacks 0 prepare, 1 start job, 2 start page, 3 printing, 4 page done, 5 job done, 7 error.
 * The renderer is a plain stand-in, not SPL: a PJL header naming the job's options and the first
 * printer language, then per page "PAGE", number, width, height and plane count (big-endian ints),
 * the length of the deflated data and the data: 1 bit a pixel (1 = ink), one plane for mono, C, M,
 * Y, K for colour, rows padded to whole bytes. */
package com.sec.print.mobileprint;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.print.mobileprint.pagedata.FileImageData;
import com.sec.print.mobileprint.pagedata.Page;
import com.sec.print.mobileprint.pagedata.PageSet;
import com.sec.print.mobileprint.printerinfo.FileOutputInfo;
import com.sec.print.mobileprint.printerinfo.PrinterInfo;
import com.sec.print.mobileprint.printoptionattribute.Chromaticity;
import com.sec.print.mobileprint.printoptionattribute.Collate;
import com.sec.print.mobileprint.printoptionattribute.Copies;
import com.sec.print.mobileprint.printoptionattribute.Media;
import com.sec.print.mobileprint.printoptionattribute.Orientation;
import com.sec.print.mobileprint.printoptionattribute.PrintOptionAttributeSet;
import com.sec.print.mobileprint.printoptionattribute.Resolution;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class SamsungPrintingService extends Service {
	/**
	 * There is no constant for 6, and the binder offers no cancel call, so this service never
	 * reports the cancelled status that IPrintStatusCallback names.
	 */
	public static final int PREPARE = 0, START_JOB = 1, START_PAGE = 2, PRINTING = 3, PAGE_DONE = 4, JOB_DONE = 5,
			ERROR = 7;
	public static final int ERROR_OPTION = 2, ERROR_OUTPUT = 4, ERROR_PRINTER = 6, ERROR_CONTENTS = 7;

	private final List<IPrintStatusCallback> callbacks = new ArrayList<IPrintStatusCallback>();

	private final ISamsungPrintingService.Stub binder = new ISamsungPrintingService.Stub() {
		@Override
		public void registerCallback(IPrintStatusCallback callback) {
			callbacks.add(callback);
		}

		@Override
		public void unregisterCallback(IPrintStatusCallback callback) {
			callbacks.remove(callback);
		}

		@Override
		public void print(PrintOptionAttributeSet options, PageSet pages, PrinterInfo printer) throws RemoteException {
			SamsungPrintingService.this.print(options, pages, printer);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void status(int type, int value) throws RemoteException {
		for (IPrintStatusCallback c : new ArrayList<IPrintStatusCallback>(callbacks)) {
			c.statusChanged(type, value);
		}
	}

	void print(PrintOptionAttributeSet options, PageSet pages, PrinterInfo printer) throws RemoteException {
		status(PREPARE, 0);
		if (printer == null || !(printer.output instanceof FileOutputInfo) || printer.pdls == null
				|| printer.pdls.isEmpty()) {
			status(ERROR, ERROR_PRINTER);
			return;
		}
		if (options == null || pages == null) {
			status(ERROR, ERROR_OPTION);
			return;
		}
		status(START_JOB, pages.size());
		DataOutputStream out = null;
		int error = 0;
		try {
			out = new DataOutputStream(new FileOutputStream(((FileOutputInfo) printer.output).path));
			out.write(header(options, printer).getBytes(StandardCharsets.US_ASCII));
			boolean color = printer.color && !hasMonochrome(options);
			for (int i = 0; i < pages.size() && error == 0; i++) {
				status(START_PAGE, i + 1);
				Page page = pages.get(i);
				for (FileImageData image : page) {
					FileInputStream in = new FileInputStream(image.path);
					Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					if (bmp == null) {
						error = ERROR_CONTENTS;
						break;
					}
					writePage(out, i + 1, bmp, color);
					bmp.recycle();
				}
				status(PRINTING, (i + 1) * 100 / pages.size());
				if (error == 0) {
					status(PAGE_DONE, i + 1);
				}
			}
			out.write("\u001B%-12345X@PJL EOJ\r\n\u001B%-12345X".getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			error = ERROR_OUTPUT;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				error = ERROR_OUTPUT;
			}
		}
		if (error != 0) {
			status(ERROR, error);
		} else {
			status(JOB_DONE, pages.size());
		}
	}

	private static boolean hasMonochrome(PrintOptionAttributeSet options) {
		for (Object o : options) {
			if (o instanceof Chromaticity && ((Chromaticity) o).value == Chromaticity.EnumChromaticity.MONOCHROME) {
				return true;
			}
		}
		return false;
	}

	private static String header(PrintOptionAttributeSet options, PrinterInfo printer) {
		StringBuilder sb = new StringBuilder("\u001B%-12345X@PJL JOB NAME=\"" + printer.modelName + "\"\r\n");
		for (Object o : options) {
			if (o instanceof Copies) {
				sb.append("@PJL SET COPIES=").append(((Copies) o).copies).append("\r\n");
			} else if (o instanceof Chromaticity) {
				sb.append("@PJL SET RENDERMODE=").append(
						((Chromaticity) o).value == Chromaticity.EnumChromaticity.COLOR ? "COLOR" : "GRAYSCALE").append("\r\n");
			} else if (o instanceof Media) {
				sb.append("@PJL SET PAPER=").append(((Media) o).name).append("\r\n");
			} else if (o instanceof Orientation) {
				sb.append("@PJL SET ORIENTATION=").append(
						((Orientation) o).value == Orientation.EnumOrientation.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT")
						.append("\r\n");
			} else if (o instanceof Collate) {
				sb.append("@PJL SET COLLATE=").append(
						((Collate) o).value == Collate.EnumCollate.COLLATE_COLLATE ? "ON" : "OFF").append("\r\n");
			} else if (o instanceof Resolution) {
				sb.append("@PJL SET RESOLUTION=").append(((Resolution) o).x).append("\r\n");
			}
		}
		return sb.append("@PJL ENTER LANGUAGE=").append(printer.pdls.get(0)).append("\r\n").toString();
	}

	private static void writePage(DataOutputStream out, int number, Bitmap bmp, boolean color) throws IOException {
		int w = bmp.getWidth(), h = bmp.getHeight(), planes = color ? 4 : 1, rowBytes = (w + 7) / 8;
		java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(data);
		int[] row = new int[w];
		byte[][] bits = new byte[planes][rowBytes];
		int[] cmyk = new int[4];
		for (int y = 0; y < h; y++) {
			bmp.getPixels(row, 0, w, 0, y, w, 1);
			for (byte[] b : bits) {
				java.util.Arrays.fill(b, (byte) 0);
			}
			for (int x = 0; x < w; x++) {
				int r = (row[x] >> 16) & 0xff, g = (row[x] >> 8) & 0xff, b = row[x] & 0xff;
				if (color) {
					int k = 255 - Math.max(r, Math.max(g, b));
					cmyk[0] = 255 - r - k;
					cmyk[1] = 255 - g - k;
					cmyk[2] = 255 - b - k;
					cmyk[3] = k;
				} else {
					cmyk[0] = 255 - (r * 299 + g * 587 + b * 114) / 1000;
				}
				for (int p = 0; p < planes; p++) {
					if (cmyk[p] >= 128) {
						bits[p][x >> 3] |= 0x80 >> (x & 7);
					}
				}
			}
			for (byte[] b : bits) {
				deflater.write(b);
			}
		}
		deflater.close();
		out.writeBytes("PAGE");
		out.writeInt(number);
		out.writeInt(w);
		out.writeInt(h);
		out.writeInt(planes);
		out.writeInt(data.size());
		data.writeTo(out);
	}
}

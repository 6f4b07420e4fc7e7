package com.selnenia.documenthub.print.utility;

import static com.selnenia.documenthub.print.PrintTestSupport.idleUntil;
import static com.selnenia.documenthub.print.PrintTestSupport.makeJpeg;
import static com.selnenia.documenthub.print.PrintTestSupport.registerPrinter;
import static com.selnenia.documenthub.print.PrintTestSupport.startPrinter;
import static com.selnenia.documenthub.print.PrintTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.selnenia.documenthub.DocuHubApp;
import com.selnenia.documenthub.devices.SelectPrinterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.device.PrinterPort;

/**
 * One photo page from PrintAccsessor to the stand-in printer registered (through models.json) as an
 * HBPL single-function, an HBPL multifunction and an SPL3 model. Runs in the JVM of the native
 * tests (pom.xml): HBPL needs libUtil-jni.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HbplSplPrintNativeTest {
	private DocuHubApp app;
	private PrinterPort printer;

	@Before
	public void setUp() throws Exception {
		app = (DocuHubApp) RuntimeEnvironment.getApplication();
		printer = startPrinter();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("print_media_type", "_Hagaki")
				.putString("print_colorspace_type", "Color")
				.commit();
	}

	@After
	public void tearDown() {
		printer.close();
	}

	/** Registers the stand-in as the models.json model whose OID ends in model, prints, returns the job's bytes. */
	private byte[] printOnePhotoAs(int model) throws Exception {
		registerPrinter(app, printer, 0);
		SelectPrinterInfo.setPrinterInfo("1.3.6.1.4.1.674.10898.2.100.300.1." + model,
				"Stand-in Laser " + model + "00 version 1.0", app);
		List<PrintImage> images = new ArrayList<PrintImage>();
		File jpeg = makeJpeg(new File(app.getCacheDir(), "photos"), "a.jpg", 400, 300, Color.RED);
		images.add(new PrintImage(Uri.fromFile(jpeg), app));
		int id = PrintAccsessor.createPrintJob(app, images, false);

		final AtomicReference<PrintController.Error> result = new AtomicReference<PrintController.Error>();
		new PrintController(PrintAccsessor.getPrintJob(app, id)).startPrint(new DeviceManager(app),
				new PrintController.OnEndPrintListener() {
					public void onEndPrint(PrintController.Error error) {
						result.set(error);
					}
				}, false, app);
		assertTrue("print did not end", idleUntil(() -> result.get() != null, 180000));
		assertEquals(PrintController.Error.no_error, result.get());
		List<PrinterPort.Job> jobs = printer.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		return jobs.get(0).dataBytes();
	}

	/** The binary part after the PJL block, little-endian as HBPLWriter writes it. */
	private static ByteBuffer hbpl(byte[] job) {
		String text = text(job);
		assertTrue(text.startsWith("\u001B%-12345X@PJL "));
		int start = text.indexOf("@PJL ENTER LANGUAGE=HBPL\r\n") + 26;
		int end = text.lastIndexOf("\u001B%-12345X@PJL EOJ");
		assertTrue(start > 26 && end > start);
		return ByteBuffer.wrap(job, start, end - start).slice().order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void hbplSingleFunctionJobHasOneCompressedPage() throws Exception {
		byte[] job = printOnePhotoAs(2);
		String text = text(job);
		assertTrue(text.contains("@PJL SET RESOLUTION=600\r\n"));
		assertTrue(text.contains("@PJL SET BITSPERPIXEL=8\r\n"));
		ByteBuffer b = hbpl(job);
		assertEquals(0x41, b.get(0)); // BeginJob, 12 bytes
		assertEquals(0x43, b.get(12)); // BeginPage
		// the colour ALLA5 header opens the image data; the DrawImage length before it counts it
		String data = text.substring(b.arrayOffset(), b.arrayOffset() + b.limit());
		int header = data.indexOf("\u0020\0\0\0\0\u0001\u0001\0\u0010\u0032\u0004\0");
		assertTrue(header > 0);
		assertEquals(header, data.lastIndexOf("\u0020\0\0\0\0\u0001\u0001\0\u0010\u0032\u0004\0"));
		int length = b.getInt(header - 4);
		assertEquals(0x53, b.get(header + length)); // EndImage
		assertEquals(0x44, b.get(header + length + 1)); // EndPage, 4 bytes
		assertEquals(0x42, b.get(header + length + 5)); // EndJob
		assertEquals(header + length + 6, b.limit());
	}

	/** Where the multifunction page (StartPage) starts, after the 64-byte SetJobParameters. */
	private static final int AIO_PAGE = 64;

	/**
	 * Checks the multifunction page: StartPage, the planes it lists (Y, M, C, K sizes; each a JBIG
	 * image of two bit planes, its header big-endian), EndPage. Returns the binary part (hbpl).
	 */
	private static ByteBuffer assertAioPage(byte[] job) {
		String text = text(job);
		assertTrue(text.contains("@PJL SET BITSPERPIXEL=2\r\n"));
		ByteBuffer b = hbpl(job);
		assertEquals("\u001BJP", text.substring(b.arrayOffset(), b.arrayOffset() + 3)); // SetJobParameters
		int page = AIO_PAGE;
		assertEquals("\u001BPS", text.substring(b.arrayOffset() + page, b.arrayOffset() + page + 3));
		int width = b.getInt(page + 4), height = b.getInt(page + 8);
		int[] sizes = { b.getInt(page + 26), b.getInt(page + 30), b.getInt(page + 34), b.getInt(page + 38) };
		assertEquals(sizes[0] + sizes[1] + sizes[2] + sizes[3], b.getInt(page + 16));
		int at = page + 64;
		for (int size : sizes) {
			if (size != 0) {
				assertEquals(2, b.get(at + 2));
				assertEquals(width, b.order(ByteOrder.BIG_ENDIAN).getInt(at + 4));
				assertEquals(height, b.getInt(at + 8));
				b.order(ByteOrder.LITTLE_ENDIAN);
				at += size;
			}
		}
		assertEquals("\u001BPE", text.substring(b.arrayOffset() + at, b.arrayOffset() + at + 3));
		assertEquals(at + 64, b.limit());
		return b;
	}

	@Test
	public void hbplMultifunctionJobSendsFourJbigPlanes() throws Exception {
		byte[] job = printOnePhotoAs(3);
		ByteBuffer b = assertAioPage(job);
		int page = AIO_PAGE;
		assertEquals(1, b.get(page + 22)); // colour
		for (int i = 0; i < 4; i++) {
			assertTrue(b.getInt(page + 26 + 4 * i) > 0);
		}
	}

	@Test
	public void hbplMultifunctionGrayJobSendsTheBlackPlaneOnly() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("print_colorspace_type", "Gray").commit();
		byte[] job = printOnePhotoAs(3);
		ByteBuffer b = assertAioPage(job);
		int page = AIO_PAGE;
		assertEquals(0, b.get(page + 22)); // mono
		// the raw size is the packed 2-bit rows
		assertEquals((b.getInt(page + 4) * 2 + 7) / 8 * b.getInt(page + 8), b.getInt(page + 12));
		assertEquals(b.getInt(page + 16), b.getInt(page + 38));
	}

	@Test
	public void spl3JobReachesThePrinterThroughTheSdkService() throws Exception {
		// bindService finds the service the manifest declares for the SDK's action
		Intent intent = new Intent("com.sec.print.mobileprint.PrintService_test").setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class),
				intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, info.serviceInfo.name), service.onBind(intent));

		byte[] job = printOnePhotoAs(4);
		String text = text(job);
		assertTrue(text.contains("@PJL SET RENDERMODE=COLOR\r\n@PJL"));
		assertTrue(text.contains("@PJL ENTER LANGUAGE=SPL\r\nPAGE\0\0\0\u0001"));
		ByteBuffer b = ByteBuffer.wrap(job, text.indexOf("PAGE") + 4, 20).slice();
		assertEquals(1, b.getInt(12)); // one plane: a mono model
		assertTrue(text.endsWith("\u001B%-12345X@PJL EOJ\r\n\u001B%-12345X"));
		assertTrue(!new File(app.getExternalCacheDir(), "SPLCache").exists());
	}
}

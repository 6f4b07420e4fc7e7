/*
 * Runs a whole photo print through the app. Two generated JPEGs become PrintImages, and
 * PrintAccsessor creates a job from them. PrintController.startPrint sends the job, and the test
 * waits, idling the main looper, for the listener's error. Each test registers the PrinterPort for
 * raw TCP or LPR, or not at all. It then checks the received job's protocol, its PJL wrapper and
 * its PCL XL pages decoded with readPclXl. The A4, two-copy, uncollated preferences set in setUp
 * are what the page checks expect.
 */
package com.selnenia.documenthub.print.utility;

import static com.selnenia.documenthub.print.PrintTestSupport.idleUntil;
import static com.selnenia.documenthub.print.PrintTestSupport.makeJpeg;
import static com.selnenia.documenthub.print.PrintTestSupport.ops;
import static com.selnenia.documenthub.print.PrintTestSupport.readPclXl;
import static com.selnenia.documenthub.print.PrintTestSupport.registerPrinter;
import static com.selnenia.documenthub.print.PrintTestSupport.startPrinter;
import static com.selnenia.documenthub.print.PrintTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.selnenia.documenthub.DocuHubApp;
import com.selnenia.documenthub.print.PrintTestSupport.Op;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.device.PrinterPort;

/** Print jobs from PrintAccsessor through PrintController to the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPipelineTest {
	private DocuHubApp app;
	private PrinterPort printer;

	@Before
	public void setUp() throws Exception {
		// Robolectric creates the app's own Application class, so the cast holds.
		app = (DocuHubApp) RuntimeEnvironment.getApplication();
		printer = startPrinter();
		// Image print settings: A4, 2 copies, not collated.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("print_media_type", "_A4")
				.putString("print_page_copies", "2")
				.putString("print_collate_onoff", "false")
				.commit();
	}

	@After
	public void tearDown() {
		printer.close();
	}

	private PrintController.Error printTwoPhotos() throws Exception {
		File dir = new File(app.getCacheDir(), "photos");
		List<PrintImage> images = new ArrayList<PrintImage>();
		// One landscape red photo and one portrait blue one, written to the cache directory.
		images.add(new PrintImage(Uri.fromFile(makeJpeg(dir, "a.jpg", 400, 300, Color.RED)), app));
		images.add(new PrintImage(Uri.fromFile(makeJpeg(dir, "b.jpg", 300, 400, Color.BLUE)), app));
		// The returned id is how the job is fetched back for the controller.
		int id = PrintAccsessor.createPrintJob(app, images, false);

		final AtomicReference<PrintController.Error> result = new AtomicReference<PrintController.Error>();
		// The listener may fire later on another pass of the looper, so its error is kept in an
		// AtomicReference and polled.
		new PrintController(PrintAccsessor.getPrintJob(app, id)).startPrint(new DeviceManager(app),
				new PrintController.OnEndPrintListener() {
					public void onEndPrint(PrintController.Error error) {
						result.set(error);
					}
				}, false, app);
		// idleUntil keeps the main looper running until the result is set or 120 s pass.
		assertTrue("print did not end", idleUntil(() -> result.get() != null, 120000));
		return result.get();
	}

	private static void assertTwoA4PagesOfTwoCopies(byte[] data) {
		String text = text(data);
		// The job must be framed by a UEL with JOB MODE=PRINTER at the start and a UEL with EOJ at
		// the end.
		assertTrue(text.startsWith("\u001B%-12345X@PJL JOB MODE=PRINTER\r\n"));
		assertTrue(text.contains("@PJL ENTER LANGUAGE=PCLXL\r\n"));
		assertTrue(text.endsWith("\u001B%-12345X@PJL EOJ\r\n"));
		List<Op> all = readPclXl(data);
		List<Op> begins = ops(all, PCL6.op_BeginPage);
		List<Op> ends = ops(all, PCL6.op_EndPage);
		// Two photos give two pages; the two copies are not repeated pages but PageCopies 2 on
		// each EndPage.
		assertEquals(2, begins.size());
		assertEquals(2, ends.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(PCL6.eA4Paper, begins.get(i).num(PCL6.attr_MediaSize));
			assertEquals(2, ends.get(i).num(PCL6.attr_PageCopies));
		}
		// The session must open first and close last among the parsed operators.
		assertEquals(PCL6.op_BeginSession, all.get(0).code);
		assertEquals(PCL6.op_EndSession, all.get(all.size() - 1).code);
		// At least one ReadImage per page; an image may be sent in several blocks.
		assertTrue(ops(all, PCL6.op_ReadImage).size() >= 2);
	}

	@Test
	public void twoPhotosReachThePrinterOverRawTcp() throws Exception {
		// Mode 0 gives a raw TCP job.
		registerPrinter(app, printer, 0);

		assertEquals(PrintController.Error.no_error, printTwoPhotos());

		List<PrinterPort.Job> jobs = printer.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		assertEquals("raw", jobs.get(0).protocol);
		assertEquals("PCLXL", jobs.get(0).pdl);
		assertTwoA4PagesOfTwoCopies(jobs.get(0).dataBytes());
	}

	@Test
	public void twoPhotosReachThePrinterOverLpr() throws Exception {
		// Mode 1 gives an LPR job, whose control file must start with an H line and name the data
		// file in an l line.
		registerPrinter(app, printer, 1);

		assertEquals(PrintController.Error.no_error, printTwoPhotos());

		List<PrinterPort.Job> jobs = printer.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		PrinterPort.Job job = jobs.get(0);
		assertEquals("lpr", job.protocol);
		String control = job.controlText();
		String dataName = job.data.getName().substring(job.data.getName().indexOf("dfA"));
		assertTrue(control, control.contains("l" + dataName + "\n"));
		assertTrue(control.startsWith("H"));
		assertTwoA4PagesOfTwoCopies(job.dataBytes());
	}

	@Test
	public void withNoPrinterSelectedNothingIsSent() throws Exception {
		// No printer is registered, so the controller reports no_printer_selected and the port
		// gets nothing within 500 ms.
		assertEquals(PrintController.Error.no_printer_selected, printTwoPhotos());
		assertTrue(printer.awaitJobs(1, 500).isEmpty());
	}
}

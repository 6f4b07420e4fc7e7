/*
 * Exercises DHPrintService the way the Android print framework drives it, with TestPrintSpooler
 * acting as the spooler. Discovery sessions report printers into the spooler. Queued jobs read
 * their PDF from it and report state changes back to it. Each test starts a fresh service, spooler
 * and loopback printer; a printer is registered only in tests that need one, so the no-printer
 * case finds none. The printing tests queue a job, poll its spooler state with idleUntil, then
 * parse the PCL XL job the printer received.
 */
package com.selnenia.documenthub.print.printservice;

import static com.selnenia.documenthub.print.PrintTestSupport.idleUntil;
import static com.selnenia.documenthub.print.PrintTestSupport.makePdf;
import static com.selnenia.documenthub.print.PrintTestSupport.ops;
import static com.selnenia.documenthub.print.PrintTestSupport.readPclXl;
import static com.selnenia.documenthub.print.PrintTestSupport.registerPrinter;
import static com.selnenia.documenthub.print.PrintTestSupport.startPrinter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;

import com.selnenia.documenthub.DocuHubApp;
import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.PrintTestSupport.Op;
import com.selnenia.documenthub.print.utility.PCL6;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.device.PrinterPort;

/** Another app's print job through DHPrintService, driven as the print framework drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DHPrintServiceTest {
	/**
	 * A4 in thousandths of an inch, the unit MediaSize takes, under the id the discovery session
	 * uses.
	 */
	private static final PrintAttributes.MediaSize A4 =
			new PrintAttributes.MediaSize(DHPrinterDiscoverySession.MEDIA_ID_A4, "A4", 8268, 11693);

	private DocuHubApp app;
	private PrinterPort printer;
	private DHPrintService service;
	/**
	 * Recreated for each test, so job states and reported printers never carry over.
	 */
	private TestPrintSpooler spooler;

	@Before
	public void setUp() throws Exception {
		app = (DocuHubApp) RuntimeEnvironment.getApplication();
		printer = startPrinter();
		service = Robolectric.buildService(DHPrintService.class).create().get();
		spooler = new TestPrintSpooler();
	}

	@After
	public void tearDown() {
		printer.close();
	}

	/** The printers a discovery session reports once the framework starts discovery. */
	private List<PrinterInfo> discover() {
		// setObserver and startPrinterDiscovery are not public, so they are called by reflection
		// in the framework's order; the spooler, as observer, receives onPrintersAdded.
		DHPrinterDiscoverySession session = (DHPrinterDiscoverySession) service.onCreatePrinterDiscoverySession();
		ReflectionHelpers.callInstanceMethod(session, "setObserver",
				ClassParameter.from(android.printservice.IPrintServiceClient.class, spooler));
		ReflectionHelpers.callInstanceMethod(session, "startPrinterDiscovery",
				ClassParameter.from(List.class, new ArrayList<PrinterId>()));
		// Read right after the start call, so only printers reported during startPrinterDiscovery
		// are seen.
		return spooler.printers;
	}

	@Test
	public void discoveryOffersTheRegisteredPrinter() {
		registerPrinter(app, printer, 0);

		List<PrinterInfo> printers = discover();

		assertEquals(1, printers.size());
		PrinterInfo info = printers.get(0);
		assertEquals("Stand-in printer", info.getName());
		assertEquals(PrinterInfo.STATUS_IDLE, info.getStatus());
		PrinterCapabilitiesInfo caps = info.getCapabilities();
		List<String> media = new ArrayList<String>();
		for (PrintAttributes.MediaSize size : caps.getMediaSizes()) {
			media.add(size.getId());
		}
		assertEquals(4, media.size());
		assertTrue(media.contains("DDH_A4") && media.contains("DDH_A5") && media.contains("DDH_B5")
				&& media.contains("DDH_Letter"));
		// Both colour and monochrome must be offered.
		assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
	}

	@Test
	public void withNoPrinterRegisteredThePrinterIsUnavailable() {
		List<PrinterInfo> printers = discover();

		// With no printer registered, the session still reports one printer, unavailable and named
		// with the no-printer message.
		assertEquals(1, printers.size());
		assertEquals(PrinterInfo.STATUS_UNAVAILABLE, printers.get(0).getStatus());
		assertEquals(app.getString(R.string.err_printername_title_noselect), printers.get(0).getName());
	}

	private PrintJob queue(File pdf, PageRange range, int copies) {
		PrinterId printerId = service.generatePrinterId("com.selnenia.documenthub.printservice");
		// Every job here claims a 2-page document and asks for monochrome A4 with a single page
		// range.
		PrintJob job = spooler.queue(printerId, pdf, 2, new PageRange[] {range}, copies,
				PrintAttributes.COLOR_MODE_MONOCHROME, A4);
		// Hands the job over as the framework does once the spooler has queued it.
		service.onPrintJobQueued(job);
		return job;
	}

	@Test
	public void aQueuedPdfIsPrintedAndCompleted() throws Exception {
		registerPrinter(app, printer, 0);
		File pdf = makePdf(new File(app.getCacheDir(), "docs"), "two.pdf", 2);

		final PrintJob job = queue(pdf, new PageRange(0, 1), 2);

		// The wait also stops on FAILED, so a failure ends it early and the next assertion reports
		// it.
		assertTrue(idleUntil(() -> spooler.state(job) == PrintJobInfo.STATE_COMPLETED
				|| spooler.state(job) == PrintJobInfo.STATE_FAILED, 120000));
		assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.state(job));
		List<PrinterPort.Job> jobs = printer.awaitJobs(1, 5000);
		assertEquals(1, jobs.size());
		List<Op> all = readPclXl(jobs.get(0).dataBytes());
		// Collated (the default): both pages, twice, each once.
		List<Op> begins = ops(all, PCL6.op_BeginPage);
		// 2 pages times 2 copies gives 4 BeginPage operators, each with PageCopies 1 rather than a
		// copy count per page.
		assertEquals(4, begins.size());
		assertEquals(PCL6.eA4Paper, begins.get(0).num(PCL6.attr_MediaSize));
		for (Op end : ops(all, PCL6.op_EndPage)) {
			assertEquals(1, end.num(PCL6.attr_PageCopies));
		}
		for (Op colorSpace : ops(all, PCL6.op_SetColorSpace)) {
			// The monochrome request must come out as gray on every page.
			assertEquals(PCL6.eGray, colorSpace.num(PCL6.attr_ColorSpace));
		}
	}

	@Test
	public void aRangeRunningPastTheLastPagePrintsThePagesThereAre() throws Exception {
		registerPrinter(app, printer, 0);
		File pdf = makePdf(new File(app.getCacheDir(), "docs"), "two.pdf", 2);

		// PageRange is zero-based, so 1..4 means pages 2 to 5; the 2-page PDF only has page 2,
		// which gives one BeginPage.
		final PrintJob job = queue(pdf, new PageRange(1, 4), 1);

		assertTrue(idleUntil(() -> spooler.state(job) == PrintJobInfo.STATE_COMPLETED, 120000));
		assertEquals(1, ops(readPclXl(printer.awaitJobs(1, 5000).get(0).dataBytes()), PCL6.op_BeginPage).size());
	}

	@Test
	public void aJobCancelledWhileQueuedEndsCancelledAndIsNotSent() throws Exception {
		registerPrinter(app, printer, 0);
		File pdf = makePdf(new File(app.getCacheDir(), "docs"), "two.pdf", 2);

		final PrintJob first = queue(pdf, new PageRange(0, 0), 1);
		File other = makePdf(new File(app.getCacheDir(), "docs"), "other.pdf", 2);
		final PrintJob second = queue(other, new PageRange(0, 1), 1);
		// The second job is cancelled straight after it is queued.
		service.onRequestCancelPrintJob(second);

		assertTrue(idleUntil(() -> spooler.state(first) == PrintJobInfo.STATE_COMPLETED
				&& spooler.state(second) == PrintJobInfo.STATE_CANCELED, 120000));
		// Waiting 2 seconds for two jobs still finds only the first.
		assertEquals(1, printer.awaitJobs(2, 2000).size());
	}
}

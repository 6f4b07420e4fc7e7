/*
 * Drives the print preview screen end to end under Robolectric. Each test opens
 * PrintPreviewActivity with a document source and path and waits on the main looper for its pages.
 * It may then set a page range or print settings, press Print, and parse the PCL XL job the
 * loopback printer received. The printer is started and registered for raw printing before each
 * test and closed after it, so each test gets its own ports and job folder. The helpers are used
 * in this order: open or preview, optionally chooseRange, then print and readPclXl from
 * PrintTestSupport.
 */
package com.selnenia.documenthub.print;

import static com.selnenia.documenthub.print.PrintTestSupport.idleUntil;
import static com.selnenia.documenthub.print.PrintTestSupport.makeJpeg;
import static com.selnenia.documenthub.print.PrintTestSupport.makePdf;
import static com.selnenia.documenthub.print.PrintTestSupport.ops;
import static com.selnenia.documenthub.print.PrintTestSupport.print;
import static com.selnenia.documenthub.print.PrintTestSupport.readPclXl;
import static com.selnenia.documenthub.print.PrintTestSupport.registerPrinter;
import static com.selnenia.documenthub.print.PrintTestSupport.startPrinter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.device.PrinterPort;

/** The print screens as Android starts them: preview, page range, printing, print settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPreviewActivityTest {
	/**
	 * The Robolectric application, used as context for intents, strings, preferences and printer
	 * registration.
	 */
	private DocuHubApp app;
	/**
	 * Started in setUp and closed in tearDown; print() collects exactly one job from it.
	 */
	private PrinterPort printer;
	/**
	 * Cache folder for test documents; makePdf and makeJpeg create it on demand, so it may not
	 * exist until a document is made.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		app = (DocuHubApp) RuntimeEnvironment.getApplication();
		printer = startPrinter();
		// Protocol 0 picks the raw port; registerPrinter also saves PCL6 as the language, which is
		// the format readPclXl parses.
		registerPrinter(app, printer, 0);
		dir = new File(app.getCacheDir(), "docs");
	}

	@After
	public void tearDown() {
		// Closing releases the ports and job folder before the next test starts a fresh printer.
		printer.close();
	}

	/** Opens the preview as the document list does. */
	private PrintPreviewActivity open(int source, File file) {
		// The preview reads these two extras to learn the kind of document and where it is; this
		// class passes 0 with PDFs, 2 with a JPEG and 5 with a folder of JPEG pages.
		Intent intent = new Intent(app, PrintPreviewActivity.class)
				.putExtra("DOCUMENT_SOURCE", source).putExtra("DOCUMENT_PATH", file.getPath());
		return Robolectric.buildActivity(PrintPreviewActivity.class, intent).setup().get();
	}

	/** Opens the preview as the document list does and waits for its pages. */
	private PrintPreviewActivity preview(int source, File file, final int pages) throws Exception {
		final PrintPreviewActivity activity = open(source, file);
		// Ready means the pager holds exactly the expected page count and the Print button is
		// enabled; the 60-second limit covers background rendering.
		assertTrue(idleUntil(() -> {
			ViewPager pager = (ViewPager) activity.findViewById(R.id.frg_preview_pager_preview);
			return pager.getAdapter().getCount() == pages
					&& activity.findViewById(R.id.act_preview_btn_print).isEnabled();
		}, 60000));
		return activity;
	}

	/** Enters a page range in the range dialog and presses OK. */
	private void chooseRange(Activity activity, String start, String end) {
		ListView rows = (ListView) activity.findViewById(R.id.act_preview_lst_printrange);
		// Row 0 of the range list is the page-range row; clicking it shows the range dialog, which
		// is then the latest AlertDialog.
		shadowOf(rows).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(R.id.dlg_printrange_rdb_spcify)).setChecked(true);
		((EditText) dialog.findViewById(R.id.dlg_printrange_edt_start)).setText(start);
		((EditText) dialog.findViewById(R.id.dlg_printrange_edt_end)).setText(end);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the OK handler posted, so the stored preference and
		// the list row are current before the caller checks them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aTwoPagePdfPrintsTheChosenPage() throws Exception {
		PrintPreviewActivity activity = preview(0, makePdf(dir, "two.pdf", 2), 2);
		chooseRange(activity, "2", "2");

		// Only page 2 was chosen, so the job must hold a single BeginPage.
		List<Op> all = readPclXl(print(activity, printer).dataBytes());

		assertEquals(1, ops(all, PCL6.op_BeginPage).size());
		// Page 2 is white paper with two black bars.
		int white = 0, dark = 0;
		// With 3 samples per pixel each byte is one colour channel; makePdf gives page 2 two 40 by
		// 300 point bars on an A4 page, so dark samples are present but only a small share of the
		// white ones.
		for (byte sample : PrintTestSupport.firstImage(all, 3)) {
			if ((sample & 0xFF) > 200) {
				white++;
			} else if ((sample & 0xFF) < 60) {
				dark++;
			}
		}
		assertTrue(white > dark * 5 && dark > 0);
	}

	@Test
	public void printPressedWhileThePdfIsStillRenderedWaitsForItsPages() throws Exception {
		// Uses open rather than preview, so Print is pressed while the six pages are still being
		// rendered.
		PrintPreviewActivity activity = open(0, makePdf(dir, "six.pdf", 6));
		PreviewImageFragment image = (PreviewImageFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(PrintPreviewActivity.TAG_FRAGMENT_PREVIEW_IMAGE);
		// Confirms the press really happens mid-rendering; the job must still contain all six
		// pages.
		assertTrue(image.isDownloadingFile());

		assertEquals(6, ops(readPclXl(print(activity, printer).dataBytes()), PCL6.op_BeginPage).size());
	}

	@Test
	public void anUnreadablePdfIsReportedAndNotPreviewed() throws Exception {
		dir.mkdirs();
		File broken = new File(dir, "broken.pdf");
		// The file begins with a PDF header line but nothing valid follows it.
		java.nio.file.Files.write(broken.toPath(), "%PDF-1.4 not really".getBytes());
		PrintPreviewActivity activity = open(0, broken);
		// Waits for the error dialog instead of pages, since pages never arrive.
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null, 30000));

		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.err_preview_msg_pdf), shadowOf(alert).getMessage().toString());
		// The failed document leaves the pager empty.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.frg_preview_pager_preview)).getAdapter().getCount());
	}

	@Test
	public void aJpegPrintsOnePage() throws Exception {
		PrintPreviewActivity activity = preview(2, makeJpeg(dir, "photo.jpg", 600, 400, Color.GREEN), 1);

		assertEquals(1, ops(readPclXl(print(activity, printer).dataBytes()), PCL6.op_BeginPage).size());
	}

	@Test
	public void anEmptyStartIsTakenAsPageOne() throws Exception {
		PrintPreviewActivity activity = preview(0, makePdf(dir, "two.pdf", 2), 2);

		// The start field is left empty and only the end is given.
		chooseRange(activity, "", "2");

		// The empty start is stored as "1", and the first row's sub text then reads "1 to 2".
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("doc_print_range_start", null));
		ListView rows = (ListView) activity.findViewById(R.id.act_preview_lst_printrange);
		assertEquals("1 to 2", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("sub"));
	}

	@Test
	public void copiesAndPaperChosenInPrintSettingsReachTheNextJob() throws Exception {
		// The settings are kept as default shared preferences, so values set here carry over to
		// the preview opened after this activity finishes.
		PrintSettingsActivity settings = Robolectric.buildActivity(PrintSettingsActivity.class).setup().get();
		EditTextPreference copies = (EditTextPreference) settings.findPreference("doc_print_page_copies");
		copies.setText("2");
		ListPreference paper = (ListPreference) settings.findPreference("doc_print_media_type");
		Preference.OnPreferenceChangeListener check = paper.getOnPreferenceChangeListener();
		// setValue does not call the change listener, so the listener is run by hand as a user
		// choice would run it; it must accept A5, or be absent.
		assertTrue(check == null || check.onPreferenceChange(paper, "_A5"));
		paper.setValue("_A5");
		settings.finish();

		PrintPreviewActivity activity = preview(2, makeJpeg(dir, "photo.jpg", 600, 400, Color.GREEN), 1);
		List<Op> all = readPclXl(print(activity, printer).dataBytes());

		// Copies may arrive as a PageCopies count or as repeated pages; summing over every EndPage
		// accepts either, for example one page with 2 or two pages with 1.
		long sheets = 0;
		for (Op end : ops(all, PCL6.op_EndPage)) {
			sheets += end.num(PCL6.attr_PageCopies);
		}
		assertEquals(2, sheets);
		for (Op begin : ops(all, PCL6.op_BeginPage)) {
			// Every page must ask for A5, the paper chosen above.
			assertEquals(PCL6.eA5Paper, begin.num(PCL6.attr_MediaSize));
		}
	}

	@Test
	public void aWebPageOfTwelvePagesIsPreviewedAndPrintedInPageOrder() throws Exception {
		// The browser's capture folder 1.jpg..12.jpg is previewed, then printed, as pages 1 to 12 in order.
		File pages = new File(dir, "web");
		// Files are written in shuffled order, so a preview that followed creation or directory
		// order would fail.
		for (int n : new int[] { 7, 12, 3, 10, 1, 5, 11, 2, 9, 4, 8, 6 }) {
			makeJpeg(pages, n + ".jpg", 10 * n, 40, Color.BLUE); // page n is 10n pixels wide
		}
		PrintPreviewActivity activity = preview(5, pages, 12);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.frg_preview_pager_preview);
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < 12; i++) {
			// instantiateItem with a throwaway container builds each page view without scrolling
			// the pager; width / 10 recovers n, so a 70-pixel-wide image is page 7.
			ImageView page = (ImageView) pager.getAdapter().instantiateItem(new FrameLayout(activity), i);
			order.add(((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() / 10);
		}
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", order.toString());

		List<Long> printed = new ArrayList<Long>();
		for (Op image : ops(readPclXl(print(activity, printer).dataBytes()), PCL6.op_BeginImage)) {
			// SourceWidth / 10 maps each printed image back to its page number, assuming it is
			// sent at its file width; the printed order must match the preview order.
			printed.add(image.num(PCL6.attr_SourceWidth) / 10);
		}
		assertEquals(order.toString(), printed.toString());
	}
}

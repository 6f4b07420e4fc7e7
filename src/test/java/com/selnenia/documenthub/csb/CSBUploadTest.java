package com.selnenia.documenthub.csb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.scan.InScanningActivity;
import com.selnenia.documenthub.scan.ScanPreviewActivity;
import com.selnenia.documenthub.scan.ScanRun;
import com.selnenia.documenthub.scan.ScanService;
import com.selnenia.documenthub.scan.SelectCSBContainerActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CSBUploadTest extends CloudTest {

	/** Taps Save on the preview and waits for its toast, the count-th one. */
	private static void save(ScanPreviewActivity preview, int count) throws InterruptedException {
		preview.findViewById(R.id.act_scanpreview_btn_save).performClick();
		// The toast count keeps adding up over the test, so the second save waits for 2, not 1.
		waitFor(() -> ShadowToast.shownToastCount() == count);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(preview.getString(R.string.act_inscan_msg_uploaded)));
	}

	@Test
	public void scannedPagesGoToTheChosenFolderWithoutAndWithOcr() throws Throwable {
		File scansFolder = new File(server.folder(USER, "docs"), "Scans");
		scansFolder.mkdir();
		loggedIn();

		SelectCSBContainerActivity root = Robolectric.buildActivity(SelectCSBContainerActivity.class,
				new Intent(context, SelectCSBContainerActivity.class).putExtra("POSITION", "CSB_ROOT_CONTAINER")
				.putExtra("SERVICE_ID", "docs").putExtra("SERVICE_NAME", "Documents")).setup().get();
		ListView folders = (ListView) root.findViewById(R.id.listCSBContainers);
		waitForRows(folders, 1);
		click(folders, 0);
		final SelectCSBContainerActivity scans = next(root, SelectCSBContainerActivity.class);
		// Select is pressed only after the folder's progress view has disappeared.
		waitFor(() -> scans.findViewById(R.id.csbContainerProgress).getVisibility() == View.GONE);
		scans.findViewById(R.id.csbContainerSelect).performClick();
		assertTrue(scans.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals("docs", prefs.getString(CSBScan.PREF_SCAN_CSB_SERVICE, null));
		// Later saves upload into this stored service and folder.
		assertEquals("Scans", prefs.getString(CSBScan.PREF_SCAN_CSB_CONTAINER, null));

		// The folder screen opened for result is done with, so ScanRun finds the scan's own screens.
		assertEquals(SelectCSBContainerActivity.class.getName(),
				shadowOf(root).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Two pages scanned from the stand-in scanner, saved from the scan preview as the user does.
		prefs.edit().putString(ScanService.PREF_KEY_SCANFILENAME, "page").commit();
		// Closed in the finally block whatever the outcome.
		ScanRun run = new ScanRun();
		try {
			run.selectScanner();
			run.tapStart();
			run.runService();
			Intent scanned = run.preview();
			ArrayList<Uri> pages = scanned.getParcelableArrayListExtra(InScanningActivity.KEY_SCANNEDFILES);
			ScanPreviewActivity preview = Robolectric.buildActivity(ScanPreviewActivity.class, scanned).setup().get();
			save(preview, 1);
			for (int i = 0; i < 2; i++) {
				// Each page is stored as the file-name prefix plus its index, page-0.jpg and
				// page-1.jpg, byte for byte equal to the scanned files.
				assertArrayEquals(Files.readAllBytes(new File(pages.get(i).getPath()).toPath()),
						Files.readAllBytes(new File(scansFolder, "page-" + i + ".jpg").toPath()));
			}
			assertEquals(2, server.uploads.size());
			// There is one upload per page, and without OCR the request body carries no ocr
			// object.
			assertFalse(server.uploads.get(0).has("ocr"));

			// With OCR on (a type the service's OCR offers) the pages go up as one PDF.
			shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
			prefs.edit().putString(CSBScan.PREF_SCAN_OCR_FILETYPE, "application/pdf;searchable").commit();
			save(preview, 2);
			// With OCR the two pages go up as a single third upload, whose ocr object names the
			// chosen output type.
			assertEquals(3, server.uploads.size());
			assertEquals("application/pdf;searchable",
					server.uploads.get(2).getJSONObject("ocr").getString("outputMediaType"));
			// The combined PDF takes its name from the same prefix, page.pdf, and holds both
			// pages.
			try (PDDocument pdf = Loader.loadPDF(new File(scansFolder, "page.pdf"))) {
				assertEquals(2, pdf.getNumberOfPages());
			}
		} finally {
			run.close();
		}
	}

	@Test
	public void anEmptyScanFolderWithOcrOnUploadsNothing() throws Throwable {
		// A scan upload whose folder holds no pages, with OCR on: it ends normally and sends nothing.
		loggedIn();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CSBScan.PREF_SCAN_CSB_SERVICE, "docs")
				.putString(CSBScan.PREF_SCAN_OCR_FILETYPE, "application/pdf;searchable").commit();
		File empty = new File(context.getCacheDir(), "scan-empty");
		empty.mkdirs();
		// An empty folder still counts as a successful upload.
		assertTrue(new CSBUpload(context).uploadScannedDocuments(empty.getPath()));
		assertEquals(0, server.uploads.size());
	}
}

package com.selnenia.documenthub.csb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.scan.SelectCSBContainerActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CSBUploadTest extends CloudTest {

	private static File page(File dir, String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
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
		waitFor(() -> scans.findViewById(R.id.csbContainerProgress).getVisibility() == View.GONE);
		scans.findViewById(R.id.csbContainerSelect).performClick();
		assertTrue(scans.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals("docs", prefs.getString(CSBScan.PREF_SCAN_CSB_SERVICE, null));
		assertEquals("Scans", prefs.getString(CSBScan.PREF_SCAN_CSB_CONTAINER, null));

		// Two scanned pages, saved as the scan preview saves them.
		File dir = new File(Environment.getExternalStorageDirectory(), "scanned");
		dir.mkdirs();
		ArrayList<Uri> pages = new ArrayList<Uri>();
		pages.add(Uri.parse(page(dir, "page-1.jpg", Color.RED).getPath()));
		pages.add(Uri.parse(page(dir, "page-2.jpg", Color.BLUE).getPath()));
		CSBUpload upload = new CSBUpload(context);
		upload.isFromCamera = false;
		assertTrue(upload.uploadScannedDocument(pages));
		assertArrayEquals(Files.readAllBytes(new File(dir, "page-1.jpg").toPath()),
				Files.readAllBytes(new File(scansFolder, "page-1.jpg").toPath()));
		assertTrue(new File(scansFolder, "page-2.jpg").exists());
		assertFalse(server.uploads.get(0).has("ocr"));

		// With OCR on (a type the service's OCR offers) the pages go up as one PDF.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		prefs.edit().putString(CSBScan.PREF_SCAN_OCR_FILETYPE, "application/pdf;searchable").commit();
		upload = new CSBUpload(context);
		assertTrue(upload.uploadScannedDocument(pages));
		assertEquals(3, server.uploads.size());
		assertEquals("application/pdf;searchable",
				server.uploads.get(2).getJSONObject("ocr").getString("outputMediaType"));
		try (PDDocument pdf = Loader.loadPDF(new File(scansFolder, "page.pdf"))) {
			assertEquals(2, pdf.getNumberOfPages());
		}
	}
}

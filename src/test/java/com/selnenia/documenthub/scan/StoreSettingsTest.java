/*
 * Tests the store settings screen opened from the scan preview's menu. After signing in to the
 * cloud, the OCR list preference fills with the cloud's file types. Choosing a searchable PDF type
 * enables the OCR language preference, choosing "off" disables it, and each choice is written to
 * the default shared preferences. CloudTest supplies context, USER and PASSWORD.
 */
package com.selnenia.documenthub.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CloudTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;


@RunWith(RobolectricTestRunner.class)
public class StoreSettingsTest extends CloudTest {

	/** The preview of one scanned page, opened as the scanning screen opens it. */
	private ScanPreviewActivity preview() throws Exception {
		// Builds one 60 by 80 page as a quality-90 JPEG in ScannedFiles/tmp_1 under the external
		// cache dir.
		File dir = new File(context.getExternalCacheDir(), "ScannedFiles/tmp_1");
		dir.mkdirs();
		File page = new File(dir, "Scan_1.jpg");
		try (FileOutputStream out = new FileOutputStream(page)) {
			Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ArrayList<Uri> pages = new ArrayList<Uri>();
		pages.add(Uri.fromFile(page));
		// The intent carries both the page URI list and the stored path, which are the extras the
		// preview is opened with.
		Intent intent = new Intent(context, ScanPreviewActivity.class)
				.putParcelableArrayListExtra(InScanningActivity.KEY_SCANNEDFILES, pages)
				.putExtra(InScanningActivity.KEY_STORED_PATH, dir.getPath());
		return Robolectric.buildActivity(ScanPreviewActivity.class, intent).setup().get();
	}

	@Test
	public void ocrOnAndOffWithTheCloudsTypes() throws Throwable {
		// The credentials are checked before they are saved, so the settings screen starts out
		// signed in.
		CSBAccess.checkAuthentication(USER, PASSWORD);
		CSBAccess.saveAuthData(context, USER, PASSWORD);

		ScanPreviewActivity preview = preview();
		shadowOf(preview).clickMenuItem(R.id.act_scanpreview_menu_setting);
		// Settings is started for a result, and that intent is reused to build
		// StoreSettingActivity.
		Intent intent = shadowOf(preview).getNextStartedActivityForResult().intent;
		StoreSettingActivity store = Robolectric.buildActivity(StoreSettingActivity.class, intent).setup().get();
		PreferenceFragment settings = (PreferenceFragment) store.getFragmentManager().findFragmentById(R.id.fragment);
		ListPreference ocr = (ListPreference) settings.findPreference("ScanOCRFileType");
		// The OCR types arrive asynchronously. The wait ends at two entry values, and index 1 must
		// be the searchable PDF with its label.
		ScanRun.waitFor("the cloud's OCR types", () -> ocr.getEntryValues() != null && ocr.getEntryValues().length == 2);
		assertEquals("application/pdf;searchable", ocr.getEntryValues()[1]);
		assertEquals("Searchable PDF", ocr.getEntries()[1]);

		// The accepts helper from ScanSettingsTest is asserted before each setValue call.
		assertTrue(ScanSettingsTest.accepts(ocr, "application/pdf;searchable"));
		ocr.setValue("application/pdf;searchable");
		assertTrue(settings.findPreference("ScanOCRLanguage").isEnabled());
		assertEquals("application/pdf;searchable", PreferenceManager.getDefaultSharedPreferences(context).getString("ScanOCRFileType", null));

		assertTrue(ScanSettingsTest.accepts(ocr, "off"));
		ocr.setValue("off");
		assertFalse(settings.findPreference("ScanOCRLanguage").isEnabled());
		assertEquals("off", PreferenceManager.getDefaultSharedPreferences(context).getString("ScanOCRFileType", null));
	}
}

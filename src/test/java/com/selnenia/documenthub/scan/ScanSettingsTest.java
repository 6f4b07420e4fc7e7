package com.selnenia.documenthub.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.selnenia.documenthub.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanSettingsTest {
	private ScanRun run;

	@Before
	public void setUp() throws Exception {
		run = new ScanRun();
	}

	@After
	public void tearDown() {
		run.close();
	}

	/** Opens the scan settings from the start screen's menu; returns its preference fragment. */
	private PreferenceFragment openScanSettings() {
		StartScanActivity start = Robolectric.buildActivity(StartScanActivity.class).setup().get();
		shadowOf(start).clickMenuItem(R.id.scan_setting);
		Intent intent = shadowOf(start).getNextStartedActivity();
		ScanSettingActivity settings = Robolectric.buildActivity(ScanSettingActivity.class, intent).setup().get();
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment);
	}

	/** Picks a value in a list preference as its dialog does. */
	private static void choose(PreferenceFragment fragment, String key, String value) {
		ListPreference list = (ListPreference) fragment.findPreference(key);
		assertTrue(list.findIndexOfValue(value) >= 0);
		if (list.callChangeListener(value)) {
			list.setValue(value);
		}
	}

	@Test
	public void chosenSettingsReachTheScanner() throws Exception {
		run.selectScanner();
		PreferenceFragment settings = openScanSettings();
		choose(settings, "ScanColorSpaceType", "Grayscale");
		choose(settings, "ScanResolution", "300x300/dpi");
		choose(settings, "ScanSize", "a4");
		choose(settings, "ScanFormatType", "application/pdf");

		run.tapStart();
		run.runService();
		JSONObject sent = new JSONObject(run.scanner.scans.poll(30, TimeUnit.SECONDS)).getJSONObject("Parameters");
		assertEquals("Grayscale", sent.getString("ColorMode"));
		assertEquals("300x300/dpi", sent.getString("Resolution"));
		assertEquals("ISO-A4SEF", sent.getString("Size"));
		assertEquals("PDF", sent.getString("FileFormat"));
		ArrayList<Uri> files = run.preview().getParcelableArrayListExtra(InScanningActivity.KEY_SCANNEDFILES);
		assertEquals(1, files.size());
		assertTrue(files.get(0).getPath().endsWith(".pdf"));
	}

	@Test
	public void fileNameDropsForbiddenCharactersAndRefusesBlank() {
		EditTextPreference name = (EditTextPreference) openScanSettings().findPreference("ScanFileName");
		name.getEditText().setText("Scan/1:x?\"<>|*\\");
		assertEquals("Scan1x", name.getEditText().getText().toString());
		assertFalse(name.callChangeListener("   "));
		assertTrue(name.callChangeListener("Invoice"));
	}
}

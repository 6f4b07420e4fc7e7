/*
 * Checks the scan settings screen. openScanSettings reaches ScanSettingActivity through the start
 * screen's menu. choose sets a list value only when the preference's change listener accepts it.
 * The first test then scans through ScanRun and reads the JSON Parameters the scanner received.
 * The second drives the file name field's filtering and check. A ScanRun is made per test and
 * closed afterwards.
 */
package com.selnenia.documenthub.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.selnenia.documenthub.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScanSettingsTest {
	/**
	 * Its constructor starts the scanner on a loopback address of its own.
	 */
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
		// startActivity is recorded as a start for result (code -1) too.
		Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
		ScanSettingActivity settings = Robolectric.buildActivity(ScanSettingActivity.class, intent).setup().get();
		// The settings activity holds its PreferenceFragment in the R.id.fragment container.
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment);
	}

	/** Picks a value in a list preference as its dialog does. */
	private static void choose(PreferenceFragment fragment, String key, String value) {
		ListPreference list = (ListPreference) fragment.findPreference(key);
		// A value missing from the list fails the test instead of being skipped quietly.
		assertTrue(list.findIndexOfValue(value) >= 0);
		if (accepts(list, value)) {
			list.setValue(value);
		}
	}

	/** Whether the preference's own change listener lets the value in, as its dialog asks. */
	static boolean accepts(Preference preference, Object value) {
		Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
		// With no listener every value is accepted, as Android's own preference does.
		return listener == null || listener.onPreferenceChange(preference, value);
	}

	@Test
	public void chosenSettingsReachTheScanner() throws Exception {
		// The scanner is selected before Start so the start screen targets it.
		run.selectScanner();
		PreferenceFragment settings = openScanSettings();
		choose(settings, "ScanColorSpaceType", "Grayscale");
		choose(settings, "ScanResolution", "300x300/dpi");
		choose(settings, "ScanSize", "a4");
		choose(settings, "ScanFormatType", "application/pdf");

		run.tapStart();
		run.runService();
		ScanRun.waitFor("the scan request", () -> !run.scanner.scans.isEmpty());
		// scans queues request bodies; poll takes the first one.
		JSONObject sent = new JSONObject(run.scanner.scans.poll()).getJSONObject("Parameters");
		assertEquals("Grayscale", sent.getString("ColorMode"));
		assertEquals("300x300/dpi", sent.getString("Resolution"));
		// Stored values are translated for the scanner, "a4" to ISO-A4SEF and "application/pdf" to
		// PDF, while color and resolution pass unchanged.
		assertEquals("ISO-A4SEF", sent.getString("Size"));
		assertEquals("PDF", sent.getString("FileFormat"));
		// The preview intent lists the scanned files, here one PDF.
		ArrayList<Uri> files = run.preview().getParcelableArrayListExtra(InScanningActivity.KEY_SCANNEDFILES);
		assertEquals(1, files.size());
		assertTrue(files.get(0).getPath().endsWith(".pdf"));
	}

	@Test
	public void fileNameDropsForbiddenCharactersAndRefusesBlank() {
		EditTextPreference name = (EditTextPreference) openScanSettings().findPreference("ScanFileName");
		// The field filters text as it is set, removing / : ? " < > | * and \ to leave Scan1x.
		name.getEditText().setText("Scan/1:x?\"<>|*\\");
		assertEquals("Scan1x", name.getEditText().getText().toString());
		// A name of only spaces is refused by the preference's listener.
		assertFalse(accepts(name, "   "));
		assertTrue(accepts(name, "Invoice"));
	}
}

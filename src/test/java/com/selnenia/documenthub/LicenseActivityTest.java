/*
 * Robolectric test of LicenseActivity: the licence text is shown, Agree returns RESULT_OK,
 * finishes the screen and stores the agreed version under LICENSE_VERSION so isNewVersion turns
 * false, and Disagree on a second instance returns RESULT_CANCELED.
 */
package com.selnenia.documenthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

	/**
	 * findViewsWithText matches text case-insensitively and by containment, so the equals check
	 * narrows to the exact label; a missing button fails the test at once.
	 */
	private static Button button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
				return (Button) view;
			}
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void agreeStoresVersionAndDisagreeCancels() {
		LicenseActivity activity = Robolectric.setupActivity(LicenseActivity.class);
		TextView text = (TextView) activity.findViewById(R.id.license_text);
		assertTrue(text.getText().toString().startsWith("LICENSE PLACEHOLDER\n"));
		// With no version stored yet, the licence counts as new.
		assertTrue(LicenseActivity.isNewVersion(activity));

		button(activity, "Agree").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertEquals("1.0.0", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(LicenseActivity.LICENSE_VERSION, null));
		assertFalse(LicenseActivity.isNewVersion(activity));

		// The second instance runs after agreement, so Disagree is checked with a version already
		// stored.
		LicenseActivity second = Robolectric.setupActivity(LicenseActivity.class);
		button(second, "Disagree").performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
	}
}

/*
 * Tests scan favorites against a cloud server. The current scan preferences are saved under a name
 * into the user's profile.xml on the server. The favorites list then shows that entry, tapping it
 * copies its settings back into the default preferences, and a confirmed long press deletes it
 * from the profile. setUp starts and installs the server and signs in, and tearDown closes the
 * server. The tests read and write the application's default shared preferences.
 */
package com.selnenia.documenthub.scan.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.scan.StartScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ScanFavoritesTest {
	/**
	 * Used both to sign in and to find this user's folder under the server root.
	 */
	private static final String USER = "user@example.com";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private CloudServer cloud;

	@Before
	public void setUp() throws Throwable {
		cloud = CloudServer.start(new Properties());
		cloud.install();
		CSBAccess.checkAuthentication(USER, "secret");
		CSBAccess.saveAuthData(app, USER, "secret");
	}

	@After
	public void tearDown() {
		cloud.close();
	}

	/**
	 * Polls for up to 20 s, idling the main looper and sleeping 10 ms between checks.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Returns an empty string while the profile file is absent, so contains checks are false
	 * before the first save.
	 */
	private String storedProfile() throws Exception {
		File f = new File(cloud.root, USER + "/profile.xml");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/**
	 * Collects the views whose text matches the label and returns the first one that is a Button.
	 * The AssertionError lists every match, which helps when only non-button views carry the text.
	 */
	private static View button(android.app.Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button) {
				return view;
			}
		}
		throw new AssertionError("no button " + label + " in " + found);
	}

	@Test
	public void addListApplyAndDeleteAFavorite() throws Exception {
		// commit writes synchronously, so the edit screen reads these values when it saves the
		// favorite.
		prefs.edit().putString("ScanColorSpaceType", "Grayscale").putString("ScanResolution", "300x300/dpi").commit();

		StartScanActivity start = Robolectric.buildActivity(StartScanActivity.class).setup().get();
		shadowOf(start).clickMenuItem(R.id.scan_favorites);
		ActivityController<ScanFavoritesActivity> favorites = Robolectric.buildActivity(ScanFavoritesActivity.class,
				shadowOf(start).getNextStartedActivityForResult().intent).setup();
		View empty = favorites.get().findViewById(R.id.add_favorites);
		// The add_favorites view showing means the list is still empty.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);

		// Add: the current settings under a name.
		shadowOf(favorites.get()).clickMenuItem(R.id.action_add);
		Intent add = shadowOf(favorites.get()).getNextStartedActivityForResult().intent;
		EditFavoriteActivity edit = Robolectric.buildActivity(EditFavoriteActivity.class, add).setup().get();
		((EditText) edit.findViewById(R.id.EditTextTitle)).setText("Gray300");
		button(edit, edit.getString(R.string.act_scanpreview_title_save)).performClick();
		waitFor(edit::isFinishing);
		assertTrue(storedProfile().contains("Gray300"));

		// Listed when the list screen comes back.
		favorites.pause().resume();
		ListView list = (ListView) favorites.get().findViewById(R.id.favorites_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Gray300", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));

		// Apply: the scan settings become the favorite's.
		prefs.edit().putString("ScanResolution", "600x600/dpi").putString("ScanColorSpaceType", "FullColor").commit();
		shadowOf(list).performItemClick(0);
		assertEquals("300x300/dpi", prefs.getString("ScanResolution", null));
		assertEquals("Grayscale", prefs.getString("ScanColorSpaceType", null));
		// Applying a favorite also finishes the list screen.
		assertTrue(favorites.get().isFinishing());

		// Delete: long press, confirm.
		ActivityController<ScanFavoritesActivity> again = Robolectric.buildActivity(ScanFavoritesActivity.class,
				new Intent(app, ScanFavoritesActivity.class)).setup();
		ListView list2 = (ListView) again.get().findViewById(R.id.favorites_list);
		waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 1);
		// The long-click listener is called directly with a null view for row 0.
		list2.getOnItemLongClickListener().onItemLongClick(list2, null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View empty2 = again.get().findViewById(R.id.add_favorites);
		waitFor(() -> empty2.getVisibility() == View.VISIBLE);
		// After the confirmed delete, the favorite's name must be gone from the stored profile.
		assertFalse(storedProfile().contains("Gray300"));
	}

	@Test
	public void backOnTheDeleteDialogLeavesTheFavoriteTappable() throws Exception {
		// The user long-presses a favorite, backs out of the delete dialog, then taps it: it is applied.
		prefs.edit().putString("ScanResolution", "300x300/dpi").commit();
		// The favorite is saved without typing a title; it captures the 300 dpi resolution set
		// just before.
		EditFavoriteActivity edit = Robolectric.buildActivity(EditFavoriteActivity.class,
				new Intent(app, EditFavoriteActivity.class)).setup().get();
		button(edit, edit.getString(R.string.act_scanpreview_title_save)).performClick();
		waitFor(edit::isFinishing);
		prefs.edit().putString("ScanResolution", "600x600/dpi").commit();

		ScanFavoritesActivity favorites = Robolectric.buildActivity(ScanFavoritesActivity.class,
				new Intent(app, ScanFavoritesActivity.class)).setup().get();
		ListView list = (ListView) favorites.findViewById(R.id.favorites_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Back dismisses the delete dialog. Idling the looper lets the dismissal run before the
		// row is tapped.
		ShadowAlertDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(0);
		assertEquals("300x300/dpi", prefs.getString("ScanResolution", null));
		assertTrue(favorites.isFinishing());
	}
}

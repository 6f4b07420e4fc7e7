/*
 * Robolectric tests of MainActivity from launch: the first start's licence and login steps with
 * sign-in against CloudServer, the four home tiles, the print tile's document picker fed by
 * PickedFiles, and the menu's about, FAQ, settings and logout items. launch and home give these
 * tests, and CameraActivityTest, a main screen reached the way the launcher reaches it, with
 * licence and login state written into the stores the app reads. Started screens are read back
 * from the shadow's queues, so each check also removes the intent it inspects.
 */
package com.selnenia.documenthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBLoginActivity;
import com.selnenia.documenthub.devices.SelectPrinterActivity;
import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.print.PrintTestSupport;
import com.selnenia.documenthub.scan.StartScanActivity;
import com.selnenia.documenthub.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/** The system picker's side: serves files from a folder by name, as a documents provider would. */
	public static class PickedFiles extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself; a test sets the folder
		 * before registering the provider.
		 */
		static File dir;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Answers with one row of the two openable columns, name and size; a missing file
			// gives size 0.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
			File file = new File(dir, uri.getLastPathSegment());
			cursor.addRow(new Object[] { file.getName(), file.length() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Always opened read-only whatever mode is asked for; a missing file throws
			// FileNotFoundException.
			return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** MainActivity as the launcher starts it. */
	private static ActivityController<MainActivity> launch() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// This assert ties the tests to the manifest's launcher entry being MainActivity.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/** The licence agreed before, as LicenseActivity stores it; logged in through CSBAccess's own store. */
	static MainActivity home(boolean loggedIn) {
		// commit writes synchronously, so the agreed version is in place before the activity is
		// created.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(LicenseActivity.LICENSE_VERSION, "1.0.0").commit();
		if (loggedIn) {
			CSBAccess.saveAuthData(app(), "user@example.com", "secret");
		}
		MainActivity main = launch().get();
		// Without a saved login, main starts CSBLoginActivity at once; reading it here removes it
		// from the queue so a later next() sees only the tile's intent.
		if (!loggedIn) {
			assertEquals(CSBLoginActivity.class.getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		return main;
	}

	/**
	 * Class name of the next started activity, or null when none is queued.
	 */
	private static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void firstStartShowsLicenceThenLoginAndBackThereCloses() throws Exception {
		MainActivity main = launch().get();
		ShadowActivity shadow = shadowOf(main);
		// With no agreed licence stored, the licence screen is asked for first.
		ShadowActivity.IntentForResult licence = shadow.getNextStartedActivityForResult();
		assertEquals(LicenseActivity.class.getName(), licence.intent.getComponent().getClassName());

		LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, licence.intent).setup().get();
		// Agree is handled by calling the handler directly, then its result is fed back to main as
		// Android would deliver it.
		screen.onClickAgreeButton(null);
		shadow.receiveResult(licence.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
		assertEquals(CSBLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		CSBLoginActivity loginScreen = Robolectric.buildActivity(CSBLoginActivity.class, login.intent).setup().get();
		// Backing out of the login returns its result code to main, which then finishes.
		loginScreen.onBackPressed();
		shadow.receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), null);
		assertTrue(main.isFinishing());

		// Next start: the licence is agreed, so the login comes first; signed in, the home shows.
		CloudServer cloud = CloudServer.start(new Properties());
		try {
			cloud.install();
			// This second launch relies on the licence agreement stored earlier in the same test,
			// so the login is the first screen.
			main = launch().get();
			shadow = shadowOf(main);
			login = shadow.getNextStartedActivityForResult();
			loginScreen = Robolectric.buildActivity(CSBLoginActivity.class, login.intent).setup().get();
			((EditText) loginScreen.findViewById(R.id.act_login_edt_email)).setText("user@example.com");
			((EditText) loginScreen.findViewById(R.id.act_login_edt_password)).setText("secret");
			loginScreen.findViewById(R.id.act_login_btn_signin).performClick();
			// Sign-in talks to CloudServer, so the test waits, with a 10000 ms limit, for the
			// login screen to finish.
			PrintTestSupport.idleUntil(loginScreen::isFinishing, 10000);
			shadow.receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), null);
			// then the services list is cached in the background
			long end = System.currentTimeMillis() + 10000;
			// The loop only sleeps and never idles the main looper, so it sees the flag only if it
			// is set from another thread; after 10 seconds it stops and the content check below
			// decides.
			while (!PreferenceManager.getDefaultSharedPreferences(main).getBoolean("CSB_IS_CASH_SERVICES", false)
					&& System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue(PreferenceManager.getDefaultSharedPreferences(main)
					.getString("CSB_Cashed_Services_Data", "").contains("Documents"));
		} finally {
			// finally closes the server even when a wait or assert fails.
			cloud.close();
		}
		assertFalse(main.isFinishing());
		assertTrue(CSBAccess.checkCSBLogin(main));
		// Each of the four home tiles must be visible once signed in.
		for (int tile : new int[] { R.id.act_main_linear_print, R.id.act_main_linear_scan,
				R.id.act_main_linear_web, R.id.act_main_linear_device }) {
			assertTrue(main.findViewById(tile).isShown());
		}
	}

	@Test
	public void tilesOpenTheirScreens() {
		MainActivity main = home(true);
		main.findViewById(R.id.act_main_linear_scan).performClick();
		assertEquals(StartScanActivity.class.getName(), next(main));
		main.findViewById(R.id.act_main_linear_web).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// Default true makes this fail when the extra is missing, so the web tile must send false
		// explicitly.
		assertFalse(web.getBooleanExtra(WebActivity.KEY_IS_GMAIL_PRINT, true));
		main.findViewById(R.id.act_main_linear_device).performClick();
		assertEquals(SelectPrinterActivity.class.getName(), next(main));
	}

	@Test
	public void printTilePicksAPdfForThePreviewAndRefusesText() throws Exception {
		// The folder is set before the provider is registered under the picker authority that the
		// picked Uris name.
		PickedFiles.dir = new File(app().getFilesDir(), "picked");
		PickedFiles.dir.mkdirs();
		File pdf = PrintTestSupport.makePdf(PickedFiles.dir, "report.pdf", 1);
		// An empty text file, for the unsupported case.
		new FileOutputStream(new File(PickedFiles.dir, "notes.txt")).close();
		Robolectric.setupContentProvider(PickedFiles.class, "picker");

		// Print is reached here without a saved login; home(false) has already removed the login
		// screen's intent.
		MainActivity main = home(false);
		main.findViewById(R.id.act_main_linear_print).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());

		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://picker/report.pdf")));
		// The copy and hand-off to the preview happen asynchronously, so the loop idles the main
		// looper and polls for up to 10 seconds.
		Intent preview = null;
		long end = System.currentTimeMillis() + 10000;
		while (preview == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			preview = shadowOf(main).getNextStartedActivity();
		}
		assertEquals(PrintPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(2, preview.getIntExtra("DOCUMENT_SOURCE", 0));
		File copy = new File(preview.getStringExtra("DOCUMENT_PATH"));
		// The picked file is copied into the external cache under the display name query returns,
		// with the source's size.
		assertEquals(new File(main.getExternalCacheDir(), "report.pdf"), copy);
		assertEquals(pdf.length(), copy.length());
		final PrintPreviewActivity previewing = Robolectric.buildActivity(PrintPreviewActivity.class, preview).setup().get();
		// The preview pager must reach exactly one item within 60000 ms.
		assertTrue(PrintTestSupport.idleUntil(() -> ((ViewPager) previewing.findViewById(R.id.frg_preview_pager_preview))
				.getAdapter().getCount() == 1, 60000));

		main.findViewById(R.id.act_main_linear_print).performClick();
		picker = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://picker/notes.txt")));
		// A .txt pick is refused with the not-supported toast.
		assertEquals(main.getString(R.string.cmn_txt_msg_not_support), ShadowToast.getTextOfLatestToast());
		// Draining the remaining started intents: any left must be document pickers, so no preview
		// was opened for the text file.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
			assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
		}
	}

	@Test
	public void menuAboutFaqSettingsAndLogout() {
		MainActivity main = home(true);
		shadowOf(main).clickMenuItem(R.id.act_main_menu_about);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The about screen shows the app version with a Version prefix.
		assertEquals("Version 1.0.0",
				((TextView) aboutScreen.findViewById(R.id.act_about_msg_version)).getText().toString());

		shadowOf(main).clickMenuItem(R.id.act_main_menu_faq);
		Intent faq = shadowOf(main).getNextStartedActivity();
		assertEquals(FAQActivity.class.getName(), faq.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(FAQActivity.class, faq).setup().get().findViewById(R.id.webview));

		shadowOf(main).clickMenuItem(R.id.act_main_menu_settings);
		assertEquals(SettingActivity.class.getName(), next(main));

		// Logout clears the login that home(true) saved.
		shadowOf(main).clickMenuItem(R.id.act_main_menu_logout);
		assertFalse(CSBAccess.checkCSBLogin(main));
	}
}

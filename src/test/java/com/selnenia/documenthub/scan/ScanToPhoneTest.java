/*
 * End-to-end tests of scanning to the phone, driven through ScanRun. A test selects a scanner,
 * taps Start, runs the scan service, and then opens the preview on the page URIs the scan returns.
 * From the preview the tests cover save, a failed save, edit, share, cancel, an unreachable
 * scanner and having no device selected. Each test gets a new ScanRun in setUp, which tearDown
 * closes. Native graphics mode makes the decoded bitmaps report real pixel sizes.
 */
package com.selnenia.documenthub.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.image.ImageEffectsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanToPhoneTest {
	/**
	 * Owns the scanner that scans are sent to and the activity controllers of the run; it is
	 * recreated for every test.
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

	/** Scans the stand-in's two pages and opens the preview on them. */
	private ActivityController<ScanPreviewActivity> scanTwoPages() {
		// The four calls must run in this order: choose the device, start the scanning screen, let
		// the service do the scan, then take the intent that opens the preview.
		run.selectScanner();
		run.tapStart();
		run.runService();
		Intent intent = run.preview();
		ArrayList<Uri> pages = intent.getParcelableArrayListExtra(InScanningActivity.KEY_SCANNEDFILES);
		assertEquals(2, pages.size());
		for (Uri page : pages) {
			// Every returned page must be a non-empty .jpg file; the path doubles as the failure
			// message.
			assertTrue(page.getPath(), page.getPath().endsWith(".jpg") && new File(page.getPath()).length() > 0);
		}
		ActivityController<ScanPreviewActivity> preview = Robolectric.buildActivity(ScanPreviewActivity.class, intent).setup();
		ViewPager pager = (ViewPager) preview.get().findViewById(R.id.frg_preview_pager_preview);
		// The pager fills after setup, so the test waits for it to hold both pages.
		ScanRun.waitFor("both pages shown", () -> pager.getAdapter().getCount() == 2);
		return preview;
	}

	@Test
	public void scanThenSaveWritesBothPages() {
		ScanPreviewActivity preview = scanTwoPages().get();
		preview.findViewById(R.id.act_scanpreview_btn_save).performClick();
		// Save writes into this folder on external storage. After the toast appears the folder
		// must hold exactly two files, one per page.
		File dir = new File(Environment.getExternalStorageDirectory(), "DellScans");
		ScanRun.waitFor("the saved message", () -> ShadowToast.getLatestToast() != null);
		assertEquals(2, dir.list().length);
		preview.onBackPressed();
		// Backing out after a successful save must report RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
	}

	@Test
	public void saveWhereTheScansFolderCannotBeMadeSaysSo() throws Exception {
		// A file named DellScans stands where the folder goes, so no page can be written.
		Environment.getExternalStorageDirectory().mkdirs();
		// mkdirs makes the storage root first so that createNewFile can put a plain file on the
		// folder's path.
		new File(Environment.getExternalStorageDirectory(), "DellScans").createNewFile();
		ScanPreviewActivity preview = scanTwoPages().get();
		preview.findViewById(R.id.act_scanpreview_btn_save).performClick();
		String failed = preview.getString(R.string.err_other_msg_exception);
		ScanRun.waitFor("the save error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// The save must fail with the error dialog only, so no success toast may have been shown.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aScannerThatHangsUpWithoutQuitStillDeliversItsPages() {
		// The scanner is configured to end the session without a quit; the pages must still reach
		// the preview.
		run.scanner.set("scanner.quit", "false");
		scanTwoPages();
	}

	@Test
	public void editRotatesTheShownPage() {
		ScanPreviewActivity preview = scanTwoPages().get();
		preview.findViewById(R.id.act_scanpreview_btn_edit).performClick();
		Intent edit = shadowOf(preview).getNextStartedActivity();
		String page = edit.getStringExtra(ImageEffectsActivity.KEY_EDIT_IMAGE_PATH);
		// The page starts 120 px wide. Rotating it right and going home saves it as 160 wide and
		// 120 high, which shows the scanned page was 120 by 160 and the rotation swapped the
		// sides.
		assertEquals(120, BitmapFactory.decodeFile(page).getWidth());
		ImageEffectsActivity effects = Robolectric.buildActivity(ImageEffectsActivity.class, edit).setup().get();
		effects.findViewById(R.id.act_imgeffects_btn_lotright).performClick();
		shadowOf(effects).clickMenuItem(android.R.id.home);
		ScanRun.waitFor("the edited page to be saved", effects::isFinishing);
		Bitmap saved = BitmapFactory.decodeFile(page);
		assertEquals(160, saved.getWidth());
		assertEquals(120, saved.getHeight());

		// Edit on the second (last) page opens that page's own file.
		((ViewPager) preview.findViewById(R.id.frg_preview_pager_preview)).setCurrentItem(1);
		preview.findViewById(R.id.act_scanpreview_btn_edit).performClick();
		ArrayList<Uri> pages = preview.getIntent().getParcelableArrayListExtra(InScanningActivity.KEY_SCANNEDFILES);
		// The first edit opened page 0's file, which makes the second edit's path, page 1's, a
		// distinct file.
		assertEquals(page, pages.get(0).getPath());
		assertEquals(pages.get(1).getPath(),
				shadowOf(preview).getNextStartedActivity().getStringExtra(ImageEffectsActivity.KEY_EDIT_IMAGE_PATH));
	}

	@Test
	public void shareSendsBothPages() {
		ScanPreviewActivity preview = scanTwoPages().get();
		shadowOf(preview).clickMenuItem(R.id.act_scanpreview_menu_share);
		Intent share = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void cancelDuringScanReturnsToStart() throws Exception {
		// A 1500 ms scan delay keeps the scanner busy long enough for the cancel to arrive
		// mid-scan.
		run.scanner.set("scanner.delayMs", "1500");
		run.selectScanner();
		InScanningActivity scanning = run.tapStart();
		run.runService();
		ScanRun.waitFor("the scan request", () -> !run.scanner.scans.isEmpty());
		long asked = System.currentTimeMillis();
		// The destination folder is read from the first queued scan request, under
		// Parameters.DestinationDirectoryPath, so the test can check later that nothing was
		// written there.
		File folder = new File(new JSONObject(run.scanner.scans.peek()).getJSONObject("Parameters").getString("DestinationDirectoryPath"));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The service is run again so that it handles the cancel before the scanning screen is
		// finished.
		run.runService();
		run.finishScanning();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanning).getResultCode());
		// Cancelling returns to the start screen, which must stay open.
		assertFalse(run.start.get().isFinishing());
		// The scanner was told to stop: past its scanning time, no page has come.
		ScanRun.waitFor("the scanner's scanning time", () -> System.currentTimeMillis() > asked + 3000);
		// The test waits 3000 ms from the request, twice the scan delay. A folder that was never
		// created counts as holding zero pages.
		assertEquals(0, folder.exists() ? folder.list().length : 0);
	}

	@Test
	public void unreachableScannerEndsInTheScanError() {
		run.selectScanner();
		// Closing the scanner before Start makes the scan request fail, which must end in the
		// scan-failure dialog.
		run.scanner.close();
		InScanningActivity scanning = run.tapStart();
		run.runService();
		String failed = scanning.getString(R.string.err_scan_msg_fail);
		ScanRun.waitFor("the scan error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void noDeviceSelectedSaysSo() {
		// The start screen is built without selectScanner, so no device is chosen and the Start
		// button starts out disabled.
		run.start = Robolectric.buildActivity(StartScanActivity.class).setup();
		assertFalse(run.start.get().findViewById(R.id.act_scan_btn_startscan).isEnabled());
		// The button stays disabled; an NFC tap still runs the Start handler.
		run.start.get().onClickScanButton(null);
		run.scanning();
		assertEquals("No Printer Selected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

/*
 * Robolectric tests of the stored-scans screen. Each test writes real files into the scan folder
 * on external storage that is marked as mounted. It then opens the storage activity, waits for the
 * list to load, and calls the row context menu handlers directly to share, delete or upload a
 * scan. The helpers create the files, build the long-press menu and poll while draining the main
 * looper. Assertions read the started intents, the files on disk, the adapter counts and the
 * application's broadcasts.
 */
package com.selnenia.documenthub.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.selnenia.documenthub.R;
import com.selnenia.documenthub.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ScanStorageTest {

	/**
	 * Writes the file name's own bytes as the content, so every file is non-empty. Returns the
	 * file so a test can later check that it exists or build its URI.
	 */
	private static File file(File dir, String name) throws IOException {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(name.getBytes());
		}
		return f;
	}

	/** The row's context menu (share, delete, upload), as a long press builds it. */
	private static ContextMenu longPress(ScanStorageActivity storage, ListView list, int position) {
		// onCreateContextMenu gets an AdapterContextMenuInfo with a null view and the row as both
		// position and id. Item indices 0, 1 and 2 of the returned menu are then used as share,
		// delete and upload.
		ContextMenuBuilder menu = new ContextMenuBuilder(storage);
		storage.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
		return menu;
	}

	/**
	 * Polls the condition for up to 10 s. Each round idles the main looper so that callbacks
	 * posted by background work can run, then sleeps 10 ms. Past the deadline the loop fails with
	 * a "timed out" assertion instead of hanging.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The scan folder on the mounted external storage. */
	private static File scansFolder(Application app) {
		// The storage state is set to mounted before getExtDir is called, so the folder resolves
		// on external storage. mkdirs leaves an existing folder in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(FileManager.getExtDir(app), "ScannedFiles");
		dir.mkdirs();
		return dir;
	}

	@Test
	public void storageListsSharesAndDeletesScans() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = scansFolder(app);
		File pdf = file(dir, "Scan1.pdf");
		file(dir, "Scan2.jpg");

		// Nothing in the app opens the scan menu; it is started by intent.
		ScanMenuActivity menu = Robolectric.buildActivity(ScanMenuActivity.class, new Intent(app, ScanMenuActivity.class)).setup().get();
		GridView grid = (GridView) menu.findViewById(R.id.gridView1);
		// The scan menu grid must show two tiles, and tile 1 is the one expected to start the
		// storage screen.
		assertEquals(2, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(1);
		Intent open = shadowOf(menu).getNextStartedActivity();
		ScanStorageNaviActivity storage = Robolectric.buildActivity(ScanStorageNaviActivity.class, open).setup().get();
		ListView list = (ListView) storage.findViewById(R.id.listCSBDocs);
		// The list fills asynchronously, so the test waits until an adapter exists and holds both
		// files.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The order of the rows is not fixed, so the row whose "name" is Scan1.pdf is picked;
		// otherwise Scan2 is row 0 and the PDF is row 1.
		int row = "Scan1.pdf".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("name")) ? 0 : 1;

		storage.onContextItemSelected(longPress(storage, list, row).getItem(0));
		Intent share = shadowOf(storage).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/pdf", share.getType());
		// Only the paths are compared, so a difference in URI form does not fail the test.
		assertEquals(Uri.fromFile(pdf).getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		storage.onContextItemSelected(longPress(storage, list, row).getItem(1));
		// The delete is checked on disk at once, but the list shrinking to one row is waited for.
		assertFalse(pdf.exists());
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void deletingTheLastScanEmptiesTheList() throws Exception {
		// The user deletes the only stored scan: its row goes away.
		Application app = RuntimeEnvironment.getApplication();
		file(scansFolder(app), "Scan1.pdf");
		ScanStorageActivity storage = Robolectric.buildActivity(ScanStorageActivity.class, new Intent(app, ScanStorageActivity.class)).setup().get();
		ListView list = (ListView) storage.findViewById(R.id.listCSBDocs);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		storage.onContextItemSelected(longPress(storage, list, 0).getItem(1));
		// Once the last scan is deleted, the list may drop its adapter or keep an empty one; both
		// count as emptied.
		waitFor(() -> list.getAdapter() == null || list.getAdapter().getCount() == 0);
	}

	@Test
	public void aFailedUploadIsNotBroadcastAsCompleted() throws Exception {
		// Nobody is signed in to the cloud, so the upload of the stored scan fails.
		Application app = RuntimeEnvironment.getApplication();
		file(scansFolder(app), "Scan1.pdf");
		// The cloud server starts with empty properties and is installed before the activity is
		// built. close in finally stops it even when a wait times out.
		CloudServer cloud = CloudServer.start(new Properties());
		try {
			cloud.install();
			ScanStorageActivity storage = Robolectric.buildActivity(ScanStorageActivity.class, new Intent(app, ScanStorageActivity.class)).setup().get();
			ListView list = (ListView) storage.findViewById(R.id.listCSBDocs);
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

			storage.onContextItemSelected(longPress(storage, list, 0).getItem(2));
			// Any broadcast ends the wait. The assertions after finally then require the first
			// broadcast to be SCAN_FINISHED with the failure message.
			waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		} finally {
			cloud.close();
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("SCAN_FINISHED", sent.get(0).getAction());
		assertEquals("Upload failed.", sent.get(0).getStringExtra("message"));
	}
}

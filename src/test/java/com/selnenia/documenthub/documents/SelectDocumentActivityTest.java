/*
 * Exercises SelectDocumentActivity on Robolectric external storage holding one folder and three
 * files. It checks sorting, grid and list views, opening a folder, search, picking a file, and the
 * cloud service files that join the list once logged in through CloudTest's helpers. Each test
 * opens the picker and waits for its list to fill, then works it through navigation callbacks,
 * menu items and clicks. Screens the picker starts in response are read from the recorded intents
 * through next.
 */
package com.selnenia.documenthub.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CloudTest;
import com.selnenia.documenthub.print.PrintPreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectDocumentActivityTest extends CloudTest {
	/**
	 * This is the storage root, kept to build the path the preview intent should carry.
	 */
	private File storage;

	@Before
	public void fillStorage() throws Throwable {
		storage = Environment.getExternalStorageDirectory();
		// The files hold a single byte, since only names and extensions matter. The root lists
		// four rows: Letters, menu.pdf, photo.jpg and readme.txt, while invite.pdf sits one level
		// down.
		new File(storage, "Letters").mkdirs();
		for (String name : new String[] { "Letters/invite.pdf", "menu.pdf", "photo.jpg", "readme.txt" }) {
			Files.write(new File(storage, name).toPath(), new byte[] { 1 });
		}
	}

	/** As MainActivity opens it. */
	private SelectDocumentActivity open() {
		// setup() takes the screen through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(SelectDocumentActivity.class,
				new Intent(context, SelectDocumentActivity.class)).setup().get();
	}

	private static ListView files(SelectDocumentActivity picker) {
		// This is the list view; the grid has its own id and is checked separately.
		return (ListView) picker.findViewById(R.id.frg_seldoc_lst_document);
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is a map whose "NAME" entry holds the file or folder name.
			names.add((String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("NAME"));
		}
		return names;
	}

	@Test
	public void localSourceListsOpensFolderSortsAndSwitchesView() throws Throwable {
		SelectDocumentActivity picker = open();
		ListView list = files(picker);
		waitForRows(list, 4);

		// Navigation position 1 sorts names ascending and 2 descending, with the folder ordered
		// among the files by name.
		picker.onNavigationItemSelected(1, 1);
		assertEquals("[Letters, menu.pdf, photo.jpg, readme.txt]", names(list).toString());
		picker.onNavigationItemSelected(2, 2);
		assertEquals("[readme.txt, photo.jpg, menu.pdf, Letters]", names(list).toString());

		// The grid menu item hides the list and shows the grid, and the list item switches back.
		shadowOf(picker).clickMenuItem(R.id.act_seldoc_menu_gridview);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.frg_seldoc_grd_document).getVisibility());
		shadowOf(picker).clickMenuItem(R.id.act_seldoc_menu_listview);
		assertEquals(View.VISIBLE, list.getVisibility());

		// Opening a folder starts a new picker for it instead of refilling this one.
		click(list, names(list).indexOf("Letters"));
		SelectDocumentActivity letters = next(picker, SelectDocumentActivity.class);
		waitForRows(files(letters), 1);
		assertEquals("[invite.pdf]", names(files(letters)).toString());
	}

	@Test
	public void searchListsMatchingFilesOfSubfolders() throws Throwable {
		SelectDocumentActivity picker = open();
		waitForRows(files(picker), 4);
		SearchView search = (SearchView) menu(picker)
				.findItem(R.id.act_seldoc_menu_search).getActionView();
		// Submitting the query starts a new picker with the results, so the wait is for a started
		// activity.
		search.setQuery("pdf", true);
		waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
		SelectDocumentActivity found = next(picker, SelectDocumentActivity.class);
		// Two names contain "pdf": menu.pdf at the root and invite.pdf inside Letters.
		waitForRows(files(found), 2);
		List<String> names = names(files(found));
		assertTrue(names.toString(), names.contains("invite.pdf") && names.contains("menu.pdf"));
	}

	@Test
	public void pickPdfOpensPreviewAndTxtIsUnsupported() throws Throwable {
		SelectDocumentActivity picker = open();
		ListView list = files(picker);
		waitForRows(list, 4);

		click(list, names(list).indexOf("menu.pdf"));
		Intent preview = shadowOf(picker).getNextStartedActivity();
		assertEquals(PrintPreviewActivity.class.getName(), preview.getComponent().getClassName());
		// A local file is sent with source 0 and its full path.
		assertEquals(0, preview.getIntExtra("DOCUMENT_SOURCE", -1));
		assertEquals(new File(storage, "menu.pdf").getPath(), preview.getStringExtra("DOCUMENT_PATH"));

		// A .txt file only raises a toast and starts nothing.
		click(list, names(list).indexOf("readme.txt"));
		assertEquals(picker.getString(R.string.err_seldoc_msg_unsupported), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(picker).getNextStartedActivity());
	}

	@Test
	public void loggedInTheDrawerListsTheServicesAndTheirFilesJoin() throws Throwable {
		// This file is placed in the logged-in user's docs folder on the server before the picker
		// opens.
		Files.write(new File(server.folder(USER, "docs"), "minutes.pdf").toPath(), new byte[] { 1 });
		loggedIn();
		SelectDocumentActivity picker = open();
		ListView drawer = (ListView) picker.findViewById(R.id.act_seldoc_lst_drawer);
		waitForRows(drawer, 3);
		ListView list = files(picker);
		// Five rows means the four local entries plus minutes.pdf from the server.
		waitForRows(list, 5);
		assertTrue(names(list).contains("minutes.pdf"));
	}

	@Test
	public void pullToRefreshWhileTheFirstLoadIsUnderWay() throws Throwable {
		// Logged in, the user pulls the list down before the first load has listed anything: the list still loads.
		Files.write(new File(server.folder(USER, "docs"), "minutes.pdf").toPath(), new byte[] { 1 });
		loggedIn();
		// The activity is built step by step without visible(), and reloadCurrentDirectory is
		// called right away so the reload overlaps the first load.
		SelectDocumentActivity picker = Robolectric.buildActivity(SelectDocumentActivity.class,
				new Intent(context, SelectDocumentActivity.class)).create().start().postCreate(null).resume().get();
		picker.reloadCurrentDirectory();
		// The list must still reach the same five rows.
		waitForRows(files(picker), 5);
	}
}

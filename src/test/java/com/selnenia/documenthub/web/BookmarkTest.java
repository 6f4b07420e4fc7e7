/*
 * Tests local bookmarks. AddBookmarkActivity refuses an empty title by setting an error on the
 * title field and staying open. Other bookmarks are saved into a JSON array in the default
 * preferences under KEY_LOCAL_BOOKMARKS. BookmarkActivity lists that array and removes an entry
 * after a long press and a confirmation.
 */
package com.selnenia.documenthub.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.selnenia.documenthub.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	/**
	 * The title and url extras prefill the add screen.
	 */
	private static AddBookmarkActivity add(String title, String url) {
		Intent intent = new Intent().putExtra("title", title).putExtra("url", url);
		return Robolectric.buildActivity(AddBookmarkActivity.class, intent).setup().get();
	}

	@Test
	public void emptyTitleIsRefusedAndLongPressDeletes() throws Exception {
		AddBookmarkActivity empty = add("", "http://127.0.0.1/a.html");
		empty.onClickOKButton(null);
		assertFalse(empty.isFinishing());
		assertEquals(empty.getString(R.string.err_web_notitle),
				((EditText) empty.findViewById(R.id.EditTextTitle)).getError().toString());

		AddBookmarkActivity first = add("Page A", "http://127.0.0.1/a.html");
		first.onClickOKButton(null);
		assertTrue(first.isFinishing());
		add("Page B", "http://127.0.0.1/b.html").onClickOKButton(null);
		JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(first)
				.getString(AddBookmarkActivity.KEY_LOCAL_BOOKMARKS, ""));
		assertEquals(2, saved.length());

		// Long press deletes the first one after the confirmation.
		BookmarkActivity list = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		ListView listView = list.getListView();
		assertEquals(2, listView.getCount());
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the deletion and the list refresh run before the counts are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(1, listView.getCount());
		// The only row left is page B, which proves that row 0, page A, was the one removed.
		assertEquals("http://127.0.0.1/b.html", ((BookmarkActivity.Bookmark) listView.getItemAtPosition(0)).getLocate());
		assertEquals(1, new JSONArray(PreferenceManager.getDefaultSharedPreferences(list)
				.getString(AddBookmarkActivity.KEY_LOCAL_BOOKMARKS, "")).length());
	}
}

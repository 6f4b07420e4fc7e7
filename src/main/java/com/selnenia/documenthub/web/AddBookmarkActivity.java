/*
 * Shows a title and URL form and saves the pair as a bookmark that BookmarkActivity lists. The
 * "title" and "url" extras prefill the fields once. On OK, both fields must be non-empty. Below
 * SDK_MARSHMALLOW the bookmark goes into the Browser bookmarks provider; from that level on it is
 * appended to a JSON array kept in the default SharedPreferences under KEY_LOCAL_BOOKMARKS. The
 * activity closes only when saving succeeds.
 */
package com.selnenia.documenthub.web;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.selnenia.documenthub.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBookmarkActivity extends Activity {
    /**
     * Preference key and JSON field names shared with BookmarkActivity, which reads and deletes
     * the same array; renaming any of them hides bookmarks saved before.
     */
    public static final String KEY_LOCAL_BOOKMARKS = "DDH_LOCAL_BOOKMARKS";
    public static final String KEY_BOOKMARK_TITLE = "Title";
    public static final String KEY_BOOKMARK_URL = "Url";

    private EditText editTitle;
    private EditText editUrl;
    /**
     * onStart runs every time the activity becomes visible, so this flag keeps the extras from
     * overwriting text the user typed after the first start.
     */
    private boolean extrasApplied = false;
    private final String TAG = "PrintUtil.AddBookmarkActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(R.drawable.ic_action);

        setContentView(R.layout.add_bookmark_activity);
        setTitle(R.string.web_add_bookmark_dialog_title);
        editTitle = (EditText) findViewById(R.id.EditTextTitle);
        editUrl = (EditText) findViewById(R.id.EditTextUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle extra = getIntent().getExtras();
        if (extra != null && !extrasApplied) {
            extrasApplied = true;
            editTitle.setText(extra.getString("title"));
            editUrl.setText(extra.getString("url"));
        }
    }

    public void onClickOKButton(View v) {
        if (save()) {
            finish();
        }
    }

    public void onClickCancelButton(View v) {
        finish();
    }

    @SuppressWarnings("deprecation")
    private boolean save() {
        boolean result = true;
        // Old errors are cleared first, and both checks run before returning, so an empty title
        // and an empty URL are flagged together.
        editTitle.setError(null);
        editUrl.setError(null);
        if (editTitle.getText().length() == 0) {
            editTitle.setError(getString(R.string.err_web_notitle));
            result = false;
        }
        if (editUrl.getText().length() == 0) {
            editUrl.setError(getString(R.string.err_web_nourl));
            result = false;
        }

        if (result == true) {
            // The provider path always reports success; the result of insert is not checked.
            if (Build.VERSION.SDK_INT < BookmarkActivity.SDK_MARSHMALLOW) {
                ContentValues values = new ContentValues();
                // BOOKMARK "1" marks the row as a bookmark; BookmarkActivity only lists rows with
                // BOOKMARK=1, and it sorts newest first by CREATED.
                values.put(android.provider.Browser.BookmarkColumns.BOOKMARK,
                        "1");
                values.put(android.provider.Browser.BookmarkColumns.TITLE,
                        editTitle.getText().toString());
                values.put(android.provider.Browser.BookmarkColumns.URL,
                        editUrl.getText().toString());
                values.put(android.provider.Browser.BookmarkColumns.CREATED,
                        new Date().getTime());
                getContentResolver().insert(
                        android.provider.Browser.BOOKMARKS_URI, values);
            } else {
                result = saveLocalBookmarks(editTitle.getText().toString(),
                        editUrl.getText().toString());
            }
        }
        return result;
    }

    /**
     * An empty or missing preference starts a new array. The new entry is appended at the end, so
     * the array keeps insertion order, and duplicates are allowed. If the stored text is not a
     * valid JSON array, nothing is written and false keeps the form open.
     */
    private boolean saveLocalBookmarks(String title, String url) {
        SharedPreferences mSP = PreferenceManager
                .getDefaultSharedPreferences(this);
        String bookmarks_str = mSP.getString(KEY_LOCAL_BOOKMARKS, "");
        try {
            JSONArray bookmarks = null;

            if (bookmarks_str.length() == 0) {
                bookmarks = new JSONArray();
            } else {
                bookmarks = new JSONArray(bookmarks_str);
            }
            JSONObject newone = new JSONObject();
            newone.put(KEY_BOOKMARK_TITLE, title);
            newone.put(KEY_BOOKMARK_URL, url);
            bookmarks.put(newone);
            SharedPreferences.Editor e = mSP.edit();
            e.putString(KEY_LOCAL_BOOKMARKS, bookmarks.toString());
            // commit writes synchronously, so the list sees the entry as soon as this activity
            // finishes.
            e.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "failed add bookmark.");
            return false;
        }
        return true;
    }
}

/*
 * Lists bookmarks and returns the tapped one's URL to the caller. Below SDK_MARSHMALLOW, rows come
 * from the Browser bookmarks provider, ordered by a sort choice saved in preferences. From that
 * level on, they come from the JSON array that AddBookmarkActivity writes, in stored order, and a
 * long press offers to delete one. mBookmarks is the adapter's backing list: updateBookmarks
 * clears and refills it in place, and each change is followed by notifyDataSetChanged.
 */
package com.selnenia.documenthub.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenia.documenthub.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkActivity extends ListActivity
{
    private static final String TAG = BookmarkActivity.class.getCanonicalName();
    /**
     * The sort choice is stored as a long and cast back to int on load; when it is absent, the
     * default 0 means SORT_BY_NEWEST.
     */
    private final String SHARED_PREFERENCE_LAST_BOOKMARKS_SORT = "LastBookmarksSort";
    private final Activity activity = this;
    private static final int MENU_ID_SORT = Menu.FIRST + 0;

    private static final int SORT_BY_NEWEST = 0;
    private static final int SORT_BY_MOSTLY_USED = 1;
    private static final int SORT_BY_ALPHABETICAL = 2;
    private int mSortBy = SORT_BY_NEWEST;
    
    private BookmarkArrayAdapter mAdapter = null;
    private List<Bookmark> mBookmarks = new ArrayList<Bookmark>();
    /**
     * Set on a long press and cleared by every outcome of the delete dialog; while it is set,
     * onListItemClick does nothing.
     */
    private boolean isDeleting = false;

    /**
     * Package-visible so AddBookmarkActivity uses the same cutover between provider storage and
     * local storage.
     */
    static final int SDK_MARSHMALLOW = 23;
    public class Bookmark
    {
        private String mTitle;
        private String mLocate;
        private Bitmap mBitmap;

        public Bookmark(String title, String locate, Bitmap bmp)
        {
            mTitle = title;
            mLocate = locate;
            mBitmap = bmp;
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getLocate()
        {
            return mLocate;
        }

        public Bitmap getBitmap()
        {
            return mBitmap;
        }
    }

    public class BookmarkArrayAdapter extends ArrayAdapter<Bookmark>
    {
        private LayoutInflater mInflater;
        private int mTextViewResourceId;

        public BookmarkArrayAdapter(Context context, int textViewResourceId, List<Bookmark> items)
        {

            super(context, textViewResourceId, items);
            this.mTextViewResourceId = textViewResourceId;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Recycled rows are reused and new ones are inflated without a parent. When a bookmark has
         * no bitmap, the image view is left as it is.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            View view = convertView;

            if (convertView == null)
            {
                view = this.mInflater.inflate(this.mTextViewResourceId, null);
            }

            Bookmark bookmark = getItem(position);

            if (bookmark != null)
            {
                Bitmap bitmap = bookmark.getBitmap();
                if (bitmap != null)
                {
                    ImageView faviconView = (ImageView) view.findViewById(R.id.ImageViewFavicon);
                    faviconView.setImageBitmap(bitmap);
                }
                TextView textViewTitle = (TextView) view.findViewById(R.id.TextViewTitle);
                textViewTitle.setText(bookmark.getTitle());
                TextView textViewLocate = (TextView) view.findViewById(R.id.TextViewLocate);
                textViewLocate.setText(bookmark.getLocate());

            }

            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ic_action);
        // Read before updateBookmarks so the first query already uses the saved order.
        mSortBy = (int) PreferenceManager.getDefaultSharedPreferences(this).getLong(SHARED_PREFERENCE_LAST_BOOKMARKS_SORT, 0);
        updateBookmarks();
        mAdapter = new BookmarkArrayAdapter(this, R.layout.bookmark_list, mBookmarks);
        setTitle(getString(R.string.web_menu_bookmark));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= SDK_MARSHMALLOW) {
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    
                    isDeleting = true;
                    deleteConfirm(position);
                    
                    // Returning false leaves the event unconsumed, so the tap can still reach
                    // onListItemClick; isDeleting turns that call into a no-op.
                    return false;
                }});
        }
        
        setListAdapter(mAdapter);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:

                // Returning false after onBackPressed keeps the Up button from being handled
                // further.
                onBackPressed();
                return false;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @SuppressWarnings("deprecation")
    private void updateBookmarks()
    {
        mBookmarks.clear();
        if (Build.VERSION.SDK_INT < SDK_MARSHMALLOW)
        {
            // Newest sorts by CREATED descending, mostly used by VISITS descending, and
            // alphabetical by TITLE ascending; any other value leaves sortOrder null, which is the
            // provider's default order.
            String sortOrder = null;
            switch (mSortBy)
            {
                case SORT_BY_NEWEST:
                    sortOrder = Browser.BookmarkColumns.CREATED + " DESC";
                    break;
                case SORT_BY_MOSTLY_USED:
                    sortOrder = Browser.BookmarkColumns.VISITS + " DESC";
                    break;
                case SORT_BY_ALPHABETICAL:
                    sortOrder = Browser.BookmarkColumns.TITLE;
                    break;
                default:
                    break;
            }
            Cursor cur = getContentResolver().query(Browser.BOOKMARKS_URI, new String[] { Browser.BookmarkColumns.URL, Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.FAVICON }, Browser.BookmarkColumns.BOOKMARK + "=1", null,
                    sortOrder);
            if (cur != null)
            {
                try
                {
                    int indexUrl = cur.getColumnIndex(Browser.BookmarkColumns.URL);
                    int indexTitle = cur.getColumnIndex(Browser.BookmarkColumns.TITLE);
                    int indexFavicon = cur.getColumnIndex(Browser.BookmarkColumns.FAVICON);

                    boolean exists = cur.moveToFirst();

                    while (exists)
                    {
                        String url;
                        String title;
                        byte[] favicon;

                        url     = cur.getString(indexUrl);
                        title   = cur.getString(indexTitle);
                        favicon = cur.getBlob(indexFavicon);


                        Bitmap bmp;

                        // Rows without a favicon get the default document bitmap; a favicon that
                        // cannot be decoded gives a null bitmap.
                        if (favicon != null)
                        {
                            bmp = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
                        }
                        else
                        {
                            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_document);
                        }

                        Bookmark bookmark = new Bookmark(title, url, bmp);

                        mBookmarks.add(bookmark);

                        exists = cur.moveToNext();
                    }
                }
                finally
                {
                    // The cursor is closed even if reading a row throws.
                    cur.close();
                }
            }
        }
        else
        {
            // The local path ignores mSortBy and keeps the array's insertion order.
            updateBookmarksFromLocal();
        }
    }

    private void updateBookmarksFromLocal()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        String bookmarks_str = sp.getString(AddBookmarkActivity.KEY_LOCAL_BOOKMARKS,
                "");
        if (bookmarks_str.length() != 0) {
            try {
                JSONArray bookmarks = new JSONArray(bookmarks_str);
                // One decoded bitmap is shared by every local entry.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.bookmark_document);

                // Entries are added one per array element, in order, so list positions match array
                // indexes, which deleteBookmark relies on. An entry without a Title or Url throws
                // and ends the loop, keeping the entries read so far.
                for (int i = 0; i < bookmarks.length(); i++) {
                    JSONObject bookmark = bookmarks.getJSONObject(i);
                    if (bookmark != null) {
                        String title = bookmark
                                .getString(AddBookmarkActivity.KEY_BOOKMARK_TITLE);
                        String url = bookmark
                                .getString(AddBookmarkActivity.KEY_BOOKMARK_URL);
                        mBookmarks.add(new Bookmark(title, url, bmp));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        if(!isDeleting){
            super.onListItemClick(l, v, position, id);
    
            final Bookmark bookmark = (Bookmark) l.getItemAtPosition(position);
            final Intent intent = getIntent();
    
            // The launching intent itself is returned, with its data set to the bookmark's URL.
            intent.setData(Uri.parse(bookmark.getLocate()));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ID_SORT:
                // The chosen row index becomes mSortBy directly, so row 0 means newest, 1 mostly
                // used and 2 alphabetical. The list is reloaded and redrawn before the choice is
                // saved.
                new AlertDialog.Builder(this).setSingleChoiceItems(R.array.list_bookmarks_sort_by, mSortBy, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        mSortBy = item;
                        updateBookmarks();
                        mAdapter.notifyDataSetChanged();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putLong(SHARED_PREFERENCE_LAST_BOOKMARKS_SORT, mSortBy);
                        ed.commit();
                        dialog.cancel();
                    }
                }).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * The OK, Cancel and cancel-by-dismiss paths all reset isDeleting; without the cancel
     * listener, a back press would leave taps ignored.
     */
    private void deleteConfirm(final int position){
        String msg = getString(R.string.bookmark_delete_confirm);
        AlertDialog dlg = new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        deleteBookmark(position);
                        isDeleting = false;
                    }
                })
        .setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        isDeleting = false;
                    }
                })
        .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isDeleting = false;
                    }
                }).create();
        dlg.show();
    }
    
    /**
     * JSONArray.remove needs API 19; this method is reached only from the long-press listener,
     * which is registered only from SDK_MARSHMALLOW on. Position indexes the stored array
     * directly, which works because the local list mirrors it one to one.
     */
    @TargetApi(19)
    private void deleteBookmark(int position)
    {   
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String bookmark_str = sp.getString(AddBookmarkActivity.KEY_LOCAL_BOOKMARKS, "");
        if (bookmark_str.length() != 0)
        {
            try
            {
                JSONArray bookmarks = new JSONArray(bookmark_str);
                bookmarks.remove(position);
                
                SharedPreferences.Editor e = sp.edit();
                e.putString(AddBookmarkActivity.KEY_LOCAL_BOOKMARKS, bookmarks.toString());
                e.commit();
                // The list is reloaded from the rewritten array, so later positions shift down by
                // one and still line up with the array.
                updateBookmarks();
                mAdapter.notifyDataSetChanged();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Adds a drop-down of four sort orders and a search view to the document browser's action bar on
 * Honeycomb and later. Picking a sort order copies the current rows, sorts the copy on a worker
 * thread through DocumentArray, and hands the result to a UI-thread Handler. That Handler stores
 * the result in data and redraws it through the inherited displayDocuments. sortGeneration is
 * bumped on each pick, so only the latest pick's result is shown. A submitted search query goes
 * through queryHandler to the inherited searchDocuments.
 */
package com.selnenia.documenthub.documents;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.selnenia.documenthub.R;

import java.util.ArrayList;
import java.util.Map;

public class SelectCSBDocumentNaviActivity extends SelectCSBDocumentActivity
implements ActionBar.OnNavigationListener {
	
	private Handler  queryHandler=null;
	/**
	 * Counts sort requests. It is read and written only on the UI thread, in
	 * onNavigationItemSelected and in its handler.
	 */
	private int sortGeneration = 0;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	ActionBar actionBar = getActionBar();
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setDisplayShowTitleEnabled(false);
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    		// The entry order fixes itemPosition: 0 and 1 for the acend_date and acend_name
    		// labels, and 2 and 3 for decend_date and decend_name. changeOrder receives that
    		// index.
    		ArrayAdapter<String> a =
    			new ArrayAdapter<String>(
    					actionBar.getThemedContext(),
    					android.R.layout.simple_list_item_1,
    					android.R.id.text1,
    					new String[] {
    						getString(R.string.acend_date),
    						getString(R.string.acend_name),
    						getString(R.string.decend_date),
    						getString(R.string.decend_name),
    					});
    		actionBar.setListNavigationCallbacks(a, this);
        }
	}
	
	@Override
	public boolean onNavigationItemSelected(final int itemPosition, long itemId) {
		// Until the first load finishes, data is null and a pick is ignored.
		if( data != null) {
			final ProgressBar pb = (ProgressBar)findViewById(R.id.csbDocumentProgress);
			pb.setVisibility(View.VISIBLE);
			final int generation = ++sortGeneration;
			// The copy is taken on the UI thread, so the worker never reads data while the UI
			// thread may be replacing it.
			final ArrayList<Map<String, Object>> snapshot = new ArrayList<Map<String, Object>>(data);
			final Handler handler = new Handler() {
				@SuppressWarnings("unchecked")
				public void handleMessage(Message msg) {
		    		ArrayList<Map<String, Object>> listdata = (ArrayList<Map<String, Object>>)msg.obj;
		    		// A newer pick has raised sortGeneration while this sort ran. For example, two
		    		// picks give this first handler generation 1 against a current value of 2. Its
		    		// result is then dropped, and the spinner is left for the newer handler to
		    		// hide.
		    		if( generation != sortGeneration) {
		    			return;
		    		}
		    		data = listdata;
		    		displayDocuments( listdata);
					pb.setVisibility(View.GONE);
				}
			};
			// Sorting runs on a worker thread on a copy. data is replaced and the views are updated
			// only in the handler on the UI thread.
			Thread th = new Thread( new Runnable() {
				public void run() {
					DocumentArray docs = new DocumentArray(snapshot);
					Message msg = new Message();
					msg.obj = docs.changeOrder(itemPosition);
					handler.sendMessage(msg);
				}
			});
			th.start();
		}
		// Returning false reports the navigation event as not handled.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_select_csbdocument, menu);
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			MenuItem searchItem = menu.findItem(R.id.menu_search);
			SearchView sv = (SearchView)searchItem.getActionView();
			sv.setOnQueryTextListener( new SearchTextListener());
			// Searches start on the UI thread through this handler. The listener only posts to it
			// and is attached in the same branch, so queryHandler is always set before the
			// listener can use it.
			queryHandler = new Handler() {
				public void handleMessage(Message msg) {
					searchDocuments( (String)msg.obj);
				}
			};
			
		}
		return true;
	}

	private class SearchTextListener implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			Message msg = new Message();
			msg.obj = query;
			queryHandler.sendMessage(msg);
			return true;
		}
	}
	
	
}

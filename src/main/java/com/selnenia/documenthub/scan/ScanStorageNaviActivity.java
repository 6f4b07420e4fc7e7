package com.selnenia.documenthub.scan;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.documents.DocumentArray;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adds a sort drop-down to the action bar of the scan storage screen.
 */
public class ScanStorageNaviActivity extends ScanStorageActivity implements ActionBar.OnNavigationListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Positions 0 to 3 in this order are what changeOrder receives.
		ArrayAdapter<String> a = new ArrayAdapter<String>(actionBar.getThemedContext(),
				android.R.layout.simple_list_item_1, android.R.id.text1,
				new String[] { getString(R.string.acend_date), getString(R.string.acend_name),
						getString(R.string.decend_date), getString(R.string.decend_name), });
		actionBar.setListNavigationCallbacks(a, this);
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, long itemId) {
		// Selections are ignored until the first listing has filled _data.
		if (_data != null) {
			final Handler handler = new Handler() {
				@SuppressWarnings("unchecked")
				public void handleMessage(Message msg) {
					// _data is replaced on the main thread, where selectItem reads it.
					_data = (ArrayList<Map<String, Object>>) msg.obj;
					displayDocuments(_data, (ListView) findViewById(R.id.listCSBDocs));
				}
			};
			final ArrayList<Map<String, Object>> current = _data;
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.obj = new DocumentArray(current).changeOrder(itemPosition);
					handler.sendMessage(msg);
				}
			}).start();
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_scan_storage_navi, menu);
		return true;
	}
}

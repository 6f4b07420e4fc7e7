/*
 * Shows the scan preferences with an up arrow that closes the screen. The preference fragment is
 * placed into R.id.fragment only on first creation.
 */
package com.selnenia.documenthub.scan;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.selnenia.documenthub.R;

/**
 * Scan settings screen: hosts ScanPrefsFragment.
 */
public class ScanSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_setting);
		getActionBar().setIcon(R.drawable.ic_action);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// After a re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.fragment, new ScanPrefsFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_scan_setting, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes this screen with finish instead of starting a parent activity.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

package com.selnenia.documenthub.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.selnenia.documenthub.R;

/**
 * Store (destination and OCR) settings screen: hosts StorePrefsFragment.
 */
public class StoreSettingActivity extends Activity {
	private StorePrefsFragment frag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_setting);
		getActionBar().setIcon(R.drawable.ic_action);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is retained, so after a re-creation the restored one is used.
		frag = (StorePrefsFragment) getFragmentManager().findFragmentById(R.id.fragment);
		if (frag == null) {
			frag = new StorePrefsFragment();
			// Read in the fragment's onCreate, so it is set before the fragment is added.
			frag.isFromCamera = getIntent().getBooleanExtra(ScanPreviewActivity.KEY_FROM_CAMERA, false);
			getFragmentManager().beginTransaction().replace(R.id.fragment, frag).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code 10: CSB login, started by the fragment's OCR item
		if (requestCode == StorePrefsFragment.REQUEST_CSB_LOGIN && resultCode == RESULT_OK) {
			frag.getCSBAndOCREntry(this);
		}
	}
}

/*
 * Shows a two-entry list. Tapping the first entry opens CSBServicesActivity with REQUEST_PRINT
 * under the "REQUEST_CODE" extra; any other position opens StartScanActivity with no extras.
 */
package com.selnenia.documenthub.csb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.scan.StartScanActivity;

/**
 * Cloud menu: print from the cloud (pick a service, then a document) or scan to the cloud.
 */
public class CSBMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csbmenu);
		ListView menu = (ListView) findViewById(R.id.csbMainMenu);
		menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.printfromcloud), getString(R.string.scantocloud) }));
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent;
				// Positions follow the order of the String array above, so reordering the entries
				// means changing this test as well.
				if (position == 0) {
					intent = new Intent(CSBMenuActivity.this, CSBServicesActivity.class);
					intent.putExtra("REQUEST_CODE", CSBServicesActivity.REQUEST_PRINT);
				} else {
					intent = new Intent(CSBMenuActivity.this, StartScanActivity.class);
				}
				// Started with startActivity, not for a result, so this menu gets nothing back
				// from either screen.
				startActivity(intent);
			}
		});
	}
}

/*
 * Shows the scan menu as a two-item grid, scan to mobile and scan storage. onCreate also starts a
 * background thread that fetches the CSB services and OCR processor list. The result is posted
 * through a Handler into services, and a CSBException delivers an empty JSON object instead. A tap
 * on scan to mobile before the result arrives shows a spinner and sets startScanSettings, so the
 * handler opens ScanSettingActivity once services is set. After that, the tap opens it at once,
 * passing services as a string extra.
 */
package com.selnenia.documenthub.scan;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selnenia.documenthub.IconMenuActivity;
import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.CSBScan;

import org.json.JSONObject;

/**
 * Scan Menu Activity which lists up Scan Menu Options.
 * This activity extends {@link IconMenuActivity}.
 * 
 */
public class ScanMenuActivity extends IconMenuActivity {
	
	private static final String TAG = "ScanMenuActivity";
	
	/**
	 * Key under which the services JSON is passed to ScanSettingActivity as a string.
	 */
	public static final String EXTRA_CSB_SERVICE_OCR = "Extra_CSB_Service_OCR";
	
	/**
	 * Records a tap on scan to mobile that came before the service list had arrived.
	 */
	private boolean startScanSettings = false;
	private ProgressDialog progressDlg = null;

	// Items displayed on the GridView.
	private BindData[] mDatas = {
			new BindData(R.drawable.word_image, R.string.scan_to_mobile),
			new BindData(R.drawable.pdf_image, R.string.scan_storage), };

	/**
	 * Null until the background fetch posts its result, and tested for that in
	 * onClickScanToMobile.
	 */
	private JSONObject services=null;
	private Context context=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_scan_menu);

		// Set Icon on Action Bar
		ActionBar ab = getActionBar();
		ab.setIcon(R.drawable.ic_action);

		GridView gridview = (GridView) findViewById(R.id.gridView1);
		MyAdapter adapter = new MyAdapter(this, R.layout.item, mDatas);
		gridview.setAdapter(adapter);
		// On Click event Scan Menu Items
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the order of mDatas: 0 is scan to mobile and 1 is scan storage.
				switch (position) {
				case 0:
					onClickScanToMobile();
					break;
				case 1:
					onClickScanStorage();
					break;
				default:
					break;
				}
			}
		});
		
		// Created on the UI thread in onCreate, so handleMessage runs there and can dismiss the
		// dialog and start an activity.
		final Handler handler = new Handler() {
			 @Override
			 public void handleMessage(Message msg) {
		         services = (JSONObject)msg.obj;
		         // Opens the settings screen only when the user has already tapped and is waiting
		         // on the dialog.
		         if(startScanSettings) {
		              intentScanSettings();
		         }
		     }
		};
		new Thread(new Runnable() {
			@Override
			public void run(){
				CSBScan csb = new CSBScan(context);
				Message msg = new Message();
				try{
					msg.obj = csb.getServicesAndOCRProcessor();
				}catch(CSBException e){
					Log.e(TAG, "CSBException");
					// A failed fetch still delivers an empty object, so a waiting user is taken to
					// the settings screen anyway.
					msg.obj = new JSONObject();
				}
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * Show Scan Menu Options.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_scan_menu, menu);
		return true;
	}

	/**
	 * On-Click event. Start Scan Settings Activity and Scanning.
	 * Redirect to ScanSettingActivity.
	 */
	private void onClickScanToMobile() {
		// A null value means the fetch is still running; the tap is remembered and completed by
		// the handler.
		if(services==null){
			startScanSettings=true;
			progressDlg = new ProgressDialog(this);
			progressDlg.setTitle("accessing...");
			progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDlg.show();
		}else{
			intentScanSettings();
		}
	}

	private void intentScanSettings(){
		// progressDlg is set only when the tap came before the data arrived.
		if(progressDlg != null) progressDlg.dismiss();
		Intent intent = new Intent(this, ScanSettingActivity.class);
		intent.putExtra(EXTRA_CSB_SERVICE_OCR, services.toString());
		startActivity(intent);
	}

	/**
	 * On-Click event. Start Scan Storage Activity and List up Scanned Items.
	 * Redirect to ScanStorageActivity.
	 */
	private void onClickScanStorage() {
		Intent intent = null;
		// Honeycomb and later use the navigation version of the storage screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent = new Intent(this, ScanStorageNaviActivity.class);
		} else {
			intent = new Intent(this, ScanStorageActivity.class);
		}
		startActivity(intent);

	}
}

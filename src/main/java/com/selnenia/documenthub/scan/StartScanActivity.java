/*
 * Shows the saved printer as a one-row list, enables the scan button only when that row has a
 * non-empty model name, and opens the scanning, printer selection, favorites or scan settings
 * screens. onCreate wires the list click and prepares NFC foreground dispatch. onResume turns
 * dispatch on, rebuilds the static adapter through setDevice and onConectedPrinterChanged, and
 * then reads its item 0, so that refresh must run first. onPause turns dispatch off. A tag intent
 * in onNewIntent connects to a printer, and on success a Handler message runs the same path as the
 * scan button.
 */
package com.selnenia.documenthub.scan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.PrinterInfo;
import com.selnenia.documenthub.devices.PrinterRegisterNFC;
import com.selnenia.documenthub.devices.SelectPrinterActivity;
import com.selnenia.documenthub.devices.SelectPrinterAdapter;
import com.selnenia.documenthub.devices.SelectPrinterInfo;
import com.selnenia.documenthub.scan.favorite.ScanFavoritesActivity;
import com.selnenia.documenthub.utils.NFCUtil;
import com.selnenia.documenthub.utils.Util;

/**
 * Activity that prepare before start. <br>ActionBar and scan settings.
 *
 */
public class StartScanActivity extends Activity {
	private String TAG = "StartScanActivity";
	
	/**
	 * Request code for InScanningActivity, checked again in onActivityResult.
	 */
	private static int REQUEST_SCAN = 1;

    /**
     * Static so the static onConectedPrinterChanged can refresh it from any Context. It stays null
     * until setDevice has run once, so that method must not be called before then.
     */
    private static SelectPrinterAdapter ConectedAdapter;
    private boolean _deviceSelected = true;
	private boolean mIsTabletStyle = false;
	
	/* NFC adapter */
	private NfcAdapter mNfcAdapter = null;
	PendingIntent mPendingIntent;
	private IntentFilter[] mIntentFilterNFC;
	String[][] mTechList;
    /* End */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_start);
       
		getActionBar().setIcon(R.drawable.ic_action);
		mIsTabletStyle = this.getResources().getBoolean(R.bool.is_tablet);

		ListView selectDevice = (ListView) findViewById(R.id.act_scan_lst_slprinter);
		selectDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startSelectDevice();
			}
		});
        
        // nfc
        if (mNfcAdapter == null)
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Foreground dispatch sends matching tag intents to this same class, and they arrive in
        // onNewIntent.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()), 0);
        mIntentFilterNFC = new IntentFilter[] {
            new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
            new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        };
        // The names in one inner array are all required, so a tag must support both NfcA and Ndef
        // to match this entry.
        mTechList = new String[][]{{NfcA.class.getName(), Ndef.class.getName()}};
	}

	/**
	 * Start SelectPrinterActivity.
	 */
	private void startSelectDevice() {
		Intent intent = new Intent(this, SelectPrinterActivity.class);
		intent.putExtra(SelectPrinterActivity.KEY_DISCOVER_SD, true);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
        
        // nfc
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilterNFC, mTechList);
        // end
        
		setDevice();
		
		Button buttonScan = (Button)findViewById(R.id.act_scan_btn_startscan);
		// Item 0 exists because setDevice has just filled the adapter with exactly one entry. An
		// empty model name, compared ignoring case, means no printer is saved.
		_deviceSelected = !ConectedAdapter.getItem(0).getmodelName().equalsIgnoreCase("");
		if ( buttonScan != null )
		{
			if ( _deviceSelected )
			{	
				buttonScan.setEnabled(true);
			}
			else
			{
				buttonScan.setEnabled(false);
			}
		}
        
        // Checked on every resume because NFC can be switched on or off in system settings while
        // this screen is in the background; the icon is visible only when an adapter exists and is
        // enabled.
        setNfcImageView();
	}
	
    @Override
	protected void onPause()
	{
        // nfc
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);
        // end
        
        super.onPause();
	}

	/**
	 * Set the connected device to the list.
	 */
	private void setDevice() {
		ListView deviceName = (ListView) findViewById(R.id.act_scan_lst_slprinter);
		// The row layout is inflated with the application context, so the HoloLightText style is
		// applied through this wrapper.
		Context mContextThemeWrapper = new ContextThemeWrapper(getApplicationContext(), R.style.HoloLightText);
		// A new adapter replaces the static one on each resume.
		StartScanActivity.ConectedAdapter = new SelectPrinterAdapter(mContextThemeWrapper, R.layout.raw_select_printer);
		deviceName.setAdapter(StartScanActivity.ConectedAdapter);
		onConectedPrinterChanged(this);
	}

    private void setNfcImageView() {
        ImageView nfcView = (ImageView)findViewById(R.id.act_scan_image_nfc);
        
        if (mNfcAdapter == null)
            nfcView.setVisibility(View.INVISIBLE);
        else if (mNfcAdapter.isEnabled())
            nfcView.setVisibility(View.VISIBLE);
        else
            nfcView.setVisibility(View.INVISIBLE);
    }

	/**
	 * Refresh the connected printer entry from the saved printer settings.
	 */
	public static void onConectedPrinterChanged(Context context) {
		// Built entirely from the printer values stored through SelectPrinterInfo, plus the stored
		// SNMP status number.
		PrinterInfo printerInfo = new PrinterInfo(
				SelectPrinterInfo.getPrinterBonjour(context), 
				SelectPrinterInfo.getPrinterIPv4Address(context),
				SelectPrinterInfo.getPrinterIPv6Address(context), 
				SelectPrinterInfo.getPrinterPortNoString(context),
				SelectPrinterInfo.getUSB_MDL(context));
		printerInfo.setmStatus(SelectPrinterInfo.getSnmpStatusNo(context));
		// Clearing before adding keeps the list at exactly one row.
		StartScanActivity.ConectedAdapter.clear();
		StartScanActivity.ConectedAdapter.add(printerInfo);
		StartScanActivity.ConectedAdapter.notifyDataSetChanged();
	}
	
	// Action Bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// R.bool.is_tablet chooses between the phone and tablet menu resources.
		if(!mIsTabletStyle){
			getMenuInflater().inflate(R.menu.activity_scan_start, menu);
		}
		else{
			getMenuInflater().inflate(R.menu.activity_scan_start_tablet, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.scan_favorites:
				openFavorites();
				break;
			case R.id.scan_setting:
				goToScanSrtting();
				break;
		
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}

	/**
	 * Open Favorites Activity.
	 */
	private void openFavorites() {
		Intent intent = new Intent(this, ScanFavoritesActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Open Scan Setting Activity.
	 */
	public void goToScanSrtting()
	{
		Intent intent = new Intent(this, ScanSettingActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful scan also closes this screen; any other result leaves it open.
		if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK) {
			finish();
		}
	}
	
	public void onClickScanButton(View v)
	{
		Intent intent = new Intent(this, InScanningActivity.class);
		startActivityForResult(intent, REQUEST_SCAN);
	}
    
    // nfc
    Handler handle = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // The message contents are ignored, and every message starts the scan. The Handler is
            // created with the activity, so the NFC callback's request runs on that thread.
            onClickScanButton(null);
        }
    };
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        
        if (NFCUtil.isNFCIntent(intent))
        {
            // Rotation is blocked while the dialog and connection are active and is released in
            // the callback, so a rotation cannot recreate the activity in the middle of a
            // connection.
            Util.lockScreenOrientation(this, true);
            final NFCUtil.connectProgressDialogFragment PrgDialog = new NFCUtil.connectProgressDialogFragment();
            PrgDialog.show(this.getFragmentManager(), TAG);
            
            NFCUtil.connectPrinterByNFC((Intent)intent.clone(), this, new NFCUtil.connectByNFCCallbacks() {
            
                @Override
                public void onConnectionFinished(int result)
                {
                    if (PrgDialog != null)
                        PrgDialog.dismiss();
                    
                    Util.lockScreenOrientation(StartScanActivity.this, false);

                    // On success the scan starts through the Handler. The two listed errors show
                    // alerts, and any other result only dismisses the dialog.
                    if (result == PrinterRegisterNFC.RESULT_SUCCESS)
                    {
                        Message msg = new Message();
                        msg.arg1 = 0;
                        handle.sendMessage(msg);
                    }
                    else if (result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_SUPPORTED)
                    {
                        SelectPrinterActivity.showAlertForUnsupportPrinter(StartScanActivity.this);
                    }
                    else if (result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_FOUND)
                        SelectPrinterActivity.showAlert(StartScanActivity.this);
                }
            });
        }
    }
}

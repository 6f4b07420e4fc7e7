/*
 * Runs one scan while showing a spinner dialog. Once a printer is known to be selected, onStart
 * initializes MORAL exactly once, and its success callback starts SDScanService with the CSB
 * extras taken from the launching intent. The service reports back through the "Scan_Completed"
 * and "Scan_Finished_with_Error" broadcasts, which the registered receiver turns into an error
 * alert, a cancelled finish, or a launch of ScanPreviewActivity. The preview's result code is then
 * returned as this activity's result. Cancelling sets the shared isCanceled flag, replaces the
 * spinner with an aborting dialog, and sends a cancel request to the service; later callbacks read
 * that flag so they finish cancelled instead of continuing.
 */
package com.selnenia.documenthub.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.SelectPrinterInfo;

import java.io.File;
import java.util.ArrayList;

import moral.CLog;
import moral.CMoral;
import moral.CServiceLog;
import moral.IMoralInitializationListener;
import moral.IPipedServiceLogOutput;

public class InScanningActivity extends Activity {

	public static final String KEY_SCANNEDFILES = "Scanned_Files";
	public static final String KEY_STORED_PATH = "Scan_Stored_Path";
	
	private MyBroadcastReceiver _receiver;
	private static String TAG = "InScanningActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_scanning);

		getActionBar().setIcon(R.drawable.ic_action);

		final Intent intent = getIntent();
		// serviceid and containerid are only read for CSB scans; otherwise they stay null and
		// startScanService forwards them as null extras.
		isCSB = intent.getBooleanExtra("IS_SCANTOCSB", false);
		if (isCSB) {
			serviceid = (String)intent.getCharSequenceExtra("SERVICE_ID"); 
			containerid = (String)intent.getCharSequenceExtra("POSITION"); 
		}  
		// _context must be assigned before showProgressDialog, because the dialog and its cancel
		// handlers build on it.
		_context = this;

		showProgressDialog();

		_receiver = new MyBroadcastReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Scan_Completed");
		intentFilter.addAction("Scan_Finished_with_Error");

		// Registered here and unregistered in onDestroy, so broadcasts are handled for the whole
		// life of the activity.
		registerReceiver(_receiver, intentFilter);

		checkOcrAndFileType();
	}

	/**
	 * Forces the "ScanOCRFileType" preference to "off" when the scan format is PNG, or JPEG below
	 * KITKAT. For example, an engine value other than "off" with format "image/png" is rewritten
	 * to "off", while any other format keeps the stored engine.
	 */
	private void checkOcrAndFileType() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String engineNO = "off";
		String engine = prefs.getString("ScanOCRFileType", engineNO);
		if (!engine.equals(engineNO)) {
			String fType = prefs.getString("ScanFormatType", "image/jpeg");
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (fType.equals("image/png")) {
				prefsEditor.putString("ScanOCRFileType", engineNO); 
				prefsEditor.commit();
			} else if (fType.equals("image/jpeg") && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				prefsEditor.putString("ScanOCRFileType", engineNO); 
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void showProgressDialog() {
		_progressDialog = new ProgressDialog(_context);
		_progressDialog.setMessage(_context.getString(R.string.indicator_Scan_Start));
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back-button cancel and the negative button run the same three steps: set the flag,
		// swap the dialog, and ask the service to stop.
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "canceled. on back button.");

				isCanceled = true;

				changeCancelProgress();

				Intent stop_intent = new Intent(_context, SDScanService.class);
				stop_intent.putExtra("Scan_Canceled", true);
				// Cancellation is a new start request to the same service carrying the
				// "Scan_Canceled" extra, not a stopService call.
				startService(stop_intent);

			}

		});
		_progressDialog.setCancelable(true);

		DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int whichButton) {

				isCanceled = true;

				changeCancelProgress();

				Intent stop_intent = new Intent(_context, SDScanService.class);
				stop_intent.putExtra("Scan_Canceled", true);
				startService(stop_intent);
			}
		};

		_progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel_scan), btnListener);
		_progressDialog.show();

	}

	private boolean isCanceled = false;
	private boolean _moralInitRequested = false;

	private boolean isCSB = false;
	private String serviceid = null;
	private String containerid = null;

	@Override
	public void onStart() {
		super.onStart();

		// Without a selected printer, no scan starts; the alert shown instead finishes the
		// activity as cancelled when it is dismissed.
		boolean selectedPrinter = (SelectPrinterInfo
				.getPrefsPrinterSelectBy(this) != SelectPrinterInfo.Printer_SelectBy.No_Select);

		if (selectedPrinter) {
			// The flag keeps MORAL from being initialized again when onStart runs a second time.
			if (!_moralInitRequested) {
				_moralInitRequested = true;
				CMoral.initialize(this, new MyMoralInitializationListener());
			}
		} else {

			showAllartDialog();
		}
	}
	private ProgressDialog _progressDialog = null;
	private Context _context = null;

	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String message = bundle.getString("message");
				String action = intent.getAction();
				// Broadcasts lacking extras, a message or an action are ignored, and the progress
				// dialog stays up.
				if (null == message || null == action) {
					return;
				}
				// This dismisses whichever dialog is current, the start spinner or the aborting
				// one set by changeCancelProgress.
				_progressDialog.dismiss();

				if (action.equals("Scan_Finished_with_Error")) {
					if (isCanceled) {
						finish(RESULT_CANCELED);
					} else {
						showAlert(getString(R.string.err_scan_title_fail), message);
					}
				} else {

					Log.d(TAG, message);

					ArrayList<Uri> scannedFileUris = intent.getParcelableArrayListExtra(KEY_SCANNEDFILES);
					String path = intent.getStringExtra(KEY_STORED_PATH);

					// A scan that completes after cancellation still produced files, so its stored
					// directory is removed before finishing.
					if (isCanceled) {
						deleteTempFiles(path);
						finish(RESULT_CANCELED);
					} else {
						Intent storageintent = new Intent(context, ScanPreviewActivity.class);

						storageintent.putParcelableArrayListExtra(KEY_SCANNEDFILES, scannedFileUris);
						storageintent.putExtra(KEY_STORED_PATH, path);

						// Request code 1 is the one onActivityResult maps to finish(resultCode).
						InScanningActivity.this.startActivityForResult(storageintent, 1);

					}

				}

			}

		}
	}

	private Intent scanService = null;

	/**
	 * The extras repeat those read from the launching intent in onCreate.
	 */
	private void startScanService() {

		scanService = new Intent(this, SDScanService.class);
		scanService.putExtra("IS_SCANTOCSB", isCSB);
		scanService.putExtra("SERVICE_ID", serviceid);
		scanService.putExtra("POSITION", containerid);
		startService(scanService);
	}

	private void showAllartDialog() {
		showAlert(null, "No Printer Selected.");
	}

	private class MyMoralInitializationListener implements
	IMoralInitializationListener {

		@Override
		public void onMoralInitialized() {

			// Covers a cancel made while MORAL was still initializing, so the scan service is
			// never started.
			if (isCanceled) {
				finish(RESULT_CANCELED);
				return;
			}
			Log.i(TAG, "MORAL initialized.");
			CLog.showDebugLog(10);
			CLog.readServiceLog(10, new IPipedServiceLogOutput() {

				@Override
				public void write(CServiceLog thelog) {
					Log.println(Log.ASSERT, "SERVICE_LOG", thelog.toString());
				}

				@Override
				public void close() {
				}
			});
			// The scan starts only after MORAL reports success; on failure, the alert's dismissal
			// finishes the activity instead.
			startScanService();

		}

		@Override
		public void onMoralInitializationFailed(String reason) {
			Log.i(TAG, "MORAL initialization Failed. reason: " + reason);
			showAlert("MORAL failed", reason);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dialog cleanup and receiver removal pair with the setup in onCreate; CMoral.shutdown
		// matches the initialize in onStart.
		_progressDialog.dismiss();
		unregisterReceiver(_receiver);

		if (_progressDialog != null) {
			_progressDialog.cancel();
		}
		CMoral.shutdown();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 1:
			// The preview's result code, including RESULT_CANCELED, becomes this activity's
			// result.
			finish(resultCode);
			break;
		}

	}

	private void showAlert(String inTitle, String inMessage) {
		final AlertDialog theAlertDialog = new AlertDialog.Builder(this).setMessage(inMessage).setPositiveButton("OK", null).create();
		if (inTitle != null) {
			theAlertDialog.setTitle(inTitle);
		}

		// Every dismissal, whether by the OK button or otherwise, ends the activity with
		// RESULT_CANCELED, so each alert is terminal.
		theAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish(Activity.RESULT_CANCELED);
			}
		});
		theAlertDialog.show();

	}

	/**
	 * Clears one level only: the directory's direct children are deleted, then the directory
	 * itself; a null or missing path does nothing.
	 */
	private void deleteTempFiles(String path) {
		if (null != path) {
			File dir = new File(path);
			if (dir.exists()) {
				File[] tmpList = dir.listFiles();
				if (null != tmpList) {
					for (File tmpFile : tmpList) {
						tmpFile.delete();
					}
				}
				dir.delete();
			}
		}
	}

	private void changeCancelProgress() {

		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}

		// No aborting dialog is shown once the activity is finishing, so none is left open after
		// it closes.
		if (!isFinishing()) {
			_progressDialog = new ProgressDialog(_context);
			_progressDialog.setMessage(getString(R.string.print_now_abourting));
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.show();
		}
	}

	/**
	 * Sets an empty result intent, so callers get only the result code.
	 */
	private void finish(int resultCode) {
		Intent intent = new Intent();
		setResult(resultCode, intent);
		finish();

	}

}

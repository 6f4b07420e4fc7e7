/*
 * Serves as the home screen: its tiles open printing, scanning, the web view and printer
 * selection, and its menu swaps between login and logout. On launch it shows the license screen
 * when LicenseActivity reports a new version, and otherwise the CSB login. The license result then
 * leads on to the login if needed. A successful login starts a background thread calling
 * cashServices. A document picked in the system chooser is copied into the external cache folder
 * and opened in PrintPreviewActivity. NFC intents, both at launch and in onNewIntent, are passed
 * to NFCUtil to connect a printer, and onDestroy logs out, deletes the cache folder and cancels
 * NFC registration.
 */
package com.selnenia.documenthub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBLoginActivity;
import com.selnenia.documenthub.csb.CSBMenuActivity;
import com.selnenia.documenthub.devices.PrinterRegisterNFC;
import com.selnenia.documenthub.devices.SelectPrinterActivity;
import com.selnenia.documenthub.documents.SelectDocumentActivity;
import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.scan.StartScanActivity;
import com.selnenia.documenthub.utils.NFCUtil;
import com.selnenia.documenthub.utils.Util;
import com.selnenia.documenthub.web.WebActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {

	//Request code for starting file explore Activity
	private static int KITKAT_FILE_OPEN = 2525;
	/**
	 * Request code for SelectDocumentActivity; onActivityResult tells results apart by comparing
	 * against this, KITKAT_FILE_OPEN, the literal 2 used for the license screen and
	 * CSBLoginActivity.REQUEST_CODE.
	 */
	private static int FILE_OPEN = 2500;
	//for Logcat
	private static String TAG = "MainActivity";
	//Context
	private Context mContext = null;
			
	//Settings for the RatingDialog
	private String RATING_COUNTER = "RatingCounter"; 
	/**
	 * Number of counted calls before the rating dialog appears; the stored counter runs from 0 up
	 * to this value, and -1 means the dialog is never shown again.
	 */
	private int RATING_DISPLAY_CYCLE = 10;	
	
	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Set context
		mContext = this;
		
		// Check Android version and finsh if android versao is lower than 4.0
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			finish();
		}
		 
		//Set ActionBar settings
		getActionBar().setTitle(getString(R.string.home_title));
		// A transparent drawable in place of the icon leaves the action bar showing only the
		// title.
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		//Set menu onClickListener
		LinearLayout layout_tile_print = (LinearLayout) findViewById(R.id.act_main_linear_print);
		LinearLayout layout_tile_scan = (LinearLayout) findViewById(R.id.act_main_linear_scan);
		LinearLayout layout_tile_web = (LinearLayout) findViewById(R.id.act_main_linear_web);

		LinearLayout layout_tile_device = (LinearLayout) findViewById(R.id.act_main_linear_device);
		
		layout_tile_print.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickPrintIcon();
			}
		});
		layout_tile_scan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickScanIcon();
			}
		});
		layout_tile_web.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickWebIcon();
			}
		});
		layout_tile_device.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				openDeviceMonitor();
			}
		});

		Intent intent = getIntent();
		if( NFCUtil.isNFCIntent( intent ) ) {
			// A clone of the launch intent is handed over with a null callback, so an NFC launch
			// connects without the progress dialog and result alerts that onNewIntent adds.
			NFCUtil.connectPrinterByNFC((Intent)intent.clone(), this, null);
		}
		// Runs last so the license or login screen opens on top of the fully wired home screen.
		displayInitMessage();
	}

	private void openDeviceMonitor() {
		Intent intent = new Intent(this, SelectPrinterActivity.class);
		startActivity(intent);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Logout CSB login section
		CSBAccess.logoutCSB(this);
	
		// Delete cache folder
		File cacheDif = getExternalCacheDir();
		// Removes the copies that getFileFromUri wrote into the external cache folder, so picked
		// documents do not outlive this activity.
		Util.deleteFileOrDir(cacheDif);
		
		// Stops any NFC registration still running once the home screen is gone.
		NFCUtil.cancelRegister( );
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {    
		super.onConfigurationChanged(newConfig);  
	}
	/**
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * onPrepareOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Exactly one of login and logout is visible at a time, chosen from the current CSB login
		// state each time the menu is prepared.
		super.onPrepareOptionsMenu(menu);
		
		MenuItem menuLogin = menu.findItem(R.id.act_main_menu_login);
		MenuItem menuLogout = menu.findItem(R.id.act_main_menu_logout);

		// Check login information
		if(!CSBAccess.checkCSBLogin(this)){
			// Login is not ok.
			menuLogin.setVisible(true);
			menuLogout.setVisible(false);
		}else{
			// Login is ok.
			menuLogin.setVisible(false);
			menuLogout.setVisible(true);
		}
		return true;
	}	
	
	/**
	 * onMenuItemSelected
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		// Handled items return true after the switch; unknown ids return false so the framework
		// can deal with them.
		switch (item.getItemId())
		{
		case R.id.act_main_menu_login:
		{
			Intent intent = new Intent(this, CSBLoginActivity.class);
			startActivityForResult(intent, CSBLoginActivity.REQUEST_CODE);
			break;
		}
		case R.id.act_main_menu_logout:
		{
			CSBAccess.logoutCSBwithPWClear(this);
			
			break;
		}
		case R.id.act_main_menu_settings:
		{
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.act_main_menu_faq:
		{
			Intent intent = new Intent(this, FAQActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.act_main_menu_about:
		{
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.act_main_menu_camera:
		{
			// The camera screen opens only when the device has a camera and some app resolves an
			// image-capture intent; otherwise the tap does nothing.
			if(checkCameraCapability(this)){
				Intent intent =new Intent(this, CameraActivity.class);
				startActivity(intent);
			}
			break;
		}
		default:
			return false;
		}
		return true;
	}
	

	
	/**
	 * Click Print Icon
	 */
	public void onClickPrintIcon(){
		// Check version
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && !CSBAccess.checkCSBLogin(this)) {
			// Use ACTION_OPEN_DOCUMENT (API level >= 19) to start the
			// system file chooser.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Any MIME type is accepted here; the type is filtered afterwards by the file name's
			// extension in onActivityResult.
			intent.setType("*/*");
			startActivityForResult(intent, KITKAT_FILE_OPEN);
		}else{
			// old file explorer
			Intent intent = new Intent(this, SelectDocumentActivity.class);
			startActivityForResult(intent, FILE_OPEN);
		}
	}

	/**
	 * Click Scan Icon
	 */
	public void onClickScanIcon(){
		Intent intent = new Intent(this, StartScanActivity.class);
		startActivity(intent);
	}
	
	public void onClickKitkatFilePrint(){
		Intent intent = new Intent(this, CSBMenuActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Click Web Icon
	 */
	public void onClickWebIcon(){
		Intent intent = new Intent(this, WebActivity.class);
		// The same WebActivity serves both the web tile and Gmail printing; only this boolean
		// extra tells them apart.
		intent.putExtra(WebActivity.KEY_IS_GMAIL_PRINT, false);
		startActivity(intent);
	}
	
	/**
	 * onClickGmailIcon
	 */
	public void onClickGmailIcon(){
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra(WebActivity.KEY_IS_GMAIL_PRINT, true);
		startActivity(intent);
	}
	
	/**
	 * Chooses between the license screen and the login. The license screen uses request code 2,
	 * and its OK result opens the login in onActivityResult. Because of this, a first run shows
	 * the license and then the login, never both at once.
	 */
	private void displayInitMessage(){
		// Check First Launch
    	if(LicenseActivity.isNewVersion(this)){
    		// This version is run by first time after install.
    		// Display EULA screen.
    		Intent intent = new Intent(this,LicenseActivity.class);
    		this.startActivityForResult(intent, 2);
    	}else {
    		// Display login popup when Login information is not correct.
    		if(!CSBAccess.checkCSBLogin(this)){
	    		// This version is not run by first time after install.
	    		// Display Login Screen is customer not logged in.
	    		Intent intent = new Intent(this,CSBLoginActivity.class);
	    		this.startActivityForResult(intent, CSBLoginActivity.REQUEST_CODE);
			}
    	}
	}
	
	/**
	 * Counts calls in shared preferences and shows the dialog on the call after the counter
	 * reaches 10. Starting from 0, ten calls raise it to 10 and the eleventh shows the dialog
	 * without incrementing. Rate or No store -1, which matches neither branch, so counting stops
	 * for good. Remember me later stores 0, so the dialog returns after ten more calls. The editor
	 * is created up front and captured by the button listeners.
	 */
	private void displayRatingDialog(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor prefEditor = sharedPrefs.edit();
		int counter = sharedPrefs.getInt(RATING_COUNTER, 0);

		// Show rating dialog per 10 times.
		if(counter == RATING_DISPLAY_CYCLE){
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.title_dlg_rating);
			dlg.setMessage(R.string.dlg_rating_message);
			dlg.setPositiveButton(getString(R.string.dlg_rating_btn_rate), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefEditor.putInt(RATING_COUNTER, -1);
					prefEditor.commit();

					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.selnenia.documenthub");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			dlg.setNegativeButton(getString(R.string.dlg_rating_btn_no), new DialogInterface.OnClickListener() {			
				// If negative button is pushed, rating dialog is never displayed.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefEditor.putInt(RATING_COUNTER, -1);
					prefEditor.commit();
				}
			});
			dlg.setNeutralButton(R.string.dlg_rating_btn_remember, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefEditor.putInt(RATING_COUNTER, 0);
					prefEditor.commit();
				}
			});
			dlg.show();
		}else if(counter != -1){
			counter++;
			prefEditor.putInt(RATING_COUNTER, counter);
			prefEditor.commit();
		}		
	}
	
	/**
	 * Return result function.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The return result of login screen
		if(requestCode == CSBLoginActivity.REQUEST_CODE)
		{
			// A back press on the login screen closes the home screen as well; any other result
			// runs cashServices on a new thread, but only if the login check now passes.
			if(resultCode == CSBLoginActivity.RESULT_BACK_KEY){
				// Click Back Hardware Button on LoginActivity.
				finish();
			}
			else{
				if(CSBAccess.checkCSBLogin(this)){
					final Activity activity = this;
					Thread csbThread = new Thread(new Runnable(){
						public void run() {
							CSBAccess csb = new CSBAccess(activity);
							csb.cashServices(activity);
						}
					});
					csbThread.start();
				}
			}
		}
		else if(requestCode == 2) {
			// Cancelling the license screen closes the app's home screen; accepting it continues
			// to the login when the user is not already logged in.
			if(resultCode == Activity.RESULT_CANCELED) {
				// Click Back Hardware Button on EULAActivity.
				finish();
			}else if(resultCode == Activity.RESULT_OK){
				if(!CSBAccess.checkCSBLogin(this)){		
					Intent intent = new Intent(this,CSBLoginActivity.class);
					this.startActivityForResult(intent, CSBLoginActivity.REQUEST_CODE);
				}
			}
		}
		//check file location 
		else if(requestCode == KITKAT_FILE_OPEN && resultCode == Activity.RESULT_OK) {
			Cursor returnCursor =
					null;
			if(data != null) {
				// The picked content URI is queried for its display name, which is later used both
				// to choose the handling path and to name the cached copy.
				returnCursor = getContentResolver().query(data.getData(), null, null, null, null);
			}


			if(data != null && returnCursor != null) {
				returnCursor.moveToFirst();
				final String displayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				returnCursor.close();
				// With no dot, lastIndexOf returns -1 and substring(0) yields the whole name, so a
				// name like "README" falls through to the unsupported message. With several dots
				// only the last part counts, so "report.final.PDF" gives "PDF", which matches
				// because the comparisons ignore case.
				int lastDot = displayName.lastIndexOf(".");
				String ext = displayName.substring(lastDot + 1);
				final Uri uri = data.getData();
				// Created on the main thread so that alerts posted from the worker threads run on
				// the UI thread.
				final Handler handler = new Handler();

				// pdf
				if(ext.equalsIgnoreCase("pdf") ||		// pdf
						ext.equalsIgnoreCase("jpg") ||		// jpeg
						ext.equalsIgnoreCase("jpeg") ||		// jpeg
						ext.equalsIgnoreCase("png")			// png
						){

					// PDF and image files go to the preview with DOCUMENT_SOURCE 2. The thread is
					// started before the dialog is configured and shown, and the worker dismisses
					// the dialog on both success and failure.
					final ProgressDialog progressDialog = new ProgressDialog(this);
					Thread pdfThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								if(uri != null && displayName != null){
									File pdfFIle = getFileFromUri(uri, displayName);
									if (pdfFIle != null){
										Intent intent = new Intent(MainActivity.this, PrintPreviewActivity.class);
										intent.putExtra("DOCUMENT_SOURCE", 2);
										intent.putExtra("DOCUMENT_PATH", pdfFIle.getPath());
										progressDialog.dismiss();
										startActivity(intent);
									}
									else{
										// A null result from getFileFromUri means the copy failed;
										// throwing here reuses the same dismiss-and-alert path as
										// a real I/O error.
										throw new IOException();
									}
								}
							}catch(IOException e){
								e.printStackTrace();
								progressDialog.dismiss();
								handler.post(new Runnable(){
									@Override
									public void run() {
										showAlert(getString(R.string.err_seldoc_title_file), getString(R.string.err_seldoc_msg_file));										
									}
								});
							}											
						}
					});
					pdfThread.start();
					progressDialog.setMessage(getString(R.string.act_preview_msg_download));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
				
				// Office documents
				else if(ext.equalsIgnoreCase("doc") ||
						ext.equalsIgnoreCase("docx") ||
						ext.equalsIgnoreCase("xls") ||
						ext.equalsIgnoreCase("xlsx") ||
						ext.equalsIgnoreCase("ppt") ||
						ext.equalsIgnoreCase("pptx") 
						){
					
					
					// Office files go to the preview with DOCUMENT_SOURCE 4. Here the dialog is
					// shown before the copy thread starts.
					final ProgressDialog progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage(getString(R.string.act_preview_msg_download));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
					progressDialog.show();
					Thread officeThread = new Thread(new Runnable() {
						@Override
						public void run() {
							File targetFIle = null;
							try {
								// Office files are copied on this worker thread while the progress
								// dialog is shown.
								targetFIle = getFileFromUri(uri, displayName);
							} catch (IOException e) {
								e.printStackTrace();
								handler.post(new Runnable(){
									@Override
									public void run() {
										showAlert(getString(R.string.err_seldoc_title_file), getString(R.string.err_seldoc_msg_file));
									}
								});
							}
							// Runs after both success and failure; a failed copy leaves targetFIle
							// null, so only the posted alert follows and no preview opens.
							progressDialog.dismiss();
							if(targetFIle != null) {
								Intent intent = new Intent(MainActivity.this, PrintPreviewActivity.class);
								intent.putExtra("DOCUMENT_SOURCE", 4);
								intent.putExtra("DOCUMENT_PATH", targetFIle.getPath());
								startActivity(intent);
							}
						}
					});
					officeThread.start();
				}
				
				//other
				else{
					// Anything outside the listed extensions only gets a short toast; no copy is
					// made.
					Toast.makeText(this, R.string.cmn_txt_msg_not_support, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * abstruct file from content uri
	 * @param uri source uri
	 * @param filename name of the file created in the cache folder
	 * @return return file if deracting file is successfull, else return null
	 * @throws IOException 
	 */
	private File getFileFromUri(Uri uri, String filename) throws IOException{

		File mTmp = null;
		// Opening the stream happens before the try block, so a failure here propagates as an
		// IOException to the caller instead of returning null.
		InputStream fin = getContentResolver().openInputStream(uri);

		// Keep only the last path segment so the file stays inside the cache folder
		mTmp = new File(getExternalCacheDir(), new File(filename).getName());
		// A file left over from an earlier pick with the same name is removed first, so the new
		// copy replaces it.
		if (mTmp.exists()){
			mTmp.delete();
		}
		Log.d(TAG, "save tmp file:" + mTmp.getAbsolutePath());
		
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(mTmp);
			byte[] buffer = new byte[1024];
		    // Copies in 1024-byte chunks until read returns -1 at end of stream, writing only the
		    // count actually read each time.
		    while(true){
		            int count = fin.read(buffer);
		            if( count == -1) {
		            	Log.d(TAG, "copy end");
		                break;
		            }
		            fos.write(buffer, 0, count);
		        }
		}catch (Exception ex){
			ex.printStackTrace();
			// Any exception during the copy yields null instead of a partial file path; the
			// finally block still closes both streams before the return takes effect.
			return null;
		}finally{
			// Logged on every exit, including after a failed copy.
			Log.d(TAG, "copy complete");
			if(fos != null){
				try{
					fos.close();
				}
				catch (Exception ex){
					Log.e(TAG, "fos close error." + ex.getMessage());
				}
			}
			if(fin != null ){
				try{
					fin.close();
				}catch (Exception ex){
					Log.e(TAG, "fin close error." + ex.getMessage());
				}
			}
		}
		return mTmp;
	}
	
	private void showAlert(String title, String message){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The only button simply closes the alert; no further action follows.
				dialog.cancel();
			}
		});
		dlg.show();
	}
	private boolean checkCameraCapability(Context context)
	{
		boolean hasCamera = false;
		PackageManager manager = context.getPackageManager();
		if(manager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A camera feature alone is not enough: an app must also resolve ACTION_IMAGE_CAPTURE
			// for the result to be true.
			if(intent.resolveActivity(getPackageManager()) != null) {
				hasCamera = true;
			}
		}
		return hasCamera;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		if( NFCUtil.isNFCIntent( intent ) ) {
			// NFC intents that arrive while this activity already exists show a progress dialog
			// until the connection callback returns.
			final NFCUtil.connectProgressDialogFragment PrgDialog = new NFCUtil.connectProgressDialogFragment();
			PrgDialog.show( getFragmentManager(), TAG );
			NFCUtil.connectPrinterByNFC((Intent)intent.clone(), this, new NFCUtil.connectByNFCCallbacks(){
				@Override
				public void onConnectionFinished(int result){
					if( PrgDialog != null ) PrgDialog.dismiss();
					// Only the unsupported-printer and printer-not-found results produce an alert;
					// every other result just closes the progress dialog.
					if(result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_SUPPORTED ) {
						SelectPrinterActivity.showAlertForUnsupportPrinter(MainActivity.this);
					} else if( result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_FOUND ) {
						SelectPrinterActivity.showAlert(MainActivity.this);
					}
				}
			});
		}
	}
}

/*
 * Runs a print preview screen built from two fragments: an image fragment whose arguments come
 * from the launching intent's extras, and a print settings list fragment that is rebuilt whenever
 * new values arrive. The image fragment reports the print file path, preview folder and
 * reference-directory flag through onPreviewCompleted. The activity keeps these and a
 * print-suspending flag in its fields, saves them across recreation and passes them to each new
 * list fragment. While the activity is resumed, NFC foreground dispatch sends tag intents to it;
 * onNewIntent then connects a printer and tells the list fragment when that succeeds, while
 * ACTION_SEND intents restart the image fragment instead. Back presses go to the image fragment
 * first, and the result of the REQUESTCODE_PRINT request decides where navigation goes next.
 */
package com.selnenia.documenthub.print;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.selnenia.documenthub.MainActivity;
import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.PrinterRegisterNFC;
import com.selnenia.documenthub.devices.SelectPrinterActivity;
import com.selnenia.documenthub.utils.NFCUtil;
import com.selnenia.documenthub.utils.Util;

/**
 * PrintPreviewActivity: activity for print preview. 
 * 
 * The preview page image is shown by PreviewImageFragment,
 * while the print settings list is shown by PreviewListFragment.
 * 
 * This activity controls these fragments, which exchange information with this Activity
 * using the PreviewFragmentListener and ListFragmentListener interfaces.
 * 
 * Bundle of arguments below is used by this activity:
 * <pre> 
 * Arguments for PreviewListFragment:
 * .BUNDLE_KEY_PRINT_FILE_PATH
 * .BUNDLE_KEY_PREVIEW_FOLDER_PATH
 * .BUNDLE_KEY_IS_REFERENCE_DIR
 * .BUNDLE_BUTTON_PUSHED_FLAG
 * 
 * Arguments for PreviewImageFragment
 * .extras of the received intent
 * .BUNDLE_KEY_INTENT_ACTION
 * .BUNDLE_KEY_INTENT_TYPE
 * </pre>
 */

public class PrintPreviewActivity extends FragmentActivity implements PreviewFragmentListener, ListFragmentListener {
    
	/**
	 * Used as the log tag and also as the tag of the NFC progress dialog shown in onNewIntent.
	 */
	private  String TAG = "PrintPreviewActivity";
	/**
	 * Serves as a key in the list fragment's arguments and in the saved instance state, both for
	 * mIsPrintSuspending.
	 */
	public static final  String BUNDLE_BUTTON_PUSHED_FLAG = "bundle_button_pushed_flag"; 
	
    public static final String BUNDLE_KEY_PRINT_FILE_PATH = "bundle_key_print_file_path";
    public static final String BUNDLE_KEY_IS_REFERENCE_DIR = "bundle_key_is_reference_dir";
    public static final String BUNDLE_KEY_PREVIEW_FOLDER_PATH = "bundle_key_preview_folder_path";
	public static final String TAG_FRAGMENT_PREVIEW_LIST = "tag_fragment_preview_list";
    public static final String TAG_FRAGMENT_PREVIEW_IMAGE = "tag_fragment_preview_image";
	
	/** Intent action */
	public static final String BUNDLE_KEY_INTENT_ACTION = "bundle_key_intent_action";
	/**  Intent type */
	public static final String BUNDLE_KEY_INTENT_TYPE = "bundle_key_intent_type";
	
	/** Document type for local files */
	public static final int DOCUMENTTYPE_LOCAL = 0;
	/** Document type for Cloud Storage Browser files */
	public static final int DOCUMENTTYPE_CSB = 1;
	/** Document type for no-copy files */ 
	public static final int DOCUMENTTYPE_NOCOPY = 2;
	/** Document type for files shared via contents sharing */
	public static final int DOCUMENTTYPE_SHARE_CONTENTS = 3;
	/** Document type for convenience-print files */ 
	public static final int DOCUMENTTYPE_CONVENIENCE_PRINT = 4;
	/** Document type for Web Print  */ 
	public static final int DOCUMENTTYPE_WEB_PRINT = 5;
	
	/**
	 * Null until onPreviewCompleted supplies a path; the same holds for the next three fields,
	 * which stay null or false until then.
	 */
	private String mPrintFilePath = null;
	private String mPreviewFolderPath=null;
	private boolean mIsReferenceDirectory =false;
	private boolean mIsPrintSuspending = false;
	
	/**
	 * NfcAdapter.getDefaultAdapter returns null on devices without NFC, so every NFC call below
	 * checks this field first.
	 */
	private NfcAdapter mNfcAdapter = null;
	
	/**
	 * onActivityResult matches this code to recognise the print result.
	 */
	protected static final int REQUESTCODE_PRINT = 0x33;  
    
	/**
	 * Foreground dispatch settings: built once in onCreate and passed to enableForegroundDispatch
	 * on each resume.
	 */
	PendingIntent mPendingIntent;
    private IntentFilter[] mIntentFilterNFC;
    String[][] mTechList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       
		setContentView(R.layout.activity_print_preview);
	
        getActionBar().setIcon(R.drawable.ic_action);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	
		// create List and Image Preview Fragments
		if(savedInstanceState == null)
		{
		    createListFragment();
		    createImageFragment(getIntent());
		}
		else
		{
		    mIsPrintSuspending = savedInstanceState.getBoolean(BUNDLE_BUTTON_PUSHED_FLAG);
	        mPrintFilePath = savedInstanceState.getString(BUNDLE_KEY_PRINT_FILE_PATH);
	        mPreviewFolderPath = savedInstanceState.getString(BUNDLE_KEY_PREVIEW_FOLDER_PATH);
	        mIsReferenceDirectory = savedInstanceState.getBoolean(
                    BUNDLE_KEY_IS_REFERENCE_DIR);
		}
	
		if (mNfcAdapter == null)
		{
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }

        // NFC foreground dispatch setup
         mPendingIntent  = PendingIntent.getActivity(this, 0, new Intent(this,getClass()),0);
   
		 mIntentFilterNFC = new IntentFilter[]{ new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                 new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                 new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
         };

         // An inner tech array requires every listed technology, so a tag must expose both NfcA
         // and Ndef to match this list.
         mTechList = new String[][]{new String[]{NfcA.class.getName(),Ndef.class.getName()}};
         
	}
	
	
	/**
	 * Add Image Fragment
	 */
	private void createImageFragment(Intent intent)
	{
		
		// The action and type are copied into the extras so that the image fragment receives them
		// together with the intent's other values.
		String action = intent.getAction();
		String type = intent.getType();
		
		Bundle bArgs = intent.getExtras();
		
		// An intent without extras leaves bArgs null, so the fragment gets null arguments and
		// neither the action nor the type is passed on.
		if (bArgs != null) {
			bArgs.putString(BUNDLE_KEY_INTENT_ACTION, action);
			bArgs.putString(BUNDLE_KEY_INTENT_TYPE, type);
		}
		Fragment fragment= new PreviewImageFragment();
		fragment.setArguments(bArgs);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Add Image Fragment
		fragmentTransaction.add(R.id.act_preview_frg_imagecontainer,fragment, TAG_FRAGMENT_PREVIEW_IMAGE);
		fragmentTransaction.commit();
         
	}
	
	
	/**
	 * The first list fragment gets null paths and a false flag because no preview has finished
	 * yet; updateListFragmentProcess replaces it once values arrive.
	 */
	private void createListFragment()
	{
		// Create Argument Bundle
		
		Bundle listArgs = new Bundle();
		listArgs.putString(BUNDLE_KEY_PRINT_FILE_PATH, null);
		listArgs.putString(BUNDLE_KEY_PREVIEW_FOLDER_PATH, null);
		listArgs.putBoolean(BUNDLE_KEY_IS_REFERENCE_DIR, false);
		
		Fragment fragment= new PreviewListFragment();
		fragment.setArguments(listArgs);
		
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Add List Fragment
		fragmentTransaction.add(R.id.act_preview_frg_listcontainer,fragment, TAG_FRAGMENT_PREVIEW_LIST);
		fragmentTransaction.commit();
         
	}
	
	/**
	 * Removes the fragment registered under the given tag; onNewIntent calls this before it adds a
	 * replacement image fragment.
	 */
	private void removeFragment(String key){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        fragmentTransaction.remove(fragmentManager.findFragmentByTag(key));
        fragmentTransaction.commit();
    }
	
	
	/**
	 * if The OS is killed the process under back ground, 
	 * the value is stored in order to refer at post process.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		  
		// Matches the restore branch in onCreate, so these four fields survive process death.
		outState.putBoolean(BUNDLE_BUTTON_PUSHED_FLAG, mIsPrintSuspending);
		outState.putBoolean(BUNDLE_KEY_IS_REFERENCE_DIR, mIsReferenceDirectory);
		outState.putString(BUNDLE_KEY_PRINT_FILE_PATH, mPrintFilePath);
		outState.putString(BUNDLE_KEY_PREVIEW_FOLDER_PATH, mPreviewFolderPath);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    if (mNfcAdapter != null)
	    {
	         // Foreground dispatch must be disabled again before the activity pauses, so onPause
	         // undoes this call.
	         mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilterNFC, mTechList);
	    }
	}
	
	@Override
	protected void onStart(){
	    super.onStart();
	}
	
	@Override
	protected void onPause(){
	    if (mNfcAdapter != null) {
	        mNfcAdapter.disableForegroundDispatch(this);
	         
	    }
	    super.onPause();
	}
	
	@Override
	protected void onStop(){
	    super.onStop();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_print_preview, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
        switch(item.getItemId()) {
	
        // The Up button finishes this activity instead of navigating to a parent.
        case android.R.id.home:
			finish();
			break;
        default:
			result = super.onOptionsItemSelected(item);
	        break;
		}
		
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    return super.onMenuItemSelected(featureId, item);
	}
	
	
	@Override
	public void onBackPressed()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment f=
				fragmentManager.findFragmentByTag(TAG_FRAGMENT_PREVIEW_IMAGE) ;
		
		// If the image fragment implements CancelRequestListener, it handles the back press and
		// the activity does not finish on its own; otherwise the default back handling runs.
		if (f != null && f instanceof CancelRequestListener)
		{
		    ((CancelRequestListener) f).onCancelRequested();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	
	/******************************************************************
	 * Callbacks from Fragments
	 ******************************************************************/
    /**
     * Callback after the preview has been prepared.
     * 
     * Update ListFragment with the given values.
     * @param printFilePath path to the file to print
     * @param previewFolderPath path to the preview folder
     * @param isReferenceDirectory True if the file can be referred 
     * 								even after killing APP.
     */
	@Override
	public void onPreviewCompleted(String printFilePath,
			String previewFolderPath,
			boolean isReferenceDirectory) {
	
	    // The values are stored first so that the rebuilt list fragment and any later saved state
	    // both see them.
	    mPrintFilePath = printFilePath;
	    mPreviewFolderPath = previewFolderPath;
	    mIsReferenceDirectory = isReferenceDirectory;
	    updateListFragmentProcess();
	}
	
	
	/**
	 * Callback that stores whether printing is suspending.
	 */
	@Override
	public void onPrintSuspending(
	        boolean isPrintSuspending) {
	    // Only stored here; the flag takes effect when the next list fragment is built or when
	    // state is saved.
	    mIsPrintSuspending = isPrintSuspending;
	
	}

	@Override
	public void updateListFagment() {
	    updateListFragmentProcess();
	}
	
	/**
	 * The list fragment is rebuilt rather than updated: one transaction removes the tagged
	 * instance and adds a new one whose arguments hold the current fields.
	 */
	private void updateListFragmentProcess(){
	    Bundle listArgs = new Bundle();
        listArgs.putString(BUNDLE_KEY_PRINT_FILE_PATH, mPrintFilePath);
        listArgs.putString(BUNDLE_KEY_PREVIEW_FOLDER_PATH, mPreviewFolderPath);
        listArgs.putBoolean(BUNDLE_KEY_IS_REFERENCE_DIR, mIsReferenceDirectory);
        listArgs.putBoolean(BUNDLE_BUTTON_PUSHED_FLAG, mIsPrintSuspending);
        
        Fragment fragment= new PreviewListFragment();
        fragment.setArguments(listArgs);
	
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        // Remove List Fragment
        fragmentTransaction.remove(fragmentManager.findFragmentByTag(TAG_FRAGMENT_PREVIEW_LIST));
        // Add List Fragment
        fragmentTransaction.add(R.id.act_preview_frg_listcontainer,fragment, TAG_FRAGMENT_PREVIEW_LIST);
        // Fragment callbacks can arrive after onSaveInstanceState, when commit() would throw; if
        // this transaction is lost, the fields themselves are still saved separately.
        fragmentTransaction.commitAllowingStateLoss();
	}

    @Override
    public void onDisplayedPageChanged(int currentPageNo){
    }

	
    @Override
	protected void onNewIntent(final Intent intent) {
		
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		
        // An NFC tag starts a printer connection; any other intent falls through to the
        // ACTION_SEND check.
        if (NFCUtil.isNFCIntent(intent)) {

            Fragment f2 = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_PREVIEW_IMAGE);
            if ((f2 != null) && (f2 instanceof PreviewImageFragment)) {
                PreviewImageFragment f3 = (PreviewImageFragment) f2;
                // No connection is attempted while the image fragment reports that a file is still
                // downloading.
                if (!f3.isDownloadingFile()) {                   
                    // Orientation stays locked while the progress dialog is shown and is released
                    // in onConnectionFinished whatever the result.
                    Util.lockScreenOrientation(this, true);
                    final NFCUtil.connectProgressDialogFragment PrgDialog = new NFCUtil.connectProgressDialogFragment();
                    PrgDialog.show(getFragmentManager(), TAG);
                    
                    // Created on the thread running onNewIntent, so a success message makes
                    // onConnected run there; the list fragment is looked up when the message is
                    // handled, and arg1 is not read.
                    final Handler handle = new Handler() {
                        @Override
                         public void handleMessage(Message msg) {
                         super.handleMessage(msg);
                            Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_PREVIEW_LIST);
                            if ((f != null) && (f instanceof PreviewListFragment)) {
                                PreviewListFragment pf = (PreviewListFragment) f;
                                pf.onConnected();
                            }
                        } 
                    };
                    NFCUtil.connectPrinterByNFC((Intent) intent.clone(), this, new NFCUtil.connectByNFCCallbacks() {

                        @Override
                        public void onConnectionFinished(int result) {
                            if(PrgDialog != null){
                                PrgDialog.dismiss();
                            }
                            Util.lockScreenOrientation(PrintPreviewActivity.this, false);
                            // Success reaches the list fragment through the handler, the two error
                            // codes show alerts, and any other result only dismisses the dialog
                            // and unlocks orientation.
                            if(result == PrinterRegisterNFC.RESULT_SUCCESS){
                                Message msg = new Message();
                                msg.arg1 = 0;
                                handle.sendMessage(msg);
                            } else if ( result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_SUPPORTED){
                                SelectPrinterActivity.showAlertForUnsupportPrinter(PrintPreviewActivity.this);
                            } else if ( result == PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_FOUND){
                                SelectPrinterActivity.showAlert(PrintPreviewActivity.this);
                            }
                        } 
                    });
                }
            }
         } else {
            String action = intent.getAction();
            // The action is compared case-insensitively, and actions other than ACTION_SEND leave
            // the current preview unchanged.
            if(( action != null) && ( action.equalsIgnoreCase(Intent.ACTION_SEND))){
                // restart preview with the new intent
                removeFragment(TAG_FRAGMENT_PREVIEW_IMAGE);
                createImageFragment(intent);
            }
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data){ 
         super.onActivityResult(requestCode, resultCode, data); 
         if(requestCode == REQUESTCODE_PRINT) { 
             if(resultCode == RESULT_OK) {
                 // From Lollipop on, the caller receives RESULT_OK and this activity finishes; on
                 // older versions a Web Print source only finishes, and any other source brings
                 // MainActivity forward with CLEAR_TOP.
                 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                     Intent i = new Intent();
                     setResult(RESULT_OK, i);
                     finish();
                 } else {
                     // A missing DOCUMENT_SOURCE extra reads as 0, which equals
                     // DOCUMENTTYPE_LOCAL.
                     if(getIntent().getIntExtra("DOCUMENT_SOURCE", 0 ) == DOCUMENTTYPE_WEB_PRINT ){
                         finish();
                     }else{
                         Intent intent = new Intent(this, MainActivity.class);
                         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                         startActivity(intent);
                     }
                 }
                 
             }
         } 
    }


    @Override
    public void onDocumentParamSpecified(int docid, String doctitle) {
        // A null title leaves the action bar title unchanged, and docid is not used.
        if(doctitle!=null){
            getActionBar().setTitle(doctitle);
        }
    }
	
}

/*
 * Base IntentService for scan jobs, holding preference keys and values, a temporary folder per
 * scan and result broadcasting. onStartCommand records a cancel request in a static flag before
 * the intent is queued; onHandleIntent reads whether results go to CSB and resets the file list.
 * rootFolderFile creates a timestamped folder in the external cache and stores its path, which
 * uploadScannedDocuments and deleteTempFiles later use. uploadScannedDocuments marks the job
 * complete and either uploads the folder on a worker thread or broadcasts SCAN_COMPLETED with the
 * file list and folder path, while onDestroy deletes the folder only if the job was never
 * completed.
 */
package com.selnenia.documenthub.scan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.CSBUpload;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScanService extends IntentService {

	public final static String PREF_VALUE_SCANSOURCETYPE_FLATBED = "Flatbed";
	public final static String PREF_VALUE_SCANSOURCETYPE_FEEDER = "Feeder,One";
	public final static String PREF_VALUE_SCANSOURCETYPE_FEEDERBOTH = "Feeder,Both";
	public final static String PREF_KEY_SCANSOURCETYPE = "ScanSourceType";
	public final static String PREF_VALUE_FILETYPE_DEFAULT = "image/jpeg";
	public final static String PREF_KEY_FILETYPE = "ScanFormatType";
	public final static String PREF_VALUE_RESOLUTION_600 = "600x600/dpi";
	public final static String PREF_VALUE_RESOLUTION_200 = "200x200/dpi";
	public final static String PREF_VALUE_RESOLUTION_300 = "300x300/dpi";
	public final static String PREF_KEY_RESOLUTION = "ScanResolution";
	public static final String PREF_VALUE_COLORMODE_COLOR = "FullColor";
	public static final String PREF_VALUE_COLORMODE_GRAY = "Grayscale";
	public static final String PREF_KEY_COLORMODE = "ScanColorSpaceType";
	public final static String PREF_KEY_SCANSIZE = "ScanSize";
	public final static String PREF_VALUE_SCANSIZE_A4 = "a4";
	public static final String PREF_VALUE_SCANSIZE_LETTER = "letter";
	public static final String PREF_KEY_SCANFILENAME = "ScanFileName";
	public static final String SCAN_COMPLETED = "Scan_Completed";
	public static final String SCAN_CANCELED = "Scan_Canceled";
	public static final String SCAN_ERROR = "Scan_Finished_with_Error";
	
	/**
	 * Static and volatile, so every instance sees it, and a value set from onStartCommand on the
	 * main thread is visible to the IntentService worker thread.
	 */
	protected static volatile boolean isCanceled = false;
	
	private static final String TAG = "ScanService";

	Context _context = null;

	protected boolean isCSB = false;
	protected String path = null;
	private String serviceid = null;
	private String containerid = null;
	protected ArrayList<Uri> scannedFiles = null;
	/**
	 * Set when results are handed off; onDestroy keeps the temporary folder only when it is true.
	 */
	protected boolean isCompleted = false;

	public ScanService() {
		super("ScanService");
		_context = this;
	}

	public ScanService(String name) {
		super(name);
		_context = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Each start command overwrites the flag, so a later start without the extra clears an
		// earlier cancel.
		isCanceled = intent.getBooleanExtra(SCAN_CANCELED, false);
		
		if(isCanceled){
			cancelScan();
		}
		
		// super still queues the intent, so onHandleIntent runs for cancel requests too.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Whether the scan is uploaded to CSB
		isCSB = intent.getBooleanExtra("IS_SCANTOCSB", false);
		if (isCSB) {
			// getCharSequenceExtra returns a CharSequence; the cast requires the extra to have
			// been stored as a String.
			serviceid = (String) intent.getCharSequenceExtra("SERVICE_ID");
			containerid = (String) intent.getCharSequenceExtra("POSITION");
		}

		// A fresh list per intent, so files from an earlier job are never rebroadcast.
		scannedFiles = new ArrayList<Uri>();


	}

	protected File rootFolderFile() {

		// Create a timestamped folder under "ScannedFiles" in the external cache directory.
		String subFolder = "ScannedFiles";
		File cacheRoot = _context.getExternalCacheDir();
		File scannedFiles = new File(cacheRoot, subFolder);
		if (!scannedFiles.exists()) {
			scannedFiles.mkdir();
		}
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyyMMddkkmmss");

		// Two calls within the same second produce the same name, and the existing folder is
		// reused.
		File rootFolderFile = new File(scannedFiles, "tmp_" + sdf.format(date));
		if (!rootFolderFile.exists()) {
			rootFolderFile.mkdir();
		}
		// Shared state: uploadScannedDocuments and deleteTempFiles both work on this path.
		path = rootFolderFile.getPath();
		return rootFolderFile;
	}

	protected String getStringValueFromPreference(String inKey) {
		SharedPreferences perferences = PreferenceManager
				.getDefaultSharedPreferences(_context);

		// A missing key yields "", never null.
		return perferences.getString(inKey, "");
	}

	protected void uploadScannedDocuments() {
		// Set before the upload starts, so an onDestroy during the upload does not delete the
		// folder the worker thread reads.
		isCompleted = true;
		if (isCSB) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.putExtra("message", "Start Upload.");
			broadcastIntent.setAction("START_UPLOAD");
			getBaseContext().sendBroadcast(broadcastIntent);
			
			// The Handler binds to the calling thread's Looper, so SCAN_COMPLETED is broadcast
			// from that thread after the upload.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.putExtra("message", "Scan completed.");
					broadcastIntent.setAction(SCAN_COMPLETED);
					getBaseContext().sendBroadcast(broadcastIntent);
				}
			};

			new Thread(new Runnable() {

				@Override
				public void run() {
					CSBUpload csb = new CSBUpload(serviceid, containerid);
					try {
						csb.uploadScannedDocuments(path);
					} catch (CSBException e) {
						e.printStackTrace();
						// A failed upload sends SCAN_ERROR, and the handler message below still
						// follows with SCAN_COMPLETED.
						sendBroadcast(SCAN_ERROR, "Upload failed.");
					}
					Message m = new Message();
					handler.sendMessage(m);
				}

			}).start();

		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.putExtra("message", "Scan completed.");
			broadcastIntent.setAction(SCAN_COMPLETED);

			// Keys match what ScanPreviewActivity reads: "Scanned_Files" for the URIs and
			// "Scan_Stored_Path" for the folder.
			broadcastIntent.putParcelableArrayListExtra("Scanned_Files",
					scannedFiles);
			broadcastIntent.putExtra("Scan_Stored_Path", this.path);			
			getBaseContext().sendBroadcast(broadcastIntent);
		}
	}

	protected void sendBroadcast(String broadcastAction, String message) {
		// SCAN_COMPLETED is sent only if some activity resolves that action; any other action is
		// always sent.
		boolean existListener = checkListener(broadcastAction);

		if (existListener) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.putExtra("message", message);
			broadcastIntent.setAction(broadcastAction);
			getBaseContext().sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!isCompleted) {
			deleteTempFiles();
		}
		// Goes through checkListener, so with no matching activity this broadcast is skipped.
		sendBroadcast(SCAN_COMPLETED, "");
		Log.d(TAG, "onDestroy.");
	}
	private boolean checkListener(String broadcastAction) {
		
		boolean existListener = true;
		
		if(broadcastAction.equals(SCAN_COMPLETED)){
		
			Intent tmpIntent = new Intent();
			tmpIntent.setAction(broadcastAction);
			PackageManager pm = getPackageManager();
			// Only activities are queried, so registered receivers alone do not count as
			// listeners.
			List<ResolveInfo> actList = pm.queryIntentActivities(tmpIntent,
					PackageManager.GET_RESOLVED_FILTER);
			if(actList.isEmpty()) {
				existListener = false;
			}
		}
		
		return existListener;
	}	
	
	private void deleteTempFiles() {
		if (path != null) {
			File storedFolder = new File(path);

			if (storedFolder.exists()) {
				// Only direct children are deleted; a folder that still holds a non-empty
				// subfolder cannot be removed by the delete below.
				File[] tmpFiles = storedFolder.listFiles();
				if (tmpFiles != null) {
					for (File f : tmpFiles) {
						f.delete();
					}
				}
				storedFolder.delete();
			}
		}
	}
	
	protected void cancelScan(){
		// Only sets the shared flag; nothing shown here stops a scan in progress.
		isCanceled = true;	
	}


}

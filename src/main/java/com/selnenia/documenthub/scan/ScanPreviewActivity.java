/*
 * Shows a preview of the scanned files passed in the "Scanned_Files" intent extra and lets the
 * user edit the displayed page, share the files or save them. onCreate picks a document source and
 * path from the first file's extension and the file count, then hosts a PreviewImageFragment whose
 * page-change callbacks keep mCurrentDisplayedPage current for the edit button. Saving runs on a
 * worker thread that copies the files under a name from preferences and either uploads the copies
 * or keeps them in a folder on external storage, reporting back through a Handler that sets
 * mIsSaved. mIsSaved decides whether leaving asks for confirmation or returns RESULT_OK.
 */
package com.selnenia.documenthub.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBException;
import com.selnenia.documenthub.csb.CSBUpload;
import com.selnenia.documenthub.image.ImageEffectsActivity;
import com.selnenia.documenthub.print.PreviewFragmentListener;
import com.selnenia.documenthub.print.PreviewImageFragment;
import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScanPreviewActivity extends FragmentActivity implements PreviewFragmentListener {
	private static final String TAG = "ScanPreviewActivity";
	/**
	 * Path of the first URI only; it supplies the extension, the single-file share URI and the
	 * parent folder used for the upload copy.
	 */
	private String mScanedFilePath = null;
	/**
	 * Extension without the dot, taken from the first file alone; it drives the source choice, the
	 * edit button's visibility and the share MIME type.
	 */
	private String mExtension = "";
	private Context mContext;
	private Activity mActivity;
	public static final String KEY_FROM_CAMERA = "Key_from_camera_capture";
	public static final String TAG_FRAGMENT_SCANPREVIEW_IMAGE = "tag_fragment_scanpreview_image";
	private boolean mIsTabletStyle = false;
	/**
	 * Set only by the save handler on success and restored after recreation; while false, leaving
	 * asks for confirmation.
	 */
	private boolean mIsSaved = false;
	/**
	 * Used directly as an index into mScannedFileUris by the edit button, so it must match the
	 * fragment's page numbering.
	 */
	private int mCurrentDisplayedPage = 0;
	private static final String KEY_SAVED_IS_LOTATED = "KEY_SAVED_IS_LOTATED";
	private static final String KEY_SAVED_IS_DOCUMENT_SAVED = "KEY_SAVED_IS_DOCUMENT_SAVED";
	private static final String KEY_SAVED_CURRENT_VIEWD_PAGE = "KEY_SAVED_CURRENT_VIEWD_PAGE";
	public static final String BUNDLE_KEY_SCANNED_FILE_LIST = "bundle_key_image_list";
	private ArrayList<Uri> mScannedFileUris;
	private boolean isFromCamera = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_preview);

		getActionBar().setIcon(R.drawable.ic_action);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		this.mContext = this.getApplicationContext();
		this.mActivity = this;
		this.mIsTabletStyle = getResources().getBoolean(R.bool.is_tablet);
		final ImageButton mEditButton = (ImageButton) findViewById(R.id.act_scanpreview_btn_edit);
		final Intent intent = getIntent();
		
		int printDocumentSource;
		String printDocumentPath;
		
		// get the scanned files paths
		this.mScannedFileUris = intent
				.getParcelableArrayListExtra("Scanned_Files");
		// The intent must carry at least one URI; with an empty list, get(0) throws.
		mScanedFilePath = mScannedFileUris.get(0).getPath();
		// For "/a/b/Scan1.jpg", lastIndexOf(".") + 1 gives "jpg"; with no dot at all, lastIndexOf
		// returns -1 and the whole path is kept.
		mExtension = mScanedFilePath.substring(mScanedFilePath.lastIndexOf(".") + 1);

		// Document source 2: single file, 6: folder of scanned images
		if (mExtension.equalsIgnoreCase("pdf")) {
			// A PDF is always shown as source 2 with its own path, whatever the URI count; for
			// example, three JPEGs fall through to source 6 and the folder from
			// "Scan_Stored_Path".
			printDocumentSource = 2;
			printDocumentPath = mScanedFilePath;
		} else if (this.mScannedFileUris.size() == 1) {
			printDocumentSource = 2;
			printDocumentPath = mScanedFilePath;
		} else {
			printDocumentSource = 6;
			printDocumentPath = intent.getStringExtra("Scan_Stored_Path");
		}
		
		this.isFromCamera = intent.getBooleanExtra(KEY_FROM_CAMERA, false);
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the page currently shown, as reported through onDisplayedPageChanged.
				Intent intent = new Intent(getApplicationContext(),
						ImageEffectsActivity.class);
				intent.putExtra(ImageEffectsActivity.KEY_EDIT_IMAGE_PATH,
						mScannedFileUris.get(mCurrentDisplayedPage).getPath());
				startActivity(intent);
			}
		});
		// The editor is given a single page path, so for a PDF the button is hidden.
		if (mExtension.equalsIgnoreCase("pdf")) {
			mEditButton.setVisibility(View.GONE);
		}

		// The fragment is added only on first creation; after recreation the FragmentManager
		// restores it under the same tag, which onResume looks up.
		if (savedInstanceState == null) {
			String action = intent.getAction();
			String type = intent.getType();
			Bundle bundleForImage = intent.getExtras();

			// The intent's extras become the fragment arguments with the action, type, path and
			// source added; without extras the fragment gets null arguments.
			if (bundleForImage != null) {
				bundleForImage.putString(
						"bundle_key_intent_action",
						action);
				bundleForImage.putString(
						"bundle_key_intent_type", type);
				// The image list is added only for the multi-image source 6.
				if (printDocumentSource == 6) {
					bundleForImage.putParcelableArrayList("bundle_key_image_list", mScannedFileUris);
				}
				bundleForImage.putString("DOCUMENT_PATH", printDocumentPath);
				bundleForImage.putInt("DOCUMENT_SOURCE", printDocumentSource);
			}
			PreviewImageFragment fragment_image = new PreviewImageFragment();
			fragment_image.setArguments(bundleForImage);
			FragmentManager fragmentManager_image = getSupportFragmentManager();
			FragmentTransaction transaction_image = fragmentManager_image
					.beginTransaction();
			transaction_image.add(R.id.act_scanpreview_frg_imagecontainer,
					fragment_image, TAG_FRAGMENT_SCANPREVIEW_IMAGE);
			// Allowing state loss keeps the commit from throwing if state has already been saved.
			transaction_image.commitAllowingStateLoss();
		}

		if (mIsTabletStyle) {
			// The settings fragment is looked up with the framework FragmentManager, not the
			// support one, and exists only in the tablet layout.
			StorePrefsFragment frag = ((StorePrefsFragment) getFragmentManager()
					.findFragmentById(R.id.act_scanpreview_frg_preview));
			if (frag != null)
				frag.isFromCamera = this.isFromCamera;
		}
	}

	@Override
	public void onPreviewCompleted(String printFilePath, String previewFolderPath, boolean isReferenceDirectory) {
		//Do nothing
	}
	
	@Override
	public void onDisplayedPageChanged(int currentPage) {
		this.mCurrentDisplayedPage = currentPage;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		PreviewImageFragment fragment_image = (PreviewImageFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_FRAGMENT_SCANPREVIEW_IMAGE);
		// Relies on the fragment added in onCreate or restored by tag; onCreate always runs before
		// onResume.
		fragment_image.updateViews();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu resource follows the same is_tablet flag that onCreate reads.
		if (mIsTabletStyle) { // tablet display

			getMenuInflater().inflate(R.menu.activity_scan_preview_tablet, menu);
		} else {
			getMenuInflater().inflate(R.menu.activity_scan_preview, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(KEY_SAVED_CURRENT_VIEWD_PAGE,
				mCurrentDisplayedPage);
		savedInstanceState.putBoolean(KEY_SAVED_IS_LOTATED, true);
		savedInstanceState.putBoolean(KEY_SAVED_IS_DOCUMENT_SAVED, mIsSaved);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The default of 1 is used only when the key is absent; onSaveInstanceState always writes
		// it.
		mCurrentDisplayedPage = savedInstanceState.getInt(
				KEY_SAVED_CURRENT_VIEWD_PAGE, 1);
		mIsSaved = savedInstanceState.getBoolean(
				KEY_SAVED_IS_DOCUMENT_SAVED, false);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		// Home returns here without calling super, so the up button goes through the same
		// unsaved-data check as Back.
		if (android.R.id.home == id) {
			exitScanPreviewActivity();
			return true;
		} else if (R.id.act_scanpreview_menu_share == id) {

			Intent intent = new Intent();
			if (mExtension.equalsIgnoreCase("jpg")
					|| mExtension.equalsIgnoreCase("jpeg")) {
				intent.setType("image/jpeg");
				if (mScannedFileUris.size() == 1) {
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file://" + mScanedFilePath));
				} else if (mScannedFileUris.size() > 1) {
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putExtra(Intent.EXTRA_STREAM, mScannedFileUris);
				}
			} else if (mExtension.equalsIgnoreCase("png")) {
				intent.setType("image/png");
				if (mScannedFileUris.size() == 1) {
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file://" + mScanedFilePath));
				} else if (mScannedFileUris.size() > 1) {
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putExtra(Intent.EXTRA_STREAM, mScannedFileUris);
				}
			} else if (mExtension.equalsIgnoreCase("pdf")) {
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("application/pdf");
				intent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("file://" + mScanedFilePath));
			}

			startActivity(intent);
		} else if (R.id.act_scanpreview_menu_setting == id) {
			// The settings screen receives the same camera flag that onCreate read.
			Intent intent = new Intent(this, StoreSettingActivity.class);
			intent.putExtra(KEY_FROM_CAMERA, this.isFromCamera);
			startActivity(intent);
		}
		// Share and settings items still pass on to the base class after being handled.
		return super.onMenuItemSelected(featureId, item);
	}

	private boolean saveScanedFile() {
		// Orientation stays locked while the worker thread and progress dialog are active, so a
		// rotation does not recreate the activity mid-save; the handler unlocks it.
		Util.lockScreenOrientation(this, true);
		boolean bIsUploadToCSB = false;
		final ProgressDialog progressDialog = new ProgressDialog(this);
		// Created on the UI thread, so handleMessage runs there; arg1 of -1 means failure, with
		// the CSBException in obj.
		final Handler handler = new Handler() {
			public void handleMessage(Message m) {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				Util.lockScreenOrientation(mActivity, false);

				// show the result.
				if (m.arg1 == -1) {
					error((CSBException) m.obj);
				} else {
					Toast.makeText(mContext, getToastMessage(),
							Toast.LENGTH_LONG).show();
					mIsSaved = true;
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				CSBUpload upload = new CSBUpload(mContext);
				upload.isFromCamera = isFromCamera;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				// An empty name makes copyAndRenameFile build a timestamped one.
				String fileName = sp.getString(ScanService.PREF_KEY_SCANFILENAME, "");
				Message m = new Message();
				m.arg1 = 0;
				// Upload to CSB Cloud when logged in, otherwise save locally.

				if (CSBAccess.checkCSBLogin(mContext) && !upload.isSaveLocalWithoutLoopback()) {
					try {
						// For "/x/tmp_1/Scan0.jpg" this gives "/x/tmp_1/Upload/", a sibling folder
						// of the scanned files.
						String toPath = mScanedFilePath.substring(0, mScanedFilePath.lastIndexOf("/") + 1) + "Upload/";
						//Copy the scanned file to a subfolder for upload "../Upload/".
						ArrayList<Uri> uploadUriList = copyAndRenameFile(toPath, fileName);
						//Upload to CSB Cloud.
						try {
							// A partial copy counts as failure, so a document with missing pages
							// is never uploaded.
							if (uploadUriList.size() < mScannedFileUris.size())
								throw new CSBException(null, -1);
							upload.uploadScannedDocument(uploadUriList);
						} finally {
							//Delete the temporary folder "../Upload/".
							Util.deleteFileOrDir(new File(toPath));
						}
					} catch (CSBException e) {
						e.printStackTrace();
						m.arg1 = -1;
						m.obj = e;
					}
				} else {
					String saveDir = Environment.getExternalStorageDirectory().getPath() + "/DellScans/";
					// Any file that fails to copy makes the local save report failure with an
					// error of type -1.
					if (copyAndRenameFile(saveDir, fileName).size() < mScannedFileUris.size()) {
						m.arg1 = -1;
						m.obj = new CSBException(null, -1);
					}
				}
				// One message is sent on every path, so the dialog is always dismissed and the
				// orientation unlocked.
				handler.sendMessage(m);
			}

		}).start();


		progressDialog.setMessage(this
				.getString(R.string.indicator_Upload_toCSB));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot start a second save while one is running.
		progressDialog.setCancelable(false);
		progressDialog.show();

		return bIsUploadToCSB;
	}

	private String getToastMessage() {
		String toastMessage = "";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The default matches the comparison below, so a missing preference gives the "saved"
		// message.
		String summary = pref.getString("ScanSaveCSBCloud_Single_Summary",
				"/DellScans");

		// Not logged in gives the saved message; logged in with summary "Docs" gives the uploaded
		// text plus " (Docs).".
		if (!CSBAccess.checkCSBLogin(this)) { // not login CSBCloud
			// offline saved
			toastMessage = this.getString(R.string.act_inscan_msg_saved);
		} else { // saved to CSBCloud
			if (summary.equals("/DellScans")) {
				toastMessage = this
						.getString(R.string.act_inscan_msg_saved);
			} else {
				toastMessage = this
						.getString(R.string.act_inscan_msg_uploaded)
						+ " ("
						+ summary
						+ ")" + ".";
			}
		}

		return toastMessage;
	}

	/**
	 * Copies every scanned file to TargetDir, or beside its source when TargetDir is null, and
	 * returns URIs only for copies that succeeded. With name "Report", one JPEG becomes
	 * "Report.jpg"; two become "Report-0.jpg" and "Report-1.jpg".
	 */
	private ArrayList<Uri> copyAndRenameFile(String TargetDir, String TargetName) {
		ArrayList<Uri> returnUrls = new ArrayList<Uri>();
		final int uriNum = mScannedFileUris.size();
		String newName = TargetName;
		String newDir;

		// Generate timestamped filename when "File Name" setting is blank.
		if (newName.equalsIgnoreCase("")) {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyyMMddkkmmss");
			// Pattern "kk" gives hours 1 to 24, so the name is "Scan" followed by 14 digits.
			newName = "Scan" + sdf.format(date);
		}

		// Create the destination directory if it doesn't exist.
		if (TargetDir != null) {
			File newDirFolder = new File(TargetDir);
			if (!newDirFolder.exists()) {
				Util.mkdir(newDirFolder.getPath());
			}
		}

		for (int i = 0; i < uriNum; i++) {
			String SourcePath = mScannedFileUris.get(i).getPath();
			// Keeps the dot, as in ".jpg"; a path with no dot makes substring(-1) throw.
			String SourceExt = SourcePath.substring(SourcePath.lastIndexOf("."));
			int pos = SourcePath.lastIndexOf("/");
			newDir = SourcePath.substring(0, pos+1);
			if (TargetDir != null) {
				newDir = TargetDir;
			}

			String newFilePath;
			if (uriNum == 1) {
				newFilePath = newDir + newName + SourceExt;
			} else {
				newFilePath = newDir + newName + "-" + String.valueOf(i) + SourceExt;
			}

			try {
				// Arguments run destination first, then source; a false result or an IOException
				// just skips that file, shortening the list callers compare against.
				if (com.selnenia.documenthub.print.utility.Util.copyFile(newFilePath,
						SourcePath))
					returnUrls.add(Uri.parse(newFilePath));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return returnUrls;
	}

	@Override
	public void onBackPressed() {
		exitScanPreviewActivity();
	}

	private void exitScanPreviewActivity() {
		// Unsaved: "yes" finishes without setting a result and "no" just closes the dialog; saved:
		// finishes with RESULT_OK and an empty intent.
		if (!mIsSaved) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setTitle(getString(R.string.err_scanprev_title_notsave));
			alertDialogBuilder.setMessage(getString(R.string.err_scanprev_msg_notsave));
			alertDialogBuilder.setPositiveButton(getString(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alertDialogBuilder.setNegativeButton(getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void error(CSBException e) {
		AlertDialog errDlg =  new AlertDialog.Builder(this).setPositiveButton("OK", null).create();
		// Save failures built as CSBException(null, -1) have type -1, so unless they carry a
		// message they get the generic text.
		if (e.hasMessage()) {
			errDlg.setMessage(e.getMessage());
		} else {
			// error type 1: network error
			if (e.getErrorType() == 1) {
				errDlg.setTitle(getString(R.string.err_other_title_network));
				errDlg.setMessage(getString(R.string.err_other_msg_network));
			} else {
				errDlg.setMessage(getString(R.string.err_other_msg_exception));
			}
		}
		errDlg.show();
	}

	public void onClickSaveButton(View v) {
		// The return value is discarded; the result arrives later through the handler.
		saveScanedFile();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code 10: CSB login
		if (requestCode == 10
				&& resultCode == RESULT_OK) {
			// After a successful login under request code 10, the tablet settings fragment reloads
			// its entries.
			StorePrefsFragment frag = ((StorePrefsFragment) getFragmentManager()
					.findFragmentById(R.id.act_scanpreview_frg_preview));
			if (frag != null)
				frag.getCSBAndOCREntry(this);
		}
	}

	@Override
	public void onDocumentParamSpecified(int printDocumentSource, String printDocumentPath) {
		//Do nothing.
	}
}

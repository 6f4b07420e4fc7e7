/*
 * Captures one photo through the system camera app into a temporary folder under the external
 * cache, then lets the user retake it or send it to scan preview or print preview. Capture starts
 * as soon as the activity is created. The result comes back in onActivityResult, where the
 * temporary file is rewritten by a rotation helper and shown. Upload and print first save the
 * temporary photo into the camera folder under a timestamped name, and later taps reuse that saved
 * copy until Retake clears it. A shared preference flag named camera_capture is true from creation
 * until destruction.
 */
package com.selnenia.documenthub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.scan.ScanPreviewActivity;
import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CameraActivity extends Activity {

	private static final String CAMERA_FOLDER = "camera";
	private static final String TMP_FOLDER = "tmp";
	private static final String TMP_FILE_PREFIX = "TMP";
	private static final String JPEG_EXTENSION = ".jpg";
	private static final int REQUEST_IMAGE_CAPTURE = 100;
	private static final int REQUEST_PRINT = 200;

	/**
	 * Parent folder for saved photos; it is also passed to scan preview as the stored path.
	 */
	private String mCameraFolderPath = null;
	private String mTmpFolderPath = null;
	/**
	 * Path of the current capture file; it becomes null whenever the tmp folder is cleared,
	 * including right after a successful save.
	 */
	private String mTmpPhotoPath = null;
	/**
	 * Non-null once the photo has been saved, which lets upload and print skip saving again.
	 */
	private String mSavedPhotoPath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		getActionBar().setIcon(R.drawable.ic_action);
		getActionBar().setTitle(R.string.act_camera_title);

		mCameraFolderPath = getExternalCacheDir().getAbsolutePath() + "/"
				+ CAMERA_FOLDER;
		mTmpFolderPath = mCameraFolderPath + "/" + TMP_FOLDER;

		File cameraFolder = new File(mCameraFolderPath);
		if (!cameraFolder.exists()) {
			// A single-level mkdir is used here; the tmp subfolder is created later by
			// clearTmpFolder.
			cameraFolder.mkdir();
		}

		setUploadButton();
		setRetakeButton();
		setPrintButton();
		takePicture();

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = sharedPrefs.edit();
		// Set here and reset in onDestroy, so the flag is true only between this activity's
		// creation and its destruction.
		e.putBoolean("camera_capture", true);
		e.commit();
	}

	@Override
	protected void onDestroy() {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = sharedPrefs.edit();
		e.putBoolean("camera_capture", false);
		e.commit();

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		setPreviewImage();
	}

	private void setUploadButton() {
		ImageButton uploadButton = (ImageButton) findViewById(R.id.act_camera_btn_upload);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving happens only once per capture; on failure an alert is shown, and
				// dismissing it closes this activity.
				if (mSavedPhotoPath == null)
					if (!savePhoto()) {
						showAlert(
								getString(R.string.err_seldoc_title_file),
								getString(R.string.err_seldoc_msg_file));
						return;
					}

				File savedPhotoFile = new File(mSavedPhotoPath);
				Uri savedPhotoUri = Uri.fromFile(savedPhotoFile);

				ArrayList<Uri> uriList = new ArrayList<Uri>();
				uriList.add(savedPhotoUri);

				Intent intent = new Intent(CameraActivity.this,
						ScanPreviewActivity.class);
				// Scan preview receives a one-element list holding the saved photo, plus extras
				// marking that it came from the camera.
				intent.putParcelableArrayListExtra("Scanned_Files", uriList);
				intent.putExtra("Scan_Stored_Path", mCameraFolderPath);
				intent.putExtra("Key_from_camera_capture", true);

				startActivity(intent);
			}
		});
	}

	private void setRetakeButton() {
		ImageButton retakeButton = (ImageButton) findViewById(R.id.act_camera_btn_retake);
		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing both paths forces the next upload or print to save the new capture
				// instead of reusing the old file.
				mTmpPhotoPath = null;
				mSavedPhotoPath = null;
				takePicture();
			}
		});
	}

	private void setPrintButton() {
		ImageButton printButton = (ImageButton) findViewById(R.id.act_camera_btn_print);
		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSavedPhotoPath == null)
					if (!savePhoto()) {
						showAlert(
								getString(R.string.err_seldoc_title_file),
								getString(R.string.err_seldoc_msg_file));
						return;
					}

				Intent intent = new Intent(CameraActivity.this,
						PrintPreviewActivity.class);
				// Print preview gets the saved copy rather than the temporary file, because a
				// successful save empties the tmp folder.
				intent.putExtra("DOCUMENT_SOURCE", 2);
				intent.putExtra("DOCUMENT_PATH", mSavedPhotoPath);
				// Started for a result so that a successful print also closes this screen.
				startActivityForResult(intent, REQUEST_PRINT);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMAGE_CAPTURE) {
			// A cancelled or failed capture leaves nothing to show, so the activity closes.
			if (resultCode == RESULT_OK) {
				rotateImage();
				setPreviewImage();
			} else
				finish();
		} else if (requestCode == REQUEST_PRINT) {
			if (resultCode == RESULT_OK)
				finish();
		}
	}

	private void setPreviewImage() {
		ImageView preview = (ImageView) findViewById(R.id.act_camera_img_preview);

		// The saved copy takes priority over the tmp file; with neither set, as before the first
		// capture returns, the preview is left unchanged.
		if (mSavedPhotoPath != null) {
			Bitmap photo = Util.openBitmapImage(mSavedPhotoPath);
			preview.setImageBitmap(photo);
		} else if (mTmpPhotoPath != null) {
			Bitmap photo = Util.openBitmapImage(mTmpPhotoPath);
			preview.setImageBitmap(photo);
		}
	}

	private void takePicture() {
		// Remove previous tmp photos which are not saved.
		clearTmpFolder();

		// Create the file the captured photo is written to
		File photoFile = createTmpImageFile();
		// Without a file there is no output target for the camera app, so the screen closes.
		if (photoFile == null) {
			// Error occurred while creating the File.
			finish();
			return;
		}

		// Create the capture image intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// If no installed app handles the capture intent, the activity closes instead of starting
		// one.
		if (intent.resolveActivity(getPackageManager()) != null) {
			// EXTRA_OUTPUT makes the camera app write the full photo into the tmp file, so later
			// steps read it from disk and not from the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
		} else
			finish();
	}

	private File createTmpImageFile() {
		// Create a new filename of form "TMP" + { Timstamp } + ".jpg"
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault()).format(Calendar.getInstance().getTime());

		File image = new File(mTmpFolderPath + "/" + TMP_FILE_PREFIX
				+ timeStamp + JPEG_EXTENSION);
		try {
			// The tmp folder must already exist, which takePicture ensures by calling
			// clearTmpFolder first; an IOException here yields null.
			image.createNewFile();
		} catch (IOException e) {
			mTmpPhotoPath = null;
			return null;
		}
		// Remember the temporary photo path
		mTmpPhotoPath = image.getAbsolutePath();

		return image;
	}

	private void clearTmpFolder() {
		File tmpFolder = new File(mTmpFolderPath);
		if (tmpFolder.exists())
			Util.deleteFileOrDir(tmpFolder);
		// The folder is recreated empty so that a new tmp file can be created in it right away.
		tmpFolder.mkdir();
		// Any earlier tmp path now points at a deleted file, so it is forgotten.
		mTmpPhotoPath = null;
	}

	private boolean savePhoto() {
		try {
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.getDefault()).format(Calendar.getInstance().getTime());

			// The path is set before the copy, and each failure path below resets it to null, so a
			// failed save never counts as saved.
			mSavedPhotoPath = mCameraFolderPath + "/" + timeStamp + JPEG_EXTENSION;

			if (Util.createNewFile(new File(mSavedPhotoPath))) {
				// The copy helper gets the new saved path and the tmp path; when it reports
				// success the tmp folder is emptied, which also nulls mTmpPhotoPath.
				if (com.selnenia.documenthub.print.utility.Util.copyFile(mSavedPhotoPath, mTmpPhotoPath)) {
					clearTmpFolder();
					return true;
				}
				// A failed copy deletes the empty file that was just created.
				new File(mSavedPhotoPath).delete();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		mSavedPhotoPath = null;
		return false;
	}

	private void rotateImage() {
		Bitmap bitmap = null;
		try {
			// When the helper returns null, the tmp file is left as captured.
			bitmap = Util.openRotatedBitmapImage(mTmpPhotoPath);
			if (bitmap == null)
				return;

			File oldFile = new File(mTmpPhotoPath);
			// The old file is deleted and the same path rewritten, so mTmpPhotoPath stays valid
			// for the preview and a later save.
			if (oldFile.exists())
				oldFile.delete();

			FileOutputStream fos = new FileOutputStream(
					new File(mTmpPhotoPath));

			if (bitmap != null) {
				// Quality 100 keeps JPEG recompression loss as low as possible, and the bitmap is
				// recycled right after to free its pixel memory.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				bitmap.recycle();
			}

			fos.close();

		} catch (Exception e) {
			// Any failure is only logged, leaving the file in whatever state it had reached.
			e.printStackTrace();
		}
	}

	private void showAlert(String title, String msg) {

		AlertDialog.Builder dlg = new AlertDialog.Builder(CameraActivity.this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					// Both callers use this alert to report a failed save, and dismissing it also
					// finishes the activity.
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				});
		dlg.show();
	}
}

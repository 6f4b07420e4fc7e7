/*
 * Robolectric tests of CameraActivity opened from the home screen's menu. takePicture registers
 * MediaStandIn under the media store authority, makes the package manager report a camera and one
 * activity answering ACTION_IMAGE_CAPTURE, then plays the capture app by writing JPEG bytes to the
 * EXTRA_OUTPUT Uri and returning RESULT_OK. The tests then check that print hands a file in the
 * external cache's camera folder to PrintPreviewActivity, that upload passes that same file to
 * ScanPreviewActivity, and that an EXIF orientation tag is applied to the saved picture.
 */
package com.selnenia.documenthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.scan.ScanPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

	/** The media store's side: a file handed to it (scanFile) gets a content Uri that opens the file. */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * The position in this list is the number at the end of each Uri that call hands out, and
		 * openFile looks the file up by that number; a file passed twice gets two entries and two
		 * Uris.
		 */
		private final List<File> files = new ArrayList<File>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			files.add(new File(arg));
			Bundle out = new Bundle();
			// Worked example: the first file gets index 0, so its Uri ends in /0; the second ends
			// in /1.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The caller's mode string is turned into the matching flags, so the same Uri can be
			// opened for reading or writing; a last segment that is not a number or is past the
			// list throws here.
			return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment())),
					ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the camera from the home screen; the capture app writes the given JPEG. */
	private static CameraActivity takePicture(byte[] jpeg) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Registering under MediaStore.AUTHORITY sends content Uris of that authority to
		// MediaStandIn for this test.
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		// The host reports a camera and a capture app.
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ComponentName capture = new ComponentName("org.example.camera", "org.example.camera.Capture");
		pm.addActivityIfNotPresent(capture);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		// CATEGORY_DEFAULT is needed because an implicit activity intent resolves only to filters
		// that include it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(capture, filter);

		// home(true) stores an agreed licence and a saved login, so the main screen shows without
		// the first-start screens.
		MainActivity main = MainActivityTest.home(true);
		shadowOf(main).clickMenuItem(R.id.act_main_menu_camera);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());

		// Creating CameraActivity is what fires the capture request read below; no button is
		// pressed.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
		ShadowActivity shadow = shadowOf(camera);
		ShadowActivity.IntentForResult shot = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The capture app's part: a JPEG written to the output Uri.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The resolver opens the output Uri, so whichever provider owns it receives the bytes.
		OutputStream out = app.getContentResolver().openOutputStream(output);
		out.write(jpeg);
		out.close();
		// The result intent is null: the picture is expected at the output Uri, not in the result.
		shadow.receiveResult(shot.intent, Activity.RESULT_OK, null);
		return camera;
	}

	/**
	 * JPEG is lossy, so colours come back close but not exact, which is why pixel checks use
	 * ranges.
	 */
	private static byte[] jpeg(Bitmap photo) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void takeAPictureThenPrintAndUpload() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(30, 120, 200));
		CameraActivity camera = takePicture(jpeg(photo));
		ShadowActivity shadow = shadowOf(camera);
		// The capture flag in default preferences must already be set once the result has been
		// handled.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("camera_capture", false));

		camera.findViewById(R.id.act_camera_btn_print).performClick();
		ShadowActivity.IntentForResult print = shadow.getNextStartedActivityForResult();
		assertEquals(PrintPreviewActivity.class.getName(), print.intent.getComponent().getClassName());
		// The source code sent is compared as a plain number, the same one the print tile sends in
		// MainActivityTest.
		assertEquals(2, print.intent.getIntExtra("DOCUMENT_SOURCE", 0));
		File saved = new File(print.intent.getStringExtra("DOCUMENT_PATH"));
		// The picture is saved under the external cache's camera folder, and a non-zero length
		// shows bytes reached it.
		assertEquals(new File(camera.getExternalCacheDir(), "camera"), saved.getParentFile());
		assertTrue(saved.length() > 0);

		camera.findViewById(R.id.act_camera_btn_upload).performClick();
		Intent upload = shadow.getNextStartedActivity();
		assertEquals(ScanPreviewActivity.class.getName(), upload.getComponent().getClassName());
		ArrayList<Uri> files = upload.getParcelableArrayListExtra("Scanned_Files");
		// Upload reuses the saved file rather than writing another: its file Uri is the first
		// entry of Scanned_Files.
		assertEquals(Uri.fromFile(saved), files.get(0));
		assertTrue(upload.getBooleanExtra("Key_from_camera_capture", false));
		ScanPreviewActivity scanPreview = Robolectric.buildActivity(ScanPreviewActivity.class, upload).setup().get();
		// ScanPreviewActivity must accept this intent without finishing at once.
		assertFalse(scanPreview.isFinishing());

		// The camera screen finishes only once the print preview's result arrives.
		shadow.receiveResult(print.intent, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void aPhotoTaggedTransposedIsTurnedUpright() throws Exception {
		// Stored 64x48 with a red top-left corner; EXIF orientation 5 (transpose) shows it 48x64
		// with that corner still top left.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// The red rectangle covers the top-left quarter: 32x24 of the 64x48 image.
		new Canvas(photo).drawRect(0, 0, 32, 24, paint(Color.RED));
		byte[] plain = jpeg(photo);
		// An APP1 segment after the start marker: "Exif", a big-endian TIFF header and one entry,
		// Orientation (0x0112), SHORT, 1, value 5.
		byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 5, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream tagged = new ByteArrayOutputStream();
		// The segment is spliced in right after the two-byte start-of-image marker, leaving the
		// rest of the JPEG unchanged.
		tagged.write(plain, 0, 2);
		tagged.write(exif);
		tagged.write(plain, 2, plain.length - 2);
		CameraActivity camera = takePicture(tagged.toByteArray());

		camera.findViewById(R.id.act_camera_btn_print).performClick();
		Intent print = shadowOf(camera).getNextStartedActivityForResult().intent;
		Bitmap shown = BitmapFactory.decodeFile(print.getStringExtra("DOCUMENT_PATH"));
		// A width of 48 shows the stored 64x48 picture was turned to 48x64.
		assertEquals(48, shown.getWidth());
		// Pixel (8,8) lies inside the red corner in both orientations, 32x24 before and 24x32
		// after, so it must read red.
		assertTrue(Color.red(shown.getPixel(8, 8)) > 200 && Color.blue(shown.getPixel(8, 8)) < 60);
	}

	private static Paint paint(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		return paint;
	}
}

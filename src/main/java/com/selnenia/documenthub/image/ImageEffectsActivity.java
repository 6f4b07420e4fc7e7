/*
 * Shows an image from a path passed in the intent and lets the user rotate it in 90-degree steps
 * and adjust brightness, contrast and saturation. A single seek bar is shared by all three
 * adjustments: mSelectedItem decides which field it writes, and 100 is the neutral value for each.
 * Preview changes only touch the ImageView. Saving re-decodes the file on a worker thread, applies
 * the same filter and rotation, and writes the result back over the original file. A Handler
 * created on the UI thread shows the error dialog when saving fails.
 */
package com.selnenia.documenthub.image;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageEffectsActivity extends FragmentActivity {

	private static final String TAG = ImageEffectsActivity.class.getSimpleName();

	private Context mContext;
	private ImageConvert mConvert;
	private Bitmap mSrcBitmap;
	private String mSrcFilePath;
	private ImageView mPreviewImageView;
	/**
	 * Values for mSelectedItem, compared by the seek bar listener to choose which adjustment field
	 * receives the progress.
	 */
	private int SECECTED_BRIGHTNESS = 0;
	private int SECECTED_CONTRAST = 1;
	private int SECECTED_SATURATION = 2;
	private int mSelectedItem = SECECTED_BRIGHTNESS;
	/**
	 * Kept in the range 0 to 270 by the two rotate buttons.
	 */
	private int mLotateAngle = 0;
	/**
	 * Seek bar progress values; the label shows them minus 100, so 100 shows as 0.
	 */
	private int mBrightness = 100;
	private int mContrast = 100;
	private int mSaturation = 100;

	/**
	 * Intent extra holding the path of the image to edit; the same path is overwritten on save.
	 */
	public static String KEY_EDIT_IMAGE_PATH = "key_edit_image_path";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_effects);

		// ActionBarの設定
		getActionBar().setIcon(R.drawable.ic_action_save);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.act_imageeffects_title_save));

		mContext = getApplicationContext();
		Intent intent = getIntent();
		mSrcFilePath = intent.getStringExtra(KEY_EDIT_IMAGE_PATH);
		mPreviewImageView = (ImageView)findViewById(R.id.act_imgeffects_img_preview);
		File f = new File(mSrcFilePath);
		// A missing file returns before mConvert is created and before any listener is attached;
		// the save path later detects the null mConvert and reports an error.
		if (!f.exists()) {
			return;
		}

		mSrcBitmap = Util.openBitmapImage(mSrcFilePath);
		mPreviewImageView.setImageBitmap(mSrcBitmap);
		mConvert = new ImageConvert();

		final TextView textTarget = (TextView) findViewById(R.id.act_imgeffects_txt_selectedmenu);
		final TextView textValue = (TextView) findViewById(R.id.act_imgeffects_txt_value);
		final SeekBar seekValue = (SeekBar) findViewById(R.id.act_imgeffects_seek_value);
		// The bar starts on brightness, matching the initial mSelectedItem.
		seekValue.setProgress(mBrightness);

		seekValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.v("onStartTrackingTouch()", String.valueOf(seekBar.getProgress()));
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.v("onProgressChanged()", new StringBuilder().append(
						String.valueOf(progress)).append(", ").append(String.valueOf(fromUser)).toString() );

				// Shows the offset from neutral, for example progress 130 displays "30".
				textValue.setText("" + (progress - 100));
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v("onStopTrackingTouch()", String.valueOf(mBrightness));
				// The value is stored only when the drag ends, and the filter is rebuilt from all
				// three fields, so earlier adjustments are kept.
				int value = seekBar.getProgress();

				if(mSelectedItem == SECECTED_BRIGHTNESS) {
					mBrightness = value;
				} else if(mSelectedItem == SECECTED_CONTRAST) {
					mContrast = value;
				} else if(mSelectedItem == SECECTED_SATURATION) {
					mSaturation = value;
				}

				mPreviewImageView.setColorFilter(mConvert.getColorFilter(mBrightness, mContrast, mSaturation));
			}
		});

		// 右回転
		final ImageButton btnLotRight = (ImageButton)this.findViewById(R.id.act_imgeffects_btn_lotright);
		btnLotRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				seekValue.setVisibility(View.INVISIBLE);
				textTarget.setVisibility(View.INVISIBLE);
				textValue.setVisibility(View.INVISIBLE);

				// Wraps past a full turn, e.g. 270 + 90 = 360 becomes 0.
				mLotateAngle = mLotateAngle + 90;
				if(mLotateAngle >= 360) {
					mLotateAngle = mLotateAngle - 360;
				}
				// The preview is rotated from the unrotated source each time, so the angle does
				// not accumulate on an already rotated image.
				applyEffectsToDisplay();
			}
		});

		// 左回転
		final ImageButton btnLotLeft = (ImageButton)this.findViewById(R.id.act_imgeffects_btn_lotleft);
		btnLotLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				seekValue.setVisibility(View.INVISIBLE);
				textTarget.setVisibility(View.INVISIBLE);
				textValue.setVisibility(View.INVISIBLE);

				// Wraps below zero, e.g. 0 - 90 = -90 becomes 270.
				mLotateAngle = mLotateAngle - 90;
				if(mLotateAngle < 0) {
					mLotateAngle = mLotateAngle + 360;
				}
				applyEffectsToDisplay();
			}
		});

		// 明るさ
		final ImageButton btnBrightness = (ImageButton)this.findViewById(R.id.act_imgeffects_btn_brightness);
		btnBrightness.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				seekValue.setVisibility(View.VISIBLE);
				textTarget.setVisibility(View.VISIBLE);
				textValue.setVisibility(View.VISIBLE);

				textTarget.setText(getString(R.string.act_imageeffects_msg_brightness));
				textValue.setText("" + (mBrightness - 100));
				// The bar is reset to the stored value for this adjustment. A programmatic
				// setProgress does not fire onStopTrackingTouch, so no stored value is overwritten
				// by this change.
				seekValue.setProgress(mBrightness);
				mSelectedItem = SECECTED_BRIGHTNESS;
			}
		});

		// コントラスト
		final ImageButton btnContrast = (ImageButton)this.findViewById(R.id.act_imgeffects_btn_contrast);
		btnContrast.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				seekValue.setVisibility(View.VISIBLE);
				textTarget.setVisibility(View.VISIBLE);
				textValue.setVisibility(View.VISIBLE);

				textTarget.setText(getString(R.string.act_imageeffects_msg_contrast));
				textValue.setText("" + (mContrast - 100));
				seekValue.setProgress(mContrast);
				mSelectedItem = SECECTED_CONTRAST;
			}
		});

		// 彩度
		final ImageButton btnSaturation = (ImageButton)this.findViewById(R.id.act_imgeffects_btn_saturation);
		btnSaturation.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				seekValue.setVisibility(View.VISIBLE);
				textTarget.setVisibility(View.VISIBLE);
				textValue.setVisibility(View.VISIBLE);

				textTarget.setText(getString(R.string.act_imageeffects_msg_saturation));
				textValue.setText("" + (mSaturation - 100));
				seekValue.setProgress(mSaturation);
				mSelectedItem = SECECTED_SATURATION;
			}
		});
	}

	/**
	 * The home item acts as save. It returns false for it and does not pass it to super.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false;
		if(android.R.id.home == item.getItemId()) {
            // ボタンクリック時の動作
			final ProgressDialog progressDialog = new ProgressDialog(this);
			// Any message means the save failed: close the progress dialog, show an error, and
			// finish the activity when OK is pressed.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImageEffectsActivity.this);
					alertDialogBuilder.setTitle(getString(R.string.err_edit_title_editerror));
					alertDialogBuilder.setMessage(getString(R.string.err_edit_msg_editerror));
					alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// preview dismiss
							finish();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			};

			final Thread thread = new Thread( new Runnable() {
				public void run() {
					try {
						// The image is decoded again from disk, so the saved result does not
						// depend on the preview bitmap.
						BitmapDrawable drawable = (BitmapDrawable)BitmapDrawable.createFromPath(mSrcFilePath);
						if (drawable == null || mConvert == null) {
							throw new IOException("Cannot decode " + mSrcFilePath);
						}

						BitmapFactory.Options option = new BitmapFactory.Options();
						// Reads only the width and height, without allocating pixels, so the
						// drawable can be drawn at the file's full size.
						option.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(mSrcFilePath, option);
						int width = option.outWidth;
						int height = option.outHeight;

						drawable.setBounds(0, 0, width, height);
						ColorMatrixColorFilter filter = mConvert.getColorFilter(mBrightness, mContrast, mSaturation);
						drawable.setColorFilter(filter);
						// RGB_565 uses 16 bits per pixel and has no alpha channel.
						Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(tempBitmap);
						drawable.draw(canvas);

						// 画像加工保存
						saveBitmapToSd(mConvert.rotate(tempBitmap, mLotateAngle), mSrcFilePath);
						progressDialog.dismiss();
						finish();
					} catch (IOException e) {
						Message msg = Message.obtain();
						e.printStackTrace();
						handler.sendMessage(msg);
					} catch (OutOfMemoryError e) {
						Message msg = Message.obtain();
						e.printStackTrace();
						handler.sendMessage(msg);
					}
				}
			});

			thread.start();
			progressDialog.setMessage(getString(R.string.act_imageeffects_msg_savingdlg));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user cannot leave while the save is running.
			progressDialog.setCancelable(false);
			progressDialog.show();
		} else {
			ret = super.onMenuItemSelected(featureId, item);
		}

		return ret;
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.err_scanprev_title_notsave));
		alertDialogBuilder.setMessage(getString(R.string.err_scanprev_msg_notsave));
		alertDialogBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// preview dismiss
				finish();
			}
		});
		alertDialogBuilder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// NO CHANGE.
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Writes to a sibling ".tmp" file, then renames it over the target. For "/a/b/photo.JPG" the
	 * directory is "/a/b", the extension is "JPG" and the temp file is "/a/b/photo.JPG.tmp". The
	 * path must contain "/". A path with no "." uses the whole path as the extension, so nothing
	 * matches.
	 */
	public void saveBitmapToSd(Bitmap mBitmap, String saveFilePath) throws IOException {
		String path = saveFilePath.substring(0,saveFilePath.lastIndexOf("/"));
		String filename = saveFilePath.substring(saveFilePath.lastIndexOf("/") + 1);
		String nameArr = saveFilePath.substring(saveFilePath.lastIndexOf(".") + 1);

		File dir = new File(saveFilePath);
		File tmp = new File(path, filename + ".tmp");

		FileOutputStream fOut = new FileOutputStream(tmp);
		boolean written = false;

		// Only jpg, jpeg and png are written. Any other extension leaves the original file as it is.
		if (nameArr.equalsIgnoreCase("jpg") || nameArr.equalsIgnoreCase("jpeg")) {
			// Quality is 100. Android ignores the quality value for PNG.
			written = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		} else if (nameArr.equalsIgnoreCase("png")) {
			written = mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		}

		fOut.close();
		// An unsupported extension or a failed compress removes the temp file and reports failure
		// to the caller's catch block.
		if (!written) {
			tmp.delete();
			throw new IOException("Image not written: " + saveFilePath);
		}
		// If the rename fails, the existing file is deleted and the rename is retried once. A
		// second failure throws.
		if (!tmp.renameTo(dir)) {
			if (dir.exists()) {
				dir.delete();
			}
			if (!tmp.renameTo(dir)) {
				throw new IOException("Image not replaced: " + saveFilePath);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // アクションバーの保存アイテムのクリック
	    switch (item.getItemId()) {
	    // ホームボタン押下处理
	        case android.R.id.home:
	            // Activityを終了する
	            this.finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Rotates from mSrcBitmap and then sets the current color filter again.
	 */
	private void applyEffectsToDisplay() {
		mPreviewImageView.setImageBitmap(mConvert.rotate(mSrcBitmap, mLotateAngle));
		mPreviewImageView.setColorFilter(mConvert.getColorFilter(mBrightness, mContrast, mSaturation));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
}

/*
 * Builds Android graphics helpers for an image editor: a rotation that yields a new filtered
 * bitmap, and a single color filter that folds saturation, contrast and brightness into one
 * matrix, each control treating 100 as neutral.
 */
package com.selnenia.documenthub.image;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;

public class ImageConvert {
	/**
	 * 画像を回転する。
	 * @param bitmap 回転操作したいBitmap。
	 * @param angle 回転角度。
	 * @return 回転後のBitmap。
	 */
	public Bitmap rotate(Bitmap bitmap, int angle){
		Matrix mat = new Matrix();

		mat.postRotate(angle);

		// The last argument turns on filtering, so pixels are smoothed when the angle is not a
		// multiple of 90.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
	}
	
	/**
	 * Bitmapに対して、ColorMatrixColorFilterを返す。
	 * @param brightnessValue 明るさ。
	 * @param contrast コントラスト。
	 * @param saturation 彩度。
	 * @return ColorMatrixColorFilter。
	 */
	public ColorMatrixColorFilter getColorFilter(int brightnessValue, int contrast, int saturation) {

		final float rl = 0.212671f, gl = 0.71516f, bl = 0.072169f;

		ColorMatrix brightnessMatrix = new ColorMatrix();
		ColorMatrix contrastMatrix = new ColorMatrix();
		ColorMatrix saturationMatrix = new ColorMatrix();
		ColorMatrix colorMatrix = new ColorMatrix();

		int tempbrightnessValue = brightnessValue - 100;
		tempbrightnessValue = tempbrightnessValue * 2;

		// saturation
		float sf = saturation / 100.0f;
		float nf = 1.0f - sf;

		// At saturation 0, sf is 0 and every row becomes the same three weights, so all channels
		// get one equal mix (grayscale); at 100, nf is 0 and the matrix is the identity.
		float nr = rl * nf;
		float ng = gl * nf;
		float nb = bl * nf;
		saturationMatrix.set( new float[] {
				(nr + sf), ng, nb, 0, 0,
				nr , ng + sf, nb, 0, 0,
				nr , ng, nb + sf, 0, 0,
				0, 0, 0, 1, 0,
		});

		// contrast
		float scale = contrast / 100.0f;
		// Keeps mid-gray fixed: contrast 100 gives scale 1 and offset 0, while 200 gives scale 2
		// and offset (-1 + 0.5) * 255 = -127.5.
		float translate = (-.5f * scale + .5f) * 255.f;
		contrastMatrix.set( new float[] {
				scale, 0, 0, 0, translate,
				0, scale, 0, 0, translate,
				0, 0, scale, 0, translate,
				0, 0, 0, 1, 0,
		});

		// brightness
		brightnessMatrix.set( new float[] { 
				1, 0, 0, 0, tempbrightnessValue, 
				0, 1, 0, 0, tempbrightnessValue, 
				0, 0, 1, 0, tempbrightnessValue, 
				0, 0, 0, 1, 0}); 

		// Because of postConcat, saturation is applied first, then contrast, then brightness;
		// brightness 150 ends as an offset of (150 - 100) * 2 = 100 per channel.
		colorMatrix.reset();
		colorMatrix.postConcat(saturationMatrix);
		colorMatrix.postConcat(contrastMatrix);
		colorMatrix.postConcat(brightnessMatrix);

		return new ColorMatrixColorFilter(colorMatrix);
	}
}

package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

/**
 * Pixel conversions and PCL XL row compression for the print contexts.
 */
public class BitmapUtil {
	private static final String TAG = "PrintUtil.BitmapUtil";

	/** Gives back memory held by a bitmap that is no longer needed; returns what is left of it. */
	public interface Recycler {
		Bitmap recycle(Bitmap bitmap);
	}

	/**
	 * Bitmap.createBitmap(src, x, y, w, h, m, filter) for when memory is short: the source is drawn
	 * into the target in bands of rows, and handed to the recycler as soon as it has been drawn.
	 * Returns null if the target can't be made.
	 */
	public static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m,
			boolean filter, Recycler recycler, Context context) {
		RectF bounds = new RectF(0, 0, width, height);
		m.mapRect(bounds);
		int dstWidth = Math.round(bounds.width());
		int dstHeight = Math.round(bounds.height());
		Bitmap dst;
		try {
			Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
			dst = Bitmap.createBitmap(dstWidth, dstHeight, config);
		} catch (Throwable e) {
			Log.e(TAG, "createBitmap: " + e);
			return null;
		}
		Matrix matrix = new Matrix(m);
		matrix.postTranslate(-bounds.left, -bounds.top);
		Canvas canvas = new Canvas(dst);
		canvas.concat(matrix);
		Paint paint = filter ? new Paint(Paint.FILTER_BITMAP_FLAG) : null;
		final int band = Math.max(1, height / 8);
		for (int top = 0; top < height; top += band) {
			int rows = Math.min(band, height - top);
			Bitmap part;
			try {
				part = Bitmap.createBitmap(src, x, y + top, width, rows);
			} catch (Throwable e) {
				Log.e(TAG, "createBitmap: " + e);
				dst.recycle();
				return null;
			}
			canvas.drawBitmap(part, 0, top, paint);
			if (part != src) {
				part.recycle();
			}
		}
		if (recycler != null) {
			recycler.recycle(src);
		}
		return dst;
	}

	/**
	 * One gray byte per pixel. Alpha is blended over the background level (255 = white paper).
	 */
	public static void argb8888toGray8(byte[] dst, int[] src, int pixelCount, int background) {
		for (int i = 0; i < pixelCount; i++) {
			int c = src[i];
			int gray = GraphicsUtil.getGray(blend((c >> 16) & 0xFF, c, background),
					blend((c >> 8) & 0xFF, c, background), blend(c & 0xFF, c, background));
			dst[i] = (byte) gray;
		}
	}

	/**
	 * Three bytes per pixel, R G B. Alpha is blended over the background level (255 = white paper).
	 */
	public static void argb8888toRGB_Chunky8(byte[] dst, int[] src, int pixelCount, int background) {
		for (int i = 0, j = 0; i < pixelCount; i++) {
			int c = src[i];
			dst[j++] = (byte) blend((c >> 16) & 0xFF, c, background);
			dst[j++] = (byte) blend((c >> 8) & 0xFF, c, background);
			dst[j++] = (byte) blend(c & 0xFF, c, background);
		}
	}

	private static int blend(int value, int argb, int background) {
		int alpha = (argb >>> 24) & 0xFF;
		if (alpha == 0xFF) {
			return value;
		}
		return (value * alpha + background * (255 - alpha)) / 255;
	}

	/**
	 * PCL XL DeltaRow compression (CompressMode 3) of one row against the seed (previous) row.
	 * Writes the row's byte count (2 bytes, in the stream's byte order, endian being PCL6's
	 * eBinaryHighByteFirst or eBinaryLowByteFirst), then for each run of changed bytes a command byte
	 * (bits 7-5: run length - 1, up to 8 bytes; bits 4-0: bytes left unchanged since the last run,
	 * 31 meaning that more offset bytes follow, each added, until one below 255), then the new bytes.
	 * out must hold 2 * rowLength bytes (at least 4). Returns the number of bytes written.
	 */
	public static int compressDeltaRow(byte[] seedRow, byte[] row, int rowLength, byte[] out, int endian) {
		int o = 2;
		int last = 0;
		int i = 0;
		while (i < rowLength) {
			if (row[i] == seedRow[i]) {
				i++;
				continue;
			}
			int start = i;
			while (i < rowLength && i - start < 8 && row[i] != seedRow[i]) {
				i++;
			}
			int count = i - start;
			int offset = start - last;
			if (offset < 31) {
				out[o++] = (byte) (((count - 1) << 5) | offset);
			} else {
				out[o++] = (byte) (((count - 1) << 5) | 31);
				offset -= 31;
				while (offset >= 255) {
					out[o++] = (byte) 255;
					offset -= 255;
				}
				out[o++] = (byte) offset;
			}
			System.arraycopy(row, start, out, o, count);
			o += count;
			last = i;
		}
		int length = o - 2;
		if (endian == PCL6.eBinaryLowByteFirst) {
			out[0] = (byte) length;
			out[1] = (byte) (length >> 8);
		} else {
			out[0] = (byte) (length >> 8);
			out[1] = (byte) length;
		}
		return o;
	}
}

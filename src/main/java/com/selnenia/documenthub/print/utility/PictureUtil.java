/*
 * Draws a page picture into white-backed bitmaps in horizontal bands and hands each band to a
 * subclass. The source rectangle of the picture is scaled onto a destination rectangle. Rasterizer
 * allocates a band as tall as memory allows and slides the picture upward by one band height per
 * step. It reports progress and stops early on cancellation or when output returns false.
 * Rasterizer2 copies each band's pixels into an int array, either row by row or whole, before
 * passing them on.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

// Convert android.graphics.Picture to android.graphics.Bitmap
public class PictureUtil extends GraphicsUtil
{
	private static final String TAG = "PrintUtil.PictureUtil";

	public static abstract class Rasterizer
	{
		protected SuperPicture _picture;
		protected int _outputWidth;
		protected int _outputHeight;
		protected Bitmap.Config _bitmapConfig;
		/**
		 * Region of the picture to draw, in picture units; rasterize scales its size onto _dstRect
		 * and shifts its origin to the top-left.
		 */
		protected CGRect _srcRect;
		/**
		 * Where the source region lands in the output bitmap, in pixels.
		 */
		protected CGRect _dstRect;

		public Rasterizer(SuperPicture picture, int outputWidth, int outputHeight, Bitmap.Config bitmapConfig)
		{
			_picture = picture;
			_outputWidth = outputWidth;
			_outputHeight = outputHeight;
			_bitmapConfig = bitmapConfig;
		}

		public Rasterizer(SuperPicture picture, int outputWidth, int outputHeight, Bitmap.Config bitmapConfig, CGRect srcRect, CGRect dstRect)
		{
			this(picture, outputWidth, outputHeight, bitmapConfig);
			_srcRect = new CGRect(srcRect);
			_dstRect = new CGRect(dstRect);
		}

		public Rasterizer(SuperPicture picture, int outputWidth, int outputHeight, Bitmap.Config bitmapConfig,
				float outputDPI, float dstPosX, float dstPosY)
		{
			this(picture, outputWidth, outputHeight, bitmapConfig);
			float srcWidth = picture.getWidth();
			float srcHeight = picture.getHeight();
			// Picture units are taken as 1/72 inch, so a 612x792 picture at 144 DPI gives scale 2
			// and a destination of 1224x1584.
			float scale = outputDPI / 72f;
			float dstWidth = srcWidth * scale;
			float dstHeight = srcHeight * scale;
			// An output dimension of 0 means "fit the scaled picture", e.g. 1224 or 1584 from the
			// example above.
			if (_outputWidth == 0)
				_outputWidth = Math.round(dstWidth);
			if (_outputHeight == 0)
				_outputHeight = Math.round(dstHeight);
			_srcRect = CGRect.make(0, 0, srcWidth, srcHeight);
			_dstRect = CGRect.make(dstPosX, dstPosY, dstWidth, dstHeight);
		}

		public int getOutputWidth()
		{
			return _outputWidth;
		}

		public int getOutputHeight()
		{
			return _outputHeight;
		}

		public Bitmap.Config getBitmapConfig()
		{
			return _bitmapConfig;
		}

		public CGRect getSrcRect()
		{
			return _srcRect;
		}

		public boolean rasterize(Progress progress)
		{
			boolean result = true;
			// Pixels per picture unit on each axis; a zero-sized source rectangle makes these
			// infinite or NaN.
			final float ratioSrcToBitmapX = _dstRect.size.width / _srcRect.size.width;
			final float ratioSrcToBitmapY = _dstRect.size.height / _srcRect.size.height;
			// Placement of the whole picture relative to the destination origin, so that the
			// source region's top-left meets the destination's top-left.
			CGRect pictureDstRect = CGRect.make(
					-_srcRect.origin.x * ratioSrcToBitmapX, -_srcRect.origin.y * ratioSrcToBitmapY,
					_picture.getWidth() * ratioSrcToBitmapX, _picture.getHeight() * ratioSrcToBitmapY);

			Bitmap bitmap = null;
			try
			{

				// Starting one above the output height forces the first pass to allocate a bitmap,
				// because remainHeight then equals _outputHeight and is smaller.
				int drawHeight = _outputHeight + 1;
				for (int y = 0; y < _outputHeight; y += drawHeight)
				{
					if (progress != null)
					{
						if (progress.isCancelled())
						{
							result = false;
							break;
						}
						Log.i(TAG, "progress="+(float) y / (float) _outputHeight);
						progress.setProgress((float) y / (float) _outputHeight);
					}

					// recreate bitmap when remaining drawHeight changed
					int remainHeight = _outputHeight - y;
					// A new, shorter band is needed only when fewer rows remain than the current
					// band height. With 1001 rows and a 500-row band, the bands start at 0 and 500
					// and reuse the bitmap, and the band at 1000 reallocates a single row.
					if (drawHeight > remainHeight)
					{
						bitmap = releaseBitmap(bitmap);
						bitmap = allocateBitmap(_outputWidth, remainHeight, _bitmapConfig);
						if (bitmap == null)
						{
							result = false;
							break;
						}
						// allocateBitmap may return fewer rows than asked for, so the step size
						// follows the real bitmap height.
						drawHeight = bitmap.getHeight();
						bitmapChanged(bitmap);
						Log.i(TAG, "PictureToBitmap.convert: bitmap allocated. " + Util.vecStr(bitmap.getWidth(), bitmap.getHeight()));
					}

					Canvas canvas = new Canvas(bitmap);
					canvas.drawARGB(255, 255, 255, 255); // Draw white background first.
					// Order matters: both translations are in bitmap pixels and must come before
					// scale, which switches later drawing to picture units.
					canvas.translate(_dstRect.origin.x, _dstRect.origin.y);
					canvas.translate(pictureDstRect.origin.x, pictureDstRect.origin.y);
					canvas.scale(ratioSrcToBitmapX, ratioSrcToBitmapY);

					_picture.draw(canvas);

					if (!output(bitmap))
					{
						result = false;
						break;
					}
					// Moving the picture up by one band makes the next rows of the page land at
					// the bitmap's top.
					pictureDstRect.origin.y -= drawHeight;
				}
			} finally
			{
				// Runs on cancel, on allocation failure, on an output refusal and on exceptions,
				// so the band and any subclass buffer are always freed.
				bitmap = releaseBitmap(bitmap);
				releaseBuffer();
			}

			if (result && progress != null)
			{
				progress.setProgress(1f);
			}
			return result;
		}

		protected Bitmap allocateBitmap(int width, int maxHeight, Bitmap.Config config)
		{
			Bitmap bitmap = null;
			// Tries maxHeight, then half of it, down to 1 row (e.g. 1000, 500, 250, ... 1),
			// collecting garbage before each attempt; a maxHeight below 1 returns null at once.
			for (int height = maxHeight; height >= 1; height /= 2)
			{
				System.gc();
				try
				{
					bitmap = Bitmap.createBitmap(width, height, config);
					allocateBuffer(width, height, config);
					break;
				} catch (OutOfMemoryError e)
				{
					if (height != 1)
					{
						Log.w(TAG, "allocateBuffer(" + width + "," + height + ") failed. retry. " + e);
						bitmap = null;
					} else
					{
						Log.e(TAG, "allocateBuffer(" + width + "," + height + ") failed. " + e);
						bitmap = releaseBitmap(bitmap);
						break;
					}
				} catch (Throwable e)
				{
					Log.e(TAG, "allocateBuffer(" + width + "," + height + ") failed. " + e);
					bitmap = releaseBitmap(bitmap);
					break;
				}
				// Reached only after an OutOfMemoryError retry; it frees any partial buffer before
				// the smaller attempt.
				releaseBuffer();
			}
			if (bitmap == null)
				Log.e(TAG, "allocateBuffer failed.");
			return bitmap;
		}

		protected Bitmap releaseBitmap(Bitmap bitmap)
		{
			// Returns null so callers can write bitmap = releaseBitmap(bitmap) and drop their
			// reference in the same step.
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			return bitmap;
		}

		/**
		 * Hooks for subclasses that keep per-band working memory; allocateBuffer runs right after
		 * each successful bitmap creation.
		 */
		protected void allocateBuffer(int width, int height, Bitmap.Config config)
		{
		}

		protected void releaseBuffer()
		{
		}

		protected void bitmapChanged(Bitmap bitmap)
		{
		}

		/**
		 * Receives each finished band top to bottom; returning false stops rasterize, which then
		 * returns false.
		 */
		protected abstract boolean output(Bitmap bitmap);
	}

	public static abstract class Rasterizer2 extends Rasterizer
	{
		private int[] pixels;

		public Rasterizer2(SuperPicture picture, int outputWidth, int outputHeight, Bitmap.Config bitmapConfig,
				float outputDPI, float dstPosX, float dstPosY)
		{
			super(picture, outputWidth, outputHeight, bitmapConfig, outputDPI, dstPosX, dstPosY);
		}

		public Rasterizer2(SuperPicture picture, int outputWidth, int outputHeight, Bitmap.Config bitmapConfig, CGRect srcRect, CGRect dstRect)
		{
			super(picture, outputWidth, outputHeight, bitmapConfig, srcRect, dstRect);
		}

		protected void allocateBuffer(int width, int height, Bitmap.Config config)
		{
			super.allocateBuffer(width, height, config);
			// One row of ints in line mode, otherwise one whole band; the size is fixed when the
			// band is allocated.
			pixels = new int[width * (lineByLine ? 1 : height)]; // for bitmap data manipulation: Bitmap.getPixels, Bitmap.setPixels
		}

		protected void releaseBuffer()
		{
			pixels = null;
			super.releaseBuffer();
		}

		/**
		 * Read both in allocateBuffer and in output, so it must not change while rasterize runs,
		 * or the buffer size and the copy size stop matching.
		 */
		protected boolean lineByLine = true;

		@Override protected boolean output(Bitmap bitmap)
		{
			boolean result = false;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			if (lineByLine)
			{
				for (int y = 0; y < height; y++)
				{
					// Copies one row with a stride of width into the start of the buffer, then
					// passes it on as a band of height 1.
					bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
					if (!output(pixels, width, 1))
						return result;
				}
				result = true;
			} else
			{
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				result = output(pixels, width, height);
			}
			return result;
		}

		protected abstract boolean output(int[] pixels, int width, int height);
	}
}

/*
 * Turns generic graphics calls into PCL6 commands written through a PCL6Writer bound to the print
 * context's page data stream. Every call is skipped once that context reports it is aborted.
 * Images and pictures become bitmaps that are converted row by row into one-row buffers. The rows
 * are sent in bands of at most readImageHeight rows, with each band framed by startImage,
 * readImage and stopImage, all inside one beginImage and endImage pair.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.util.Log;

import java.util.Arrays;

public class PCL6GraphicsContext extends GraphicsContext implements PCL6 {
	private final static String TAG = "PrintUtil.PCL6GraphicsContext";
	/** Destination image data buffer */
	private byte[] dstPixels;
	/** Buffer for delta row compression */
	private byte[] dstCopy;
	/**
	 * One row of packed ARGB pixels read from the bitmap.
	 */
	private int[] srcPixels;

    /**
     * Largest band of rows per ReadImage; a 1000-row image goes out as bands of 400, 400 and 200
     * rows.
     */
    private int readImageHeight = 400;

	/** PCL6 command writer. */
	private PCL6Writer writer_ = null;
	private PCL6Context printContext_ = null;

	public PCL6GraphicsContext(eColorSpaceType colorSpaceType, float outputDPI, PCL6Context printContext) {
		super(colorSpaceType, outputDPI, false);
		printContext_ = printContext;
		writer_ = new PCL6Writer(printContext_.getPageDataStream(), printContext_.getUnitsPerMeasure());
	}

	@Override
	public void saveGState() {
		if (!isFailed()) {
			writer_.putPushGS();
		}
	}

	@Override
	public void restoreGState() {
		if (!isFailed()) {
			writer_.putPopGS();
		}
	}

	@Override
	public void clipToRect(CGRect rect) {
		if (!isFailed()) {
			// Origin and size become two corners, so origin (10, 20) with size 100 by 50 is sent
			// as 10, 20, 110, 70.
			writer_.putSetClipRectancle(rect.origin.x, rect.origin.y,
					rect.origin.x + rect.size.width, rect.origin.y + rect.size.height);
		}
	}

	@Override
	public void translateCTM(float inX, float inY) {
		if (!isFailed()) {
			writer_.putSetPageOrigin(inX, inY);
		}
	}

	@Override
	public void rotateCTM(float inDegree) {
		if (!isFailed()) {
			// The angle is truncated and negated, so 90.7 degrees is sent as -90.
			writer_.putSetPageRotation(-(int)inDegree);
		}
	}

	@Override
	public void scaleCTM(float inX, float inY) {
		if (!isFailed()) {
			writer_.putSetPageScale(inX, inY);
		}
	}

	@Override
	public boolean applyAffineTransform(CGSize dstSize, CGSize srcSize) {
		// The destination takes the source size unchanged, and the call reports success.
		dstSize.width = srcSize.width;
		dstSize.height = srcSize.height;
		return true;
	}

	@Override
	public void moveToPoint(float inX, float inY) {
		if (!isFailed()) {
			// Each move starts a new path before placing the cursor that the following LinePath
			// segments start from.
			writer_.putNewPath();
			writer_.putSetCursor(inX, inY);
		}
	}

	@Override
	public void addLineToPoint(float inX, float inY) {
		if (!isFailed()) {
			writer_.putLinePath(inX, inY);
		}
	}

	@Override
	public void strokePath(float inLineWidth) {
		if (!isFailed()) {
			writer_.putSetPenWidth(inLineWidth);
			writer_.putPaintPath();
		}
	}

	@Override
	protected boolean isFailed() {
		// Failure is read from the shared print context, so once anything aborts it, every drawing
		// call here does nothing.
		return printContext_.isAborted();
	}

	@Override
	protected void setFail() {
		printContext_.setFail();
	}

	@Override
	public void drawImage(PrintImage image, CGRect dstRect, Progress progress) {
		GraphicsContext.PrintImageDrawer drawHandler = new GraphicsContext.PrintImageDrawer() {
			@Override
			public void drawBitmap(Bitmap bitmap, CGRect dstRect, Progress progress) {
				PCL6GraphicsContext.this.allocateBuffer(bitmap.getWidth(), bitmap.getHeight());
				PCL6GraphicsContext.this.output(bitmap, dstRect, progress);
				PCL6GraphicsContext.this.releaseBuffer();
			}
		};

		if (!image.draw(drawHandler, dstRect, useThumbnail(), true, progress)) {
			setFail();
		}
	}

	@Override
	public void drawPicture(Picture picture, CGRect srcRect, final CGRect dstRectIn, final Progress progress) {

		float ratioSrcToDstX = dstRectIn.size.width / srcRect.size.width;
		float ratioSrcToDstY = dstRectIn.size.height / srcRect.size.height;

		// Bitmap pixels per source unit. For example, 300 over 72 DPI gives about 4.17, and a CTM
		// scale of 0.5 halves it to about 2.08; a scale of 1 or more leaves it unchanged.
		float ratioSrcToBitmap = getOutputDPI() / getUserSpaceDPI();
		float ctmScale = getScale();
		if (ctmScale < 1f) {
			ratioSrcToBitmap *= ctmScale;
		}

		// Converts bitmap rows back to destination height. With a source 100 high drawn 200 high
		// and 2 bitmap pixels per unit, one row covers 1 destination unit.
		final float ratioBitmapToDstY = ratioSrcToDstY / ratioSrcToBitmap;
		CGRect dstRect = CGRect.make(
				0, 0, srcRect.size.width * ratioSrcToBitmap, srcRect.size.height * ratioSrcToBitmap);
		final CGRect outputRect = new CGRect(dstRectIn);

		boolean toGray = getRederingColorSpaceType() == eColorSpaceType.Gray;
		Bitmap.Config config = toGray ? Bitmap.Config.ALPHA_8 :  Bitmap.Config.ARGB_8888;

		PictureUtil.Rasterizer rasterizer = new PictureUtil.Rasterizer(
				new SuperPicturePicture(picture), Math.round(dstRect.size.width), Math.round(dstRect.size.height),
				config, srcRect, dstRect) {
			@Override
			protected void allocateBuffer(int width, int height, Bitmap.Config config) {
				super.allocateBuffer(width, height, config);
				PCL6GraphicsContext.this.allocateBuffer(width, height);
			}

			@Override
			protected void releaseBuffer() {
				PCL6GraphicsContext.this.releaseBuffer();
				super.releaseBuffer();
			}

			@Override
			protected void bitmapChanged(Bitmap bitmap) {
				Log.v(TAG, "bitmap.getHeight()=" + bitmap.getHeight());
				// Each strip's destination height follows its own row count.
				outputRect.size.height = bitmap.getHeight() * ratioBitmapToDstY;
			}

			@Override
			protected boolean output(Bitmap bitmap) {
				PCL6GraphicsContext.this.output(bitmap, outputRect, null);
				// The next strip is placed directly below this one.
				outputRect.origin.y += outputRect.size.height;

				return !PCL6GraphicsContext.this.isFailed();
			}
		};

		if (!rasterizer.rasterize(new Progress() {
			@Override
			public boolean isCancelled() {
				// Without a caller's progress, the rasterizing is never cancelled.
				return progress == null ? false : progress.isCancelled();
			}

			@Override
			public void setProgress(float progressVal) {
				if (progress != null) {
					progress.setProgress(progressVal);
				}
			}

		})) {
			setFail();
		}
	}

	/** Allocates single-row buffers for the given image width. */
	private void allocateBuffer(final int width, final int height) {
		boolean toGray = getRederingColorSpaceType() == eColorSpaceType.Gray;

		srcPixels = new int[width];
		// Three bytes per pixel for RGB and one for gray, so a 1000-pixel row takes 3000 or 1000
		// bytes.
		dstPixels = new byte[width * (toGray ? 1 : 3)];
		dstCopy = new byte[width * (toGray ? 1 : 3)];
		Log.d("DeltaRow", "Length:" + (dstPixels.length * 2));
	}
	
	private void releaseBuffer() {
		srcPixels = null;
		dstPixels = null;
		dstCopy = null;
		Log.d("DeltaRow", "Buffer released.");
	}

	private void output(Bitmap bitmap, CGRect dstRect, Progress progress) {
		final int imageWidth = bitmap.getWidth();
		final int imageHeight = bitmap.getHeight();
		boolean toGray = getRederingColorSpaceType() == eColorSpaceType.Gray;
		Bitmap.Config srcConfig = bitmap.getConfig();
		int inSamplesPerPixel = toGray ? 1 : 3;

		printContext_.beginImage(imageWidth, imageHeight, dstRect, toGray ? PCL6.eGray: PCL6.eRGB);

		// Zeroing makes an all-zero row the reference that the first row is compared against.
		Arrays.fill(dstPixels, (byte)0);

		for (int row = 0; row < imageHeight;) {
			if (!printContext_.startImage()) {
				return;
			}

			int startLine = row;
			for (int i = 0; i < readImageHeight && row < imageHeight; ++i, ++row) {
				if (progress != null) {
					if (progress.isCancelled()) {
						// Cancellation still closes the image before returning.
						printContext_.endImage();
						return;
					}
					progress.setProgress(((float)row) / imageHeight);
				}

				// Keep the previous row for delta row compression
                System.arraycopy(dstPixels, 0, dstCopy, 0, dstPixels.length);
                bitmap.getPixels(srcPixels, 0, imageWidth, 0, row, imageWidth, 1);
				// Converts the one source row into dstPixels, with dstCopy holding the previous
				// row; a failure marks the context failed and stops output.
				if (!printContext_.outputPixels(
						dstCopy, dstPixels, srcPixels, imageWidth, 1, toGray, srcConfig)) {
					setFail();
					return;
				}
			}

			printContext_.readImage(imageWidth, row - startLine, inSamplesPerPixel,
					printContext_.getDataLength(), startLine);
			printContext_.outputCompressedData();
			printContext_.stopImage();
		}

		printContext_.endImage();
	}
}

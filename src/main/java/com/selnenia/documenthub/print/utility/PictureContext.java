package com.selnenia.documenthub.print.utility;

import android.content.Context;

/**
 * Composes a page into a PrintImagePicture: the drawing calls go to the picture's recording canvas
 * and images are rasterized into its cache files. The print context rasterizes the picture after
 * endPageComposition; destroy() removes the cache files.
 */
public class PictureContext extends CanvasContext {
	private static final String TAG = "PrintUtil.PictureContext";

	private final Context _context;
	private PrintImagePicture _picture;

	public PictureContext(float outputDPI, boolean useThumbnail, PrintJob job, Context context) {
		super(job.getColorSpaceType(), outputDPI, useThumbnail);
		_context = context;
	}

	@Override
	public boolean beginPageComposition(float pageWidth, float pageHeight) {
		destroy();
		_picture = new PrintImagePicture(useThumbnail(), _context);
		setCanvas(_picture.beginRecording(pageWidth, pageHeight, getOutputDPI()));
		return true;
	}

	@Override
	public void endPageComposition() {
		if (_picture != null) {
			_picture.endRecording();
		}
	}

	@Override
	public SuperPicture getPicture() {
		return _picture;
	}

	public void destroy() {
		if (_picture != null) {
			_picture.destroy();
			_picture = null;
		}
	}

	@Override
	public void drawImage(PrintImage image, CGRect dstRect, Progress progress) {
		if (_picture == null || !_picture.drawImage(image, dstRect, progress)) {
			setFail();
		}
	}
}

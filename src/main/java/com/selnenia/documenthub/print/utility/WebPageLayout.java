/*
 * Paginates one tall web-page Picture for printing. The picture is scaled down only when it is
 * wider than the page frame, then cut into frame-height slices stacked top to bottom, one slice
 * per page. calcTotalPageCount and drawPage share getRatioSrcToDest, so the page count and the
 * slices agree.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.Picture;

public class WebPageLayout extends PageLayout {

	private Picture _picture;
	private static final String TAG = "PrintUtil.WebPageLayout";

	public WebPageLayout(Picture inPicture, String inURL) {
		super();
		_picture    = inPicture;
		_url = inURL;
	}

	private final float _srcDpi = 72.0f; // _picture

	private String _url;

	@Override
	public eDocumentType getDocumentType() {
		return eDocumentType.Web;
	}

	@Override
	public String getURL() {
		return _url;
	}

	/**
	 * Example: a 1000 x 3000 picture on a 500 x 700 frame scales by 0.5 to 1500 high, giving
	 * ceil(1500 / 700) = 3 pages.
	 */
	@Override
	public void calcTotalPageCount(CGSize frameSize) {
		float theLogicalPictureHeight = _picture.getHeight();
		float theLogicalPictureHeightInDest = theLogicalPictureHeight * getRatioSrcToDest(frameSize);
		setTotalPageCount((int) Math.ceil(theLogicalPictureHeightInDest / frameSize.height));
	}

	@Override
	public ContentOrientation getContentOrientation(int contentPageIndex, boolean generateThumbnail) {
		return ContentOrientation.Auto;
	}

	@Override
	public void drawPage(GraphicsContext graphicsContext, int contentPageIndex, CGSize pageFrameSize, CGSize logicalImageSize, boolean fitImage, boolean usePageSpaceAllAcross, final PrintJob.Progress progress) {

		float srcToDestRatio = getRatioSrcToDest(pageFrameSize);

		float pictureWidth  = _picture.getWidth();
		float pictureHeight = _picture.getHeight();

		// The slice height is the frame height in source units; with ratio 0.5 and frame height
		// 700 it is 1400, so page index 2 starts at 2800.
		float theSourcePageHeight = (pageFrameSize.height / srcToDestRatio);
		CGRect   theSourcePageRect = CGRect.make(
				0,
				contentPageIndex * theSourcePageHeight,
				pictureWidth,
				theSourcePageHeight);

		// The last slice stops at the picture's bottom: in the example, 2800 to 4200 is trimmed to
		// 200 high and drawn 100 high.
		if ((theSourcePageRect.getBottom() > pictureHeight)) {
			theSourcePageRect.size.height -= (theSourcePageRect.getBottom() - pictureHeight);
		}

		float thePictureDestHeightForLogicalImage = theSourcePageRect.size.height * srcToDestRatio;

		CGRect   dest        = CGRect.make(0, 0, theSourcePageRect.size.width * srcToDestRatio, thePictureDestHeightForLogicalImage);

		// Adapts the print job's progress; with a null progress it never reports cancellation and
		// drops updates.
		Progress theProgress = new Progress() {
			@Override
			public boolean isCancelled() {
				return (progress == null ? false : progress.isCancelled());
			}
			@Override
			public void setProgress(float inProgress) {
				if (progress != null) {
					progress.setProgressInLogicalPage(inProgress);
				}
			}
		};

		graphicsContext.drawPicture(_picture, theSourcePageRect, dest, theProgress);
	}

	protected float getRatioSrcToDest(CGSize frameSize) {

		float theRatio;
		float pictureWidth = _picture.getWidth();

		// Never scales up: a frame at least as wide as the picture keeps ratio 1.
		if (frameSize.width >= pictureWidth) {
			theRatio = 1;
		} else {
			theRatio = frameSize.width / pictureWidth;
		}

		return theRatio;
	}
}

/*
 * Prints one photo or camera image on each page. The page count always equals the list size and is
 * set both at construction and in calcTotalPageCount. drawPage may turn the context, then fits the
 * requested print size into the cell and the image into that size. It hands a centred rectangle
 * and a progress adapter to the graphics context.
 */
package com.selnenia.documenthub.print.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * One image per logical page, fitted into its cell and centred; an image whose orientation differs
 * from the cell's is turned by 90 degrees while rotation is required.
 */
public class PhotoPageLayout extends PageLayout {
	private static final String TAG = "PrintUtil.PhotoPageLayout";

	private final List<PrintImage> _images;
	private final eDocumentType _documentType;
	private boolean _rotateRequired = true;

	/** isCamera: the images come from the camera rather than from the photo library. */
	public PhotoPageLayout(List<PrintImage> images, boolean isCamera) {
		super();
		// Copying the list means later changes to the caller's list do not alter the pages.
		_images = new ArrayList<PrintImage>(images);
		_documentType = isCamera ? eDocumentType.Camera : eDocumentType.Photo;
		setTotalPageCount(_images.size());
	}

	public void setRotateRequired(boolean rotateRequired) {
		_rotateRequired = rotateRequired;
	}

	@Override
	public eDocumentType getDocumentType() {
		return _documentType;
	}

	@Override
	public void calcTotalPageCount(CGSize logicalPageFrameSize) {
		setTotalPageCount(_images.size());
	}

	@Override
	public ContentOrientation getContentOrientation(int totalIndex, boolean useThumbnail) {
		if (totalIndex < 0 || totalIndex >= _images.size()) {
			// An index outside the list reports Portrait instead of throwing.
			return ContentOrientation.Portrait;
		}
		CGSize size = _images.get(totalIndex).getSize(useThumbnail);
		// The comparison is strict, so a square image counts as Portrait.
		return (size.width > size.height) ? ContentOrientation.Landscape : ContentOrientation.Portrait;
	}

	@Override
	public void drawPage(GraphicsContext graphicsContext, int totalPageIndex, CGSize pageFrameSize,
			CGSize logicalImageSize, boolean rotateImage, boolean noTrimming, final PrintJob.Progress progress) {
		PrintImage image = _images.get(totalPageIndex);
		CGSize imageSize = image.getSize(graphicsContext.useThumbnail());
		if (imageSize.width <= 0 || imageSize.height <= 0) {
			// An image with no size draws nothing and leaves the page blank.
			return;
		}

		CGSize frameSize = new CGSize(pageFrameSize);
		boolean rotate = _rotateRequired && rotateImage
				&& (CGSize.isPortrait(imageSize) != CGSize.isPortrait(frameSize));
		if (rotate) {
			// Translate first, then rotate, so the turned content stays inside the frame; a
			// 400×600 frame is then treated as 600×400.
			graphicsContext.translateCTM(frameSize.width, 0);
			graphicsContext.rotateCTM(90);
			frameSize = CGSize.makeRotate90Degree(frameSize);
		}

		// The image fits the print size, which itself is kept inside the cell.
		CGSize printSize = new CGSize(logicalImageSize);
		// The print size is turned to the frame's orientation before the fit, so the two are
		// compared like for like.
		if (CGSize.isPortrait(printSize) != CGSize.isPortrait(frameSize)) {
			printSize = CGSize.makeRotate90Degree(printSize);
		}
		if (!CGSize.comprisable(frameSize, printSize)) {
			printSize = CGSize.makeInnerFit(printSize, frameSize);
		}
		CGSize drawSize = CGSize.makeInnerFit(imageSize, printSize);
		CGRect dstRect = CGRect.makeCenter(CGRect.make(0, 0, frameSize.width, frameSize.height), drawSize);

		graphicsContext.drawImage(image, dstRect, new Progress() {
			@Override
			public boolean isCancelled() {
				return (progress == null) ? false : progress.isCancelled();
			}

			@Override
			public void setProgress(float value) {
				if (progress != null) {
					// Image progress is reported as progress within the logical page.
					progress.setProgressInLogicalPage(value);
				}
			}
		});
	}
}

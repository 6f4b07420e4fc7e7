package com.selnenia.documenthub.print.utility;

import java.util.HashSet;
import java.util.Set;

/**
 * The content of a print job as a list of pages. A page can be disabled; pages are addressed
 * either by their index among all pages ("total") or among the enabled ones.
 */
public abstract class PageLayout {

	public enum ContentOrientation {
		Portrait,
		Landscape,
		Auto
	}

	private int _totalPageCount;
	private final Set<Integer> _disabledPages = new HashSet<Integer>();

	public PageLayout() {
	}

	public abstract eDocumentType getDocumentType();

	public String getURL() {
		return null;
	}

	public abstract void calcTotalPageCount(CGSize logicalPageFrameSize);

	protected void setTotalPageCount(int count) {
		_totalPageCount = count;
	}

	public int getTotalPageCount() {
		return _totalPageCount;
	}

	/** Pages not disabled. */
	public int getPageCount() {
		int count = 0;
		for (int i = 0; i < _totalPageCount; i++) {
			if (!_disabledPages.contains(i)) {
				count++;
			}
		}
		return count;
	}

	public boolean isPageDisabled(int index, boolean isIndexTotal) {
		int totalIndex = isIndexTotal ? index : getPageTotalIndex(index);
		return _disabledPages.contains(totalIndex);
	}

	public void setPageDisabled(boolean disabled, int index, boolean isIndexTotal) {
		int totalIndex = isIndexTotal ? index : getPageTotalIndex(index);
		if (disabled) {
			_disabledPages.add(totalIndex);
		} else {
			_disabledPages.remove(totalIndex);
		}
	}

	/** Enabled index to total index; -1 when there is no such enabled page. */
	public int getPageTotalIndex(int logicalIndex) {
		int enabled = -1;
		for (int i = 0; i < _totalPageCount; i++) {
			if (!_disabledPages.contains(i) && ++enabled == logicalIndex) {
				return i;
			}
		}
		return -1;
	}

	public abstract ContentOrientation getContentOrientation(int totalIndex, boolean useThumbnail);

	public abstract void drawPage(GraphicsContext graphicsContext, int totalPageIndex, CGSize pageFrameSize,
			CGSize logicalImageSize, boolean rotateImage, boolean noTrimming, PrintJob.Progress progress);
}

package com.selnenia.documenthub.print;

/**
 * Callbacks from a preview fragment; copies and sides carry the chosen print options.
 */
public interface PreviewFragmentListener {
	// call when get document information completed
	void onPreviewCompleted(String mFileName, String mDocumentID, boolean bIsOIDStatus);
	// call when display of preview image changed
	void onDisplayedPageChanged(int pageNo);
	// call when document parameter (print option) specified
	void onDocumentParamSpecified(int copies, String sides);
}

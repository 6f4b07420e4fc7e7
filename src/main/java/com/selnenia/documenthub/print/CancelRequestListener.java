package com.selnenia.documenthub.print;

/**
 * Callback for code that must react to a cancel request.
 */
public interface CancelRequestListener {
	// call when cancel request available
	void onCancelRequested();
}

package com.selnenia.documenthub.print;

/**
 * Callbacks for the host of the print list fragment.
 */
public interface ListFragmentListener {
	// call when print suspending status is changed
	void onPrintSuspending(boolean val);
	// call when list fagment need to upate
	void updateListFagment();
}

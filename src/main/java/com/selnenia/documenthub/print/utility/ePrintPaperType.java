/*
 * Paper kinds that the writer maps to NORMAL, THICK and their variants.
 */
package com.selnenia.documenthub.print.utility;

public enum ePrintPaperType {
	Plain,
	Covers,
	Covers_Side2,
	Plain_Rev;
}

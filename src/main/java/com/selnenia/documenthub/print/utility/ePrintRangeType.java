/*
 * Print every page or only pages the user specifies.
 */
package com.selnenia.documenthub.print.utility;

public enum ePrintRangeType {
	_All,
	_SpecifyPages;
}

/*
 * Color adjustment choices; None makes the writer skip all adjustment output.
 */
package com.selnenia.documenthub.print.utility;

public enum eColorAdjustment {
	None,
	Photo,
	Web;
}

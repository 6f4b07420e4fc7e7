/*
 * Portrait or landscape orientation of the printed page.
 */
package com.selnenia.documenthub.print.utility;

public enum ePageOrientation {
	Portrait, 
	Landscape;
}

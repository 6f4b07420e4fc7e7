/*
 * Color or gray rendering; anything but Color is written as grayscale.
 */
package com.selnenia.documenthub.print.utility;

public enum eColorSpaceType {
	Color,
	Gray;
}

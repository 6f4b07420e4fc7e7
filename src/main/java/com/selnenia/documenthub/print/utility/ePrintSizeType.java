/*
 * Photo print size choices: automatic, L, 2L or postcard.
 */
package com.selnenia.documenthub.print.utility;

public enum ePrintSizeType {
	_Auto, _L, _2L, _Postcard;
}

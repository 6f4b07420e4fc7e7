/*
 * Printer data formats a job can be encoded in, including unknown.
 */
package com.selnenia.documenthub.print.utility;

public enum ePrintLanguageType {
	PCL, 
	HBPL_AIO, 
	HBPL_SFP,
	PDF,
	TIFF,
	XD,
	UNKNOWN;
}

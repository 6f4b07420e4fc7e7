/*
 * Paper input sources a job can ask for, from default to cassettes.
 */
package com.selnenia.documenthub.print.utility;

public enum ePrintMediaSourceType {
		DefaultSource,
		AutoSelect,
		ManualFeed,
		MultiPurposeTray,
		UpperCassette,
		LowerCassette,
		EnvelopeTray,
		ThirdCassette,
		MediaSource17,
		MediaSource21;
}

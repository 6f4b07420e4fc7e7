/*
 * Lets long print steps report progress and poll for cancellation.
 */
package com.selnenia.documenthub.print.utility;

public interface Progress {
	/**
	 * Callers here pass fractions from 0.0 to 1.0.
	 */
	void setProgress(float value);
	boolean isCancelled();
}

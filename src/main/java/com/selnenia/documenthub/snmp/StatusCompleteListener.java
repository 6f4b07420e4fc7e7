/*
 * Single-method callback that receives an integer error code on completion.
 */
package com.selnenia.documenthub.snmp;

public interface StatusCompleteListener {
	public void onStatusCompleted(int errorCode);
}

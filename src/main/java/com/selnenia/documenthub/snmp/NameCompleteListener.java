/*
 * Single-method callback that hands a completed name string to its implementer.
 */
package com.selnenia.documenthub.snmp;

public interface NameCompleteListener {

	public void onNameCompleted(String name);
}

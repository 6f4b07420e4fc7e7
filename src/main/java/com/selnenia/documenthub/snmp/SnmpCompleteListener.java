/*
 * Callback interface through which an SNMP request returns its SnmpStatus result.
 */
package com.selnenia.documenthub.snmp;

public interface SnmpCompleteListener {

	void onSNMPCompleted(SnmpStatus _snmpStatus);

}

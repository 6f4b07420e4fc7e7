/*
 * Single-method callback that receives an array of strings on completion.
 */
package com.selnenia.documenthub.snmp;

public interface SysOidCompleteListener {
     public void onSysOidCompleted(String[] sysOidList); 
}

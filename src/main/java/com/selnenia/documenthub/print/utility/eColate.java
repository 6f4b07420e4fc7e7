/*
 * On/off flag for collating copies in a print job.
 */
package com.selnenia.documenthub.print.utility;

public enum eColate {
	On, 
	Off;
}

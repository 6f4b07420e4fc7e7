package com.selnenia.documenthub.csb;

/**
 * Cause of a CSBException when no credentials are stored.
 */
public class CSBCertification extends Exception {
	private static final long serialVersionUID = 1L;
}

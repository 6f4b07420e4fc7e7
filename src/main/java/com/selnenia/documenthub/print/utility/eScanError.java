package com.selnenia.documenthub.print.utility;

/**
 * Outcome states of a scan request, from success through failure, cancellation and timeout.
 */
public enum eScanError {
	no_error, 
			no_printer_selected,
			resolve_address_failed,
			printer_not_responded, 
			scan_not_supported,
			scan_failed, 
			scan_canceled,
			scan_Timeout,
			scan_processing;
}

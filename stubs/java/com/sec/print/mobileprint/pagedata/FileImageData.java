/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint.pagedata;

/** A page image stored in a file. */
public class FileImageData {
	public final String path;

	public FileImageData(String path) {
		this.path = path;
	}
}

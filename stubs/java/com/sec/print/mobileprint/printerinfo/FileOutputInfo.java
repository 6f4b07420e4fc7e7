/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint.printerinfo;

/** Printer data written to a file. */
public class FileOutputInfo implements IOutputInfo {
	public final String path;

	public FileOutputInfo(String path) {
		this.path = path;
	}
}

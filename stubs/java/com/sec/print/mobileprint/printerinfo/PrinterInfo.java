/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint.printerinfo;

import java.util.ArrayList;

/** The printer model, the printer languages it takes, colour, and where the data goes. */
public class PrinterInfo {
	public final String modelName;
	public final ArrayList<String> pdls;
	public final boolean color;
	public final IOutputInfo output;

	public PrinterInfo(String modelName, ArrayList<String> pdls, boolean color, IOutputInfo output) {
		this.modelName = modelName;
		this.pdls = pdls;
		this.color = color;
		this.output = output;
	}
}

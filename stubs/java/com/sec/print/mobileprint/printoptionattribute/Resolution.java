/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint.printoptionattribute;

public class Resolution {
	public final int x;
	public final int y;

	public Resolution(int x, int y) {
		this.x = x;
		this.y = y;
	}
}

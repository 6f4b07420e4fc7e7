/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint.printoptionattribute;

public class Orientation {
	public enum EnumOrientation { ORIENTATION_PORTRAINT, ORIENTATION_LANDSCAPE }

	public final EnumOrientation value;

	public Orientation(EnumOrientation value) {
		this.value = value;
	}
}

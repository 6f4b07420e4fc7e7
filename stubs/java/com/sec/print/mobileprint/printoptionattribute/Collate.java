/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint.printoptionattribute;

public class Collate {
	public enum EnumCollate { COLLATE_COLLATE, COLLATE_UNCOLLATE }

	public final EnumCollate value;

	public Collate(EnumCollate value) {
		this.value = value;
	}
}

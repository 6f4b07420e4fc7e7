/* Stand-in for the Samsung mobile print SDK (not to be had): only the members the app calls, so
 * that SPLContext compiles and can hand its job to a bound service in this process. */
package com.sec.print.mobileprint.printoptionattribute;

/** A paper: its name, size in pixels at 300 dpi, type and margins (left, top, right, bottom). */
public class Media {
	public final String name;
	public final int width;
	public final int height;
	public final String type;
	public final int left, top, right, bottom;

	public Media(String name, int width, int height, String type, int left, int top, int right, int bottom) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.type = type;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}

/*
 * Converts millimetres and inches to and from points at 72 points per inch; 210 mm gives about
 * 595.3 points.
 */
package com.selnenia.documenthub.print.utility;

public class Units {
	public static float mm_to_point(double x) { return (float)(x/25.4*72.0); }
	public static float point_to_mm(double x) { return (float)(25.4*x/72.0); }
	public static float inch_to_point(double x) { return (float)(72.0*x); }
	public static float point_to_inch(double x) { return (float)(x/72.0); }
}

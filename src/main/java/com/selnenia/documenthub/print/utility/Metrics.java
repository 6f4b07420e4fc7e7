/*
 * Static conversions between millimetres, inches and points, counting 72 points to the inch.
 */
package com.selnenia.documenthub.print.utility;

class Metrics {

	/**
	 * Scales millimetres to inches, then by 72, so 25.4 mm gives about 72 points.
	 */
	public static double mm_to_point(double mm) {
		return 0.03937007874015748 * mm * 72.0;
	}
	
	public static double inch_to_point(double inch) {
		return 72.0 * inch;
	}

	/**
	 * For example 144 points gives 2 inches.
	 */
	public static double point_to_inch(double point) {
		return 0.013888888888888888 * point;
	}

}

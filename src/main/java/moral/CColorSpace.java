/*
 * String constants for the color space setting: its key and the names of the supported color
 * spaces, including an unknown value.
 */
package moral;

public class CColorSpace
{
	public static final String KEY = "ColorSpace";
	public static final String UNKNOWN = "Unknown";
	public static final String RGB = "RGB";
	public static final String YCbCr = "YCbCr";
	public static final String CMYK = "CMYK";
	public static final String Lab = "Lab";
}

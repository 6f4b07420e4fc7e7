/*
 * Holds the color mode setting's key and its accepted values; isValid matches a value exactly and
 * case-sensitively against the four constants.
 */
package moral;

public class CColorMode
{
	public static final String KEY = "ColorMode";
	public static final String BW = "BlackAndWhite";
	public static final String GRAY = "Grayscale";
	public static final String COLOR = "FullColor";
	public static final String AUTO = "Auto";
	
	public static boolean isValid(String colorMode)
	{
		// A null argument throws NullPointerException, since equals is called on it.
		if (colorMode.equals(AUTO) || colorMode.equals(BW) || colorMode.equals(GRAY) || colorMode.equals(COLOR))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}

/*
 * Holds the key and the two accepted medium-direction values; isValid accepts exactly these,
 * case-sensitively, and throws on null.
 */
package moral;

public class CMediumDirection
{
	public	static final	String	KEY	= "Direction";
	
	public static final	String	SEF	= "SEF";
	public static final	String	LEF	= "LEF";
	
	
	public	static boolean isValid(String in_mediumDirectionString)
	{
		if (in_mediumDirectionString.equals(SEF) 
			|| in_mediumDirectionString.equals(LEF))
		{
			return true;
		}
		return false;
	}
}

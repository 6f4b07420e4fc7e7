/*
 * Holds the key and the accepted medium-size names, and isValid checks a string against them.
 */
package moral;

public class CMediumSize
{
	public	static final	String	KEY	= "Size";
	
	public static final	String	AUTO	= "Auto";
	public static final	String	MIXED	= "Mixed";
	
	public static final	String	A3	= "ISO-A3";
	public static final	String	A4	= "ISO-A4";
	public static final	String	A5	= "ISO-A5";
	public static final	String	A6	= "ISO-A6";
	
	public static final	String	B4	= "JIS-B4";
	public static final	String	B5	= "JIS-B5";
	public static final	String	B6	= "JIS-B6";
	
	public static final	String	LETTER	= "NA-8.5x11";
	public static final	String	LEGAL	= "NA-8.5x14";
	public static final	String	LEDGER	= "NA-11x17";
	
	public	static boolean isValid(String in_mediumSizeString)
	{
		// Matching is exact and case-sensitive, so iso-a4 is rejected. The argument must not be
		// null, because equals is called on it. A new size constant must also be added to this
		// check to be accepted.
		if (in_mediumSizeString.equals(AUTO)
			|| in_mediumSizeString.equals(MIXED)
			|| in_mediumSizeString.equals(A3) || in_mediumSizeString.equals(A4) || in_mediumSizeString.equals(A5) 
			|| in_mediumSizeString.equals(A6) || in_mediumSizeString.equals(B4) || in_mediumSizeString.equals(B5) 
			|| in_mediumSizeString.equals(B6) || in_mediumSizeString.equals(LETTER)
			|| in_mediumSizeString.equals(LEGAL) || in_mediumSizeString.equals(LEDGER))
		{
			return true;
		}
		return false;
	}
}

package moral;

/**
* Plex setting values.
*
* Plex設定値の定義。
*/
public class CPlex{
	/**
	* "Plex"
	*/
	public static final String 	KEY		= "Plex";
	/**
	* "Simplex"
	*/
	public static final String 	SIMPLEX	= "Simplex";
	/**
	* "Duplex"
	*/
	public static final String 	DUPLEX	= "Duplex";
	/**
	* "Tumble"
	*/
	public static final String 	TUMBLE	= "Tumble";

	/**
	* Returns true when the value is one of the plex values.
	*
	* Plex設定値として正しい場合true。
	*/
	public static boolean isValid(final String plex) {
		// A null value throws NullPointerException. The match is exact and case-sensitive, so
		// "duplex" is rejected.
		return (plex.equals(SIMPLEX) || plex.equals(DUPLEX) || plex.equals(TUMBLE));
	}
}

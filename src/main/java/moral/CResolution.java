package moral;

/**
* Resolution setting values.<br>
* 解像度設定値の定義。<br>
*/
public class CResolution{
	/** "Resolution" */
	public static final String 	KEY		= "Resolution";
	/** "200x200/dpi" */
	public static final String 	DPI_200	= "200x200/dpi";
	/** "300x300/dpi" */
	public static final String 	DPI_300	= "300x300/dpi";
	/** "400x400/dpi" */
	public static final String 	DPI_400	= "400x400/dpi";
	/** "600x600/dpi" */
	public static final String 	DPI_600	= "600x600/dpi";

	/**
	* Returns true when the value is one of the resolution values.<br>
	* 解像度設定値として正しい場合true。<br>
	*/
	public static boolean isValid(final String resolution) {
		// A null value throws NullPointerException. Only these four exact strings pass, so
		// "300x300/dpi" is accepted but "300dpi" is not.
		return (resolution.equals(DPI_200) || resolution.equals(DPI_300) || resolution.equals(DPI_400) || resolution.equals(DPI_600));
	}
}

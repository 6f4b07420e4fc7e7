/*
 * Holds the file format names used as JSON values, with KEY as the JSON key they go under, and a
 * check of a format against the accepted set.
 */
package moral;

public class CFileFormat
{
	public static final String	KEY = "FileFormat";
	public static final String	TIFF_SINGLE = "TIFF/Single";
	public static final String	TIFF_MULTI = "TIFF/Multi";
	public static final String	JFIF = "JFIF";
	public static final String	PDF = "PDF";
	public static final String	EXIF = "EXIF";
	public static final String	DOC = "DOC";
	public static final String	XLS = "XLS";
    public static final String	PDF_A = "PDF/A";
    public static final String	PNG = "PNG";
    /**
     * Returns true for eight of the nine format constants; EXIF is not accepted. The match is
     * case-sensitive, and a null argument throws NullPointerException because equals is called on
     * it.
     */
    public static boolean	isValid( String fileFormat )
    {
		return	fileFormat.equals( CFileFormat.TIFF_SINGLE )
				|| fileFormat.equals( CFileFormat.TIFF_MULTI )
				|| fileFormat.equals( CFileFormat.JFIF )
				|| fileFormat.equals( CFileFormat.PDF )
				|| fileFormat.equals( CFileFormat.PDF_A )
				|| fileFormat.equals( CFileFormat.PNG )
				|| fileFormat.equals( CFileFormat.DOC )
				|| fileFormat.equals( CFileFormat.XLS )
		;
    }
}

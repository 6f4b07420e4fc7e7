/*
 * Holds the JSON key and the three accepted input device values, with a case-sensitive isValid
 * check that throws NullPointerException on null.
 */
package moral;

public class CInputDevice
{
	// JSON key
	public static final	String	KEY = "InputDevice";
	
	// JSON values
	public static final String	PLATEN = "Platen";
	public static final String	ADF = "ADF";
	public static final String	BOTH = "Both";
	
    public static boolean	isValid( String inputDevice )
    {
    	return inputDevice.equals( CInputDevice.PLATEN )
    			|| inputDevice.equals( CInputDevice.ADF )
    			|| inputDevice.equals( CInputDevice.BOTH )
    	;
    }
}

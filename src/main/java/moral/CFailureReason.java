/*
 * Public English messages, one for each kind of failure: invalid parameters, authorization,
 * unavailable or unsupported operations, timeouts, connection, storage, conversion, empty scans,
 * internal errors and cancelled jobs.
 */
package moral;

/**
 * Final and made only of static string constants, so it is never subclassed.
 */
public final class CFailureReason
{
    public static final	String	BAD_REQUEST = "Some invalid parameters were specified.";

    public static final	String	UNAUTHORIZED = "The authorization failed.";
    
    public static final	String	METHOD_NOT_ALLOWED = "Could not delete the document.";
    
    public static final String	SERVICE_UNAVAILABLE = "The operation is not available temporarily.";
    
    public static final	String	TIMED_OUT = "The connection timed out.";
    
    public static final String	CANNOT_CONNECT_TO_SERVER = "Could not connect to the device.";
    public static final String	NOT_FOUND = "The target component is not found.";
    public static final String	NOT_IMPLEMENTED = "The operation is not supported on the device.";
    public static final String	NO_CONTENT = "No original was scanned.";
    public static final String	CANNOT_STORE_FILE = "Could not store the file.";
    public static final String	CANNOT_CONVERT_FILE_FORMAT = "Could not convert file format.";
    public static final	String	INTERNAL_SERVER_ERROR = "An internal server error occurred.";
    public static final	String	JOB_CANCELED = "The job has been canceled.";
    
    /**
     * The catch-all message for failures that fit none of the other kinds.
     */
    public static final String	OTHERS = "The operation failed by an unexpected reason.";

}

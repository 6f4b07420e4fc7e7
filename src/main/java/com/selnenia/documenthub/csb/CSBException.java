/*
 * Checked throwable that wraps a lower-level failure together with an integer error type and lets
 * a caller replace the reported message. Because it extends Throwable rather than Exception, catch
 * blocks for Exception do not catch it.
 */
package com.selnenia.documenthub.csb;

public class CSBException extends Throwable {
	private static final long serialVersionUID = 1L;

	public static final int ERROR = -1;
	public static final int ERR_INTERNAL_NETWORK = 1;
	public static final int ERR_FROM_CSB = 0;
	public static final int ERR_OTHER = -1;

	public static final int ERR_FAVORITE_NOT_FOUND = -10;

	private Throwable cause = null;
	private String message = null;
	private int errorType = -1;

	public CSBException(Throwable ex) {
		super(ex);
		cause = ex;
	}

	public CSBException(Throwable ex, int iType) {
		super(ex);
		cause = ex;
		errorType = iType;
	}

	public boolean hasMessage() {
		return (message == null) ? false : true;
	}

	public String getMessage() {
		return (message != null) ? message : super.getMessage();
	}

	public int getErrorType() {
		return errorType;
	}

	public void setMessage(String msg) {
		message = msg;
	}
}

package com.selnenia.documenthub.print.utility;

import java.io.OutputStream;

/**
 * Writes PJL (Printer Job Language) commands. Every command line ends with CRLF, except the bare
 * "@PJL SET name=" that putSET(name) writes for a caller to finish. The job attributes a printer
 * family understands are left to the subclass.
 */
public abstract class PJLWriter extends PrintStreamWriter {
	/** Universal Exit Language: ESC %-12345X. */
	public static final String UEL = "\u001B%-12345X";
	protected static final String CRLF = "\r\n";

	public PJLWriter(OutputStream outputStream) {
		super(outputStream);
	}

	public void putUEL() {
		put(UEL);
	}

	public void putJOB(String name, String value) {
		put("@PJL JOB " + name + "=" + value + CRLF);
	}

	/** Writes "@PJL SET name=" with no value and no line end. */
	public void putSET(String name) {
		put("@PJL SET " + name + "=");
	}

	public void putSET(String name, String value) {
		put("@PJL SET " + name + "=" + value + CRLF);
	}

	public void putSET(String name, int value) {
		putSET(name, Integer.toString(value));
	}

	public void putCOMMENT(String comment) {
		put("@PJL COMMENT " + comment + CRLF);
	}

	/** An empty language writes nothing: the printer then finds the language from the data. */
	public void putENTER(String language) {
		if (language != null && language.length() > 0) {
			put("@PJL ENTER LANGUAGE=" + language + CRLF);
		}
	}

	/** End of job, with the job's name when it has one. */
	public void putEOJ(String name) {
		put(name == null ? "@PJL EOJ" + CRLF : "@PJL EOJ NAME=\"" + name + "\"" + CRLF);
	}

	public abstract void putACNA();

	public abstract void putOutputInfo(PrintJob printjob);

	public abstract void putUnknownUser();

	public abstract void putUserID();

	public abstract boolean putAuthInfo(String userID, String password, String domain, String accountID,
			String authID, String authPassword);

	public abstract void putComputerName();

	public abstract void putPaperInfo(ePrintPaperType paperType, boolean isManualFeed);

	public abstract void putColorAdjustmentInfo(eColorAdjustment colorAdjustment, boolean isHBPL);

	public abstract void putNUpInfo(ePrintNUPType nup);

	public abstract void putRenderMode(eColorSpaceType colorSpace);
}

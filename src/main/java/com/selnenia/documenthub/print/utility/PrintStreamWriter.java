/*
 * Base for writers that emit text, bytes and simple tags to a wrapped OutputStream. Each put
 * catches every exception and only prints its stack trace, so callers never learn that a write
 * failed.
 */
package com.selnenia.documenthub.print.utility;

import java.io.OutputStream;

public class PrintStreamWriter {
	private static final String TAG = "PrintUtil.PrintStreamWriter";

	protected OutputStream _outputStream;

	protected PrintStreamWriter(OutputStream outputStream) {
		_outputStream = outputStream;
	}

	protected void put(Object obj) {
		// A null obj throws NullPointerException, which the catch blocks below do not cover.
		put(obj.toString());
	}

	protected void put(String str) {
		try {
            byte b[];
            // Uses the platform default charset; use the two-argument form to fix the encoding.
            b = str.getBytes();
			_outputStream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void put(String str, String enctype) {
		try {
			byte b[] = str.getBytes(enctype);
			_outputStream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void put(int c) {
		try {
			// OutputStream.write(int) writes only the low 8 bits of c.
			_outputStream.write(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void put(byte[] b) {
		try {
			_outputStream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Writes "<tag>" followed by text.
	protected void putTag(String tag, String text) {
		String s = "<" + tag + ">";
		put(text.length() > 0 ? s + text : s);
	}

	// Writes "</tag>" followed by text.
	protected void putEndTag(String tag, String text) {
		String s = "</" + tag + ">";
		put(text.length() > 0 ? s + text : s);
	}

}

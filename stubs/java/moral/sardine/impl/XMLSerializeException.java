package moral.sardine.impl;

import java.io.IOException;

/** A multistatus reply that could not be read; the cause says why (WebDAV client stand-in). */
public class XMLSerializeException extends IOException {
	private static final long serialVersionUID = 1L;

	public XMLSerializeException(final Throwable cause) {
		super(cause.toString(), cause);
	}
}

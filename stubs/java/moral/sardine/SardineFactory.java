package moral.sardine;

import moral.sardine.impl.SardineImpl;

/** Part of the WebDAV client stand-in (see Sardine). */
public final class SardineFactory {
	private SardineFactory() {}

	public static Sardine begin() {
		return new SardineImpl();
	}
}

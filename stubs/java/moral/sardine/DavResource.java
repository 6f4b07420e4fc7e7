package moral.sardine;

import java.net.URI;

import moral.sardine.model.Prop;

/** One response of a PROPFIND multistatus (part of the WebDAV client stand-in, see Sardine). */
public class DavResource<T extends Prop> {
	private final URI mHref;
	private final T mProp;

	public DavResource(final URI href, final T prop) {
		mHref = href;
		mProp = prop;
	}

	public URI getHref() {
		return mHref;
	}

	/**
	 * The last path segment without a trailing slash: "box-5" for "/dav/box-5/".
	 */
	public String getName() {
		final String path = mHref.getPath().replaceFirst("/+$", "");
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * "httpd/unix-directory" for a collection, else the getcontenttype prop (or null).
	 */
	public String getContentType() {
		if (mProp != null && mProp.isCollection()) {
			return "httpd/unix-directory";
		}
		return mProp == null || mProp.getGetcontenttype() == null ? null : mProp.getGetcontenttype().getText();
	}

	public T getProp() {
		return mProp;
	}
}

package moral.sardine.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/** The DAV: prop element with the live properties the library reads (WebDAV client stand-in). */
@Root(name = "prop", strict = false)
@Namespace(prefix = "d", reference = "DAV:")
public class Prop {
	@Element(name = "displayname", required = false)
	private TextProperty displayname;

	@Element(name = "creationdate", required = false)
	private TextProperty creationdate;

	@Element(name = "getcontenttype", required = false)
	private TextProperty getcontenttype;

	@Element(name = "resourcetype", required = false)
	private Resourcetype resourcetype;

	public TextProperty getDisplayname() {
		return displayname;
	}

	public TextProperty getCreationdate() {
		return creationdate;
	}

	public TextProperty getGetcontenttype() {
		return getcontenttype;
	}

	public boolean isCollection() {
		return resourcetype != null && resourcetype.collection != null;
	}

	/**
	 * Fills this prop's unset properties from another.
	 */
	public void mergeTo(final Prop prop) {
		if (displayname == null) displayname = prop.displayname;
		if (creationdate == null) creationdate = prop.creationdate;
		if (getcontenttype == null) getcontenttype = prop.getcontenttype;
		if (resourcetype == null) resourcetype = prop.resourcetype;
	}

	@Root(name = "resourcetype", strict = false)
	public static class Resourcetype {
		@Element(name = "collection", required = false)
		private Collection collection;
	}

	@Root(name = "collection", strict = false)
	public static class Collection {
	}
}

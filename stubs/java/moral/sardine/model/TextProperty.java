package moral.sardine.model;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/** A DAV: property holding only text (WebDAV client stand-in). */
@Root(strict = false)
public class TextProperty {
	@Text(required = false)
	private String text;

	public String getText() {
		return text == null ? "" : text;
	}
}

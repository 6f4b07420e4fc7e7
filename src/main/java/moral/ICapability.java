/*
 * Exposes capability keys and, for each key, the settable values it accepts.
 */
package moral;

import java.util.Iterator;

public interface ICapability
{
	public Iterator<String> keys();

	public ISettableValues settableValues(String key_);

	public boolean hasSettableValues(String key_);
}

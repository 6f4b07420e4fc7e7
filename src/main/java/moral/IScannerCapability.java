/*
 * Scanner capability: settable values for each scan setting, plus a check of one value.
 */
package moral;

public interface IScannerCapability extends ICapability
{
	public ISettableValues inputDevices();
	public ISettableValues colorModes();
	public ISettableValues fileFormats();
	public ISettableValues resolutions();
	public ISettableValues scanSizes();
	public ISettableValues plexes();
	public ISettableValues scanDirections();

	public boolean isSettable(String key_, String value_);
}

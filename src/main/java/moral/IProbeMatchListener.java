/*
 * Callback for each probe match reply, carrying the device information.
 */
package moral;

interface IProbeMatchListener
{
	public void onProbeMatch(CWSDiscoveredDeviceInformation information_);
}

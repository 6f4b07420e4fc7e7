/*
 * Callback for each resolve match reply, carrying the device information.
 */
package moral;

interface IResolveMatchListener
{
	public void onResolveMatch(CWSDiscoveredDeviceInformation information_);
}

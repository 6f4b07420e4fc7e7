/*
 * Callbacks for devices found or removed by discovery, and for its timeout.
 */
package moral;

interface IWSDiscoveryListener
{
	void onWSDeviceFound(CWSDiscoveredDeviceInformation deviceInformation_);
	void onWSDeviceRemoved(CWSDiscoveredDeviceInformation deviceInformation_);
	void onTimedOut();
}

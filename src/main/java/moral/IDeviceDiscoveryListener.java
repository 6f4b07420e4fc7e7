/*
 * Callbacks for devices found or removed during discovery, and for its timeout.
 */
package moral;

public interface IDeviceDiscoveryListener
{
	public void onDeviceFound(CDiscoveredDeviceInformation information_);
	public void onDeviceRemoved(CDiscoveredDeviceInformation information_);
	public void onTimedOut();
}

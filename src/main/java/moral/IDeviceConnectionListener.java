/*
 * Callback reporting whether a device connection succeeded, with a failure reason.
 */
package moral;

public interface IDeviceConnectionListener
{
	public void onConnected(IDevice device_);
	public void onConnectionFailed(String reason_);
}

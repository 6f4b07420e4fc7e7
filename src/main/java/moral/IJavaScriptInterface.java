/*
 * Operations called on devices by address: connecting and disconnecting, removing and clearing
 * devices, operator settings, capability queries, print, scan and cancel by job ID, and a
 * connection timeout. It also keeps debug and service logs with a maximum count and reads them out
 * through piped outputs.
 */
package moral;

/**
 * Extending IFileStoreListener means every implementation also receives the file storing
 * callbacks.
 */
interface IJavaScriptInterface extends IFileStoreListener
{
	public boolean connectDevice(String address_, String serviceTypes_, int timeoutMilliSec_, IDeviceConnectionListener listener_);
	public void disconnectDevice(String address_);

	public void clearDevices();
	public void removeDevice(String address_);

	public IDevice connectedDevice(String address_);
	public IDevice connectedDevice();

	public void setDeviceCasualOperator(String serviceType_, String address_, String casualOperator_);
	public void setDeviceKeyOperator(String serviceType_, String address_, String keyOperator_);

	public void getScannerCapability(String address_);

	public void print(String address_, int jobID_, String moralParamJSON_);
	public void scan(String address_, int jobID_, String moralParamJSON_);

	public void cancel(String address_, int jobID_);

	public void setConnectionTimeoutInterval(int msec);

	public void setMaximumNumberOfDebugLogs(int count_);
	public void writeDebugLog(int moduleID_, String label_, int level_, String message_);
	public void readDebugLog(int count_, IPipedDebugLogOutput output_);

	public void setMaximumNumberOfServiceLogs(int count_);
	public void writeServiceLog(String serviceName_, String statusCode_, String lifecycleEvent_, String message_);
	public void readServiceLog(int count_, IPipedServiceLogOutput output_);
}

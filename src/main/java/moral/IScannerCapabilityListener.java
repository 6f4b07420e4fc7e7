/*
 * Callback delivering a scanner's capability once it is obtained.
 */
package moral;

public interface IScannerCapabilityListener
{
	void onScannerCapability(IScannerCapability capability_);
}

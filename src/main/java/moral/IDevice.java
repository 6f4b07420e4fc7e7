/*
 * Interface to one connected device: its model name and address, per-service operator credentials
 * and authentication checks, mailbox and document queries, and scanner capability lookup. It also
 * runs print and scan jobs, with cancel by job ID and disconnect. Queries return a boolean and
 * report through listeners; print and scan take parameter objects this device creates.
 */
package moral;

public interface IDevice
{
	public String modelName();

	public String address();

	public boolean isCasualOperatorAuthenticationRequired(String serviceName_);
	public void setCasualOperator(String serviceName_, String casualOperator_);

	public boolean isKeyOperatorAuthenticationRequired(String serviceName_);
	public void setKeyOperator(String serviceName_, String keyOperator_);

	public boolean isServiceAvailable(String serviceName_);

	public boolean getMailboxes(IMailboxesListener listener_);

	public boolean getRoughDocuments(int boxID_, String userPin_, IDocumentsListener listener_);

	public boolean getScannerCapability(IScannerCapabilityListener listener_);

	public IScannerCapability cachedScannerCapability();

	public IPrintParameters createPrintParameters();
	public IScanParameters createScanParameters();

	public int print(IPrintParameters params_, IStatusListener listener_);
	public int scan(IScanParameters params_, IScanStatusListener listener_);
	
	public boolean cancel(int jobID_);

	public void disconnect();
}

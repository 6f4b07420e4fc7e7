/*
 * Callbacks reporting whether detail information for a job was received or failed.
 */
package moral;

public interface IDocumentInformationListener
{
	void onFailed(int jobId_, String reason_);
	void onInformationReceived(int jobId_);
}

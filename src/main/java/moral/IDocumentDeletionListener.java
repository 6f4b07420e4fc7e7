/*
 * Callbacks reporting deletion of a document, or a failure with a reason.
 */
package moral;

public interface IDocumentDeletionListener
{
	void onDocumentDeleted(int documentID_);

	void onFailed(int documentID_, String reason_);
}

/*
 * Callback delivering a box's document list, or a failure with a reason.
 */
package moral;

import java.util.List;

public interface IDocumentsListener
{
	public void onDocuments(int boxID_, List<IDocument> documents_);

	public void onFailed(int ojobID_, String reason_);
}

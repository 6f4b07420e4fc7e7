/*
 * Represents one mailbox by its ID and name and fetches its document list through the shared
 * CMailboxAccesser, allowing one request in flight at a time. getRoughDocuments stores the
 * caller's listener and hands the accesser a wrapper. The wrapper forwards the result under the
 * mailbox's lock and logs anything the listener throws. It then clears the stored listener so that
 * a new request can start.
 */
package moral;

import java.util.List;

class CMailbox implements IMailbox
{
	private final int mBoxID;
	private final CMailboxAccesser mMailboxAccesser;
	private final String mName;
	/**
	 * Kept so the anonymous listener can lock on the mailbox rather than on itself.
	 */
	private final CMailbox mThis;
	private IDocumentsListener mDocumentsListener;

	/* not public */CMailbox(CMailboxAccesser in_mailboxAccesser, int in_boxID, String in_name)
	{
		super();
		mThis = this;
		mDocumentsListener = null;
		mMailboxAccesser = in_mailboxAccesser;
		mBoxID = in_boxID;
		mName = in_name;
	}

	/**
	 * Returns false while a request is pending, so a second call is rejected rather than queued.
	 */
	private boolean	setListener(IDocumentsListener in_documentsListener) {
		if(in_documentsListener == null) {
			return false;
		}

		if(mDocumentsListener != null) {
			return false;
		}

		mDocumentsListener = in_documentsListener;
		return true;
	}

	public int	boxID() {
		return mBoxID;
	}

	public synchronized boolean	getRoughDocuments(String in_filterConditionString, IDocumentsListener in_listener) {
		if (in_listener == null) {
			CLog.e("listener is null", true);
			throw new NullPointerException("listener is null");
		}

		if (!setListener(in_listener)) {
			return false;
		}

		return mMailboxAccesser.getRoughDocuments(mBoxID, in_filterConditionString, new IDocumentsListener() {
			public void onDocuments(int in_boxID, List<IDocument> in_documents) {
				synchronized(mThis) {
					try {
						mDocumentsListener.onDocuments(in_boxID, in_documents);
					} catch(Exception e) {
						CLog.e(e.getMessage(), e);
					}
					mDocumentsListener = null;
				}
			}

			public void onFailed(int in_boxID, String in_errorMessage) {
				synchronized(mThis) {
					try {
						mDocumentsListener.onFailed(in_boxID, in_errorMessage);
					} catch(Exception e) {
						CLog.e(e.getMessage(), e);
					}
					mDocumentsListener = null;
				}
			}
		});
	}

	public String	name() {
		return mName;
	}

}

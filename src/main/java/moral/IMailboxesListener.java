/*
 * Callback delivering the device's mailboxes, or a failure with a reason.
 */
package moral;

import java.util.List;

public interface IMailboxesListener
{
	public void onMailboxes(List<IMailbox> mailboxes_);

	public void onFailed(String reason_);
}

/*
 * A device mailbox with a name and number, whose documents are fetched with a password.
 */
package moral;

public interface IMailbox
{
	 // ボックス名
	public String name();

	 // ボックス番号
	public int boxID();

	public boolean getRoughDocuments(String password_, IDocumentsListener listener_);
}

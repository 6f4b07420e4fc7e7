/*
 * Callbacks following file storing in a directory: each file stored, completion, failure (flagging
 * too many files), and abort.
 */
package moral;

public interface IFileStoreListener
{
	public void onFileStored(String directoryPath_, String fileName_);

	public void onFileStoringCompleted(String directoryPath_);

	public void onFileStoringFailed(String directoryPath_, String fileName_, boolean tooManyFiles_);

	public void onFileStoringAborted(String directoryPath_, String fileName_);
}

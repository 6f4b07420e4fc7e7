/*
 * Reports the paths of each stored file, marking the last, or a failure.
 */
package moral;

import java.util.List;

public interface IFileListener
{
	public void onFileStored(int id_, List<String> paths_, boolean isLastFile_);

	public void onFailed(int id_, String reason_);
}

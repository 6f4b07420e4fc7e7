/*
 * Job status callbacks plus a notice for each file that a scan stores.
 */
package moral;

public interface IScanStatusListener extends IStatusListener
{
	public void onFileStored(int jobId_, String filePath_);	
}

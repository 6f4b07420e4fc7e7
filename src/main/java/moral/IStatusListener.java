/*
 * Job lifecycle callbacks by job ID: start, completion, failure, abort, pause and resume.
 */
package moral;

public interface IStatusListener
{
	public void onStarted(int jobID_);

	public void onCompleted(int jobID_);
	public void onFailed(int jobID_, String reason_);
	public void onAborted(int jobID_, String reason_);

	public void onPaused(int jobID_, String reason_);
	public void onResumed(int jobID_);
}

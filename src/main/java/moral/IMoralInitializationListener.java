/*
 * Callbacks reporting whether initialization succeeded or failed, with a reason.
 */
package moral;

public interface IMoralInitializationListener
{
	public void onMoralInitialized();
	public void onMoralInitializationFailed(String reason_);
}

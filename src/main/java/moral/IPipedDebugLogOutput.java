/*
 * Sink that receives debug log entries one by one and is then closed.
 */
package moral;

public interface IPipedDebugLogOutput
{
	public void write(CDebugLog debugLog_);

	public void close();
}

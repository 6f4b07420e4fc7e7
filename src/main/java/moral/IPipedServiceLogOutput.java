/*
 * Sink that receives service log entries one by one and is then closed.
 */
package moral;

public interface IPipedServiceLogOutput
{
	public void write(CServiceLog serviceLog_);
	public void close();
}

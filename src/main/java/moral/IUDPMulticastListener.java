/*
 * Callback for each multicast message received, with its sender's address.
 */
package moral;

import java.net.InetAddress;

interface IUDPMulticastListener
{
	public void onMessageReceived(InetAddress address_, String message_);
}

/*
 * Sends one WS-Discovery Probe through a CUDPMulticaster aimed at the address and port given at
 * construction, and passes each ProbeMatches reply, turned into device information by CResolver,
 * to the caller's listener. start and stop are synchronized on the prober, so a stop cannot run
 * while a start is still handing the message to the multicaster.
 */
package moral;

import java.net.InetAddress;
import java.util.UUID;

/**
* WS-Discovery Probe送信クラス
* 指定した送信先アドレスで、Probeメッセージを送信し、ProbeMatchesを通知する。
*/
class CProber {
	/**
	 * Only replies whose action equals this URI reach the listener.
	 */
	private static final String ACTION_PROBE_MATCHES = "http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches";

	private CUDPMulticaster mUdpMulticaster= null;

	CProber(final InetAddress address, final int port) {
		mUdpMulticaster= new CUDPMulticaster(address, port);
		CLog.d("Prober was created. [" + address.toString() + "#" + port +"]");
	}

	/**
	* Probeメッセージを送信する。ProbeMatches以外の応答は無視する。
	*/
	synchronized void start(final IProbeMatchListener listener) {
		// A fresh random UUID on each call gives every probe its own MessageID.
		String textData= "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
			"xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
			"xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">" +
			"<soap:Header><wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>" +
			"<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>" +
			"<wsa:MessageID>urn:uuid:" + UUID.randomUUID().toString() + "</wsa:MessageID></soap:Header>" +
			"<soap:Body><wsd:Probe/></soap:Body></soap:Envelope>";

		mUdpMulticaster.start(textData, new IUDPMulticastListener() {
			@Override public void onMessageReceived(final InetAddress senderAddress, final String textData) {
				CWSDiscoveryMessage wsDiscoveryMessage= new CWSDiscoveryMessage(textData);
				// Calling equals on the constant means a reply whose action is null is skipped
				// rather than throwing.
				if(!ACTION_PROBE_MATCHES.equals(wsDiscoveryMessage.action())) {
					return;
				}
				// The sender's address goes along so CResolver can tie the reply to the device
				// that sent it.
				listener.onProbeMatch(CResolver.discoveredDeviceInformation(senderAddress, wsDiscoveryMessage));
			}
		});

		CLog.d("Prober was started.");
	}

	synchronized void stop() {
		mUdpMulticaster.stop();

		CLog.d("Prober was stopped.");
	}
}

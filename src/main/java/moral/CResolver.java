package moral;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.UUID;

/**
* WS-Discovery Resolve送信クラス
* 指定した送信先アドレスで、Resolveメッセージを送信する。
*
*/
class CResolver {
	/**
	 * Each resolver has one multicaster, fixed to the address and port given to the constructor.
	 * start() and stop() are synchronized on the resolver.
	 */
	private CUDPMulticaster mUdpMulticaster= null;

	CResolver(final InetAddress address, final int port) {
		mUdpMulticaster= new CUDPMulticaster(address, port);
		CLog.d("Resolver was created. [" + address.toString() + "#" + port +"]");
	}

	/**
	* エンドポイントアドレスを指定してResolveメッセージを送信する。
	*
	*/
	synchronized void start(final String endpointAddress, final IResolveMatchListener listener) {
		//>>UUID指定
		String textData= "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
			"xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
			"xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">" +
			"<soap:Header><wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>" +
			"<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve</wsa:Action>" +
			"<wsa:MessageID>urn:uuid:" + UUID.randomUUID().toString() + "</wsa:MessageID></soap:Header>" +
			"<soap:Body><wsd:Resolve><wsa:EndpointReference>" +
			"<wsa:Address>urn:uuid:" + escapeXml(endpointAddress.replaceFirst("^urn\\:uuid\\:", "")) + "</wsa:Address>" +
			"</wsa:EndpointReference></wsd:Resolve></soap:Body></soap:Envelope>";
		//<<

		mUdpMulticaster.start(textData, new IUDPMulticastListener() {
			// This is called once per reply, and each reply becomes its own result.
			@Override public void onMessageReceived(final InetAddress senderAddress, final String textData) {
				listener.onResolveMatch(discoveredDeviceInformation(senderAddress, new CWSDiscoveryMessage(textData)));
			}
		});

		CLog.d("Resolver was started.");
	}

	/**
	* マルチキャスト送信を停止する。
	*
	*/
	synchronized void stop() {
		mUdpMulticaster.stop();

		CLog.d("Resolver was stopped.");
	}

	/**
	* Builds the discovered device's record from one ResolveMatch or ProbeMatch reply.
	* The sender address is stored by IP family, and a reply without XAddrs adds none.
	*/
	static CWSDiscoveredDeviceInformation discoveredDeviceInformation(final InetAddress senderAddress, final CWSDiscoveryMessage wsDiscoveryMessage) {
		CWSDiscoveredDeviceInformation discoveredDeviceInformation= new CWSDiscoveredDeviceInformation();

		if(senderAddress instanceof Inet4Address) {
			discoveredDeviceInformation.setInet4Address(senderAddress.getHostAddress());
		}
		else if(senderAddress instanceof Inet6Address) {
			discoveredDeviceInformation.setInet6Address(senderAddress.getHostAddress());
		}

		discoveredDeviceInformation.setDeviceUUID(wsDiscoveryMessage.address());

		if(null != wsDiscoveryMessage.xAddrs()) {
			for(String xAddrs: wsDiscoveryMessage.xAddrs()) {
				discoveredDeviceInformation.xAddrs().add(xAddrs);
			}
		}

		return discoveredDeviceInformation;
	}

	/**
	* XMLの特殊文字をエスケープする。
	*
	*/
	private static String escapeXml(final String text) {
		// "&" is replaced first so that the entities added afterwards are not escaped again: "<"
		// becomes "&lt;", not "&amp;lt;". It is applied to the endpoint address after a leading
		// "urn:uuid:" is dropped and then added back, so "urn:uuid:abc" and "abc" give the same
		// Address.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}

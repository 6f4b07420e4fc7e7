/*
 * The constructor starts the description server first, because its bound port goes into xAddrs. It
 * then binds the reply socket to ws.address and joins the group. A daemon thread loops on receive
 * until close sets closed and closes the sockets, and the blocked receive then ends in a
 * SocketException.
 */
package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a network scanner's WS-Discovery side: it joins 239.255.255.250 on UDP 3702 and
 * answers each Probe (and each Resolve for its own address) with a SOAP 1.2 ProbeMatches
 * (ResolveMatches) naming wscn:ScanDeviceType and its XAddrs, unicast to the sender; and it serves
 * the device description at that XAddr (HTTP GET, JSON: Manufacturer, ModelName, Name, Scan,
 * Mailbox; the exchange MORAL.html speaks, see README). Settings "ws.*", see
 * stubs/device.properties. The multicast interface is "ws.interface" (empty: the system's default
 * multicast route, the same one the app's sockets use).
 */
public class WsDiscoveryResponder implements AutoCloseable {
	private static final String GROUP = "239.255.255.250";
	private static final int PORT = 3702;
	private static final Pattern ACTION = Pattern.compile("<(?:\\w+:)?Action[^>]*>\\s*([^<]*?)\\s*</", Pattern.DOTALL);
	private static final Pattern MESSAGE_ID = Pattern.compile("<(?:\\w+:)?MessageID[^>]*>\\s*([^<]*?)\\s*</", Pattern.DOTALL);
	private static final Pattern ADDRESS = Pattern.compile("<(?:\\w+:)?Address[^>]*>\\s*([^<]*?)\\s*</", Pattern.DOTALL);

	private final Properties settings;
	private final MulticastSocket socket;
	private final DatagramSocket replySocket;
	private final HttpServer http;
	private final String endpoint;
	private final String xAddrs;
	private volatile boolean closed;

	private WsDiscoveryResponder(Properties settings) throws IOException {
		this.settings = settings;
		endpoint = "urn:uuid:" + get("uuid", UUID.randomUUID().toString());
		String address = get("address", "127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), Integer.parseInt(get("httpPort", "0"))), 0);
		http.createContext("/", this::describe);
		http.start();
		xAddrs = "http://" + address + ":" + http.getAddress().getPort() + "/";
		// Answers leave from ws.address, so the app sees the device at that address.
		replySocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 0));
		socket = new MulticastSocket(PORT);
		String iface = get("interface", "");
		if (iface.isEmpty()) {
			socket.joinGroup(InetAddress.getByName(GROUP));
		} else {
			socket.joinGroup(new InetSocketAddress(GROUP, PORT), NetworkInterface.getByName(iface));
		}
		Thread thread = new Thread(this::receive, "WsDiscoveryResponder");
		thread.setDaemon(true);
		thread.start();
	}

	public static WsDiscoveryResponder start(Properties settings) throws IOException {
		return new WsDiscoveryResponder(settings);
	}

	/** The port of the device description, for connectDevice. */
	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void close() {
		closed = true;
		socket.close();
		replySocket.close();
		http.stop(0);
	}

	private String get(String key, String def) {
		return settings.getProperty("ws." + key, def);
	}

	private static String find(Pattern pattern, String text) {
		Matcher m = pattern.matcher(text);
		return m.find() ? m.group(1) : null;
	}

	private void receive() {
		byte[] buffer = new byte[32 * 1024];
		while (!closed) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				String action = find(ACTION, message);
				String reply = null;
				if ("http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe".equals(action)) {
					// Every Probe is answered, whatever Types or Scopes it names, whereas
					// WS-Discovery has a target answer only the probes it matches.
					reply = reply("ProbeMatches", "ProbeMatch", find(MESSAGE_ID, message));
				} else if ("http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve".equals(action) && endpoint.equals(find(ADDRESS, message))) {
					reply = reply("ResolveMatches", "ResolveMatch", find(MESSAGE_ID, message));
				}
				// A probe of the other address family (e.g. the app's IPv6 prober) gets no answer.
				if (reply != null && packet.getAddress().getClass() == replySocket.getLocalAddress().getClass()) {
					byte[] out = reply.getBytes(StandardCharsets.UTF_8);
					replySocket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
				}
			} catch (SocketException e) {
				// closed
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String reply(String matches, String match, String relatesTo) {
		// AppSequence is fixed at InstanceId 1 and MessageNumber 1, whereas WS-Discovery has the
		// number rise with each message; no Hello or Bye is ever sent.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
				+ " xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
				+ " xmlns:wscn=\"http://schemas.microsoft.com/windows/2006/08/wdp/scan\">"
				+ "<soap:Header>"
				+ "<wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To>"
				+ "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/" + matches + "</wsa:Action>"
				+ "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
				+ (relatesTo == null ? "" : "<wsa:RelatesTo>" + relatesTo + "</wsa:RelatesTo>")
				+ "<wsd:AppSequence InstanceId=\"1\" MessageNumber=\"1\"/>"
				+ "</soap:Header><soap:Body><wsd:" + matches + "><wsd:" + match + ">"
				+ "<wsa:EndpointReference><wsa:Address>" + endpoint + "</wsa:Address></wsa:EndpointReference>"
				+ "<wsd:Types>wscn:ScanDeviceType</wsd:Types>"
				+ "<wsd:XAddrs>" + xAddrs + "</wsd:XAddrs>"
				+ "<wsd:MetadataVersion>1</wsd:MetadataVersion>"
				+ "</wsd:" + match + "></wsd:" + matches + "></soap:Body></soap:Envelope>";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private void describe(HttpExchange exchange) throws IOException {
		int mailboxPort = Integer.parseInt(get("mailboxPort", "0"));
		String json = "{\"Manufacturer\":" + quote(get("manufacturer", "Stand-in"))
				+ ",\"ModelName\":" + quote(get("model", "Stand-in MFP 200"))
				+ ",\"Name\":" + quote(get("model", "Stand-in MFP 200"))
				+ ",\"Scan\":{\"Available\":true}"
				+ ",\"Mailbox\":{\"Available\":" + (mailboxPort > 0) + ",\"Port\":" + mailboxPort + "}}";
		WebDavMailbox.send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}
}

package standin.device;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for a network printer's Bonjour (mDNS/DNS-SD) announcement: jmDNS registers one
 * printer service of the type the app browses (_printer._tcp.local. by default) on the address
 * "mdns.address" (127.0.0.1: jmDNS then sends and answers on the loopback interface), with the
 * TXT keys usb_MFG, usb_MDL, ty and product. Settings "mdns.*", see stubs/device.properties; set
 * "mdns.manufacturer" to another maker for a printer the app does not support.
 */
public class MdnsAnnouncer implements AutoCloseable {
	private final JmDNS jmdns;

	private MdnsAnnouncer(Properties settings) throws IOException {
		String manufacturer = settings.getProperty("mdns.manufacturer", "Stand-in");
		String model = settings.getProperty("mdns.model", "Stand-in Laser 100");
		Map<String, String> txt = new LinkedHashMap<String, String>();
		txt.put("txtvers", "1");
		txt.put("usb_MFG", manufacturer);
		txt.put("usb_MDL", model);
		txt.put("ty", manufacturer + " " + model);
		txt.put("product", "(" + model + ")");
		jmdns = JmDNS.create(InetAddress.getByName(settings.getProperty("mdns.address", "127.0.0.1")));
		jmdns.registerService(ServiceInfo.create(settings.getProperty("mdns.type", "_printer._tcp.local."),
				settings.getProperty("mdns.name", "Stand-in Printer"),
				Integer.parseInt(settings.getProperty("mdns.port", "515")), 0, 0, txt));
	}

	public static MdnsAnnouncer start(Properties settings) throws IOException {
		return new MdnsAnnouncer(settings);
	}

	public void close() throws IOException {
		jmdns.unregisterAllServices();
		jmdns.close();
	}
}

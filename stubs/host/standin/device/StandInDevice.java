package standin.device;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in device launcher: starts every part of the stand-in device program (printer, SNMP agent,
 * mDNS, WS-Discovery, scanner, WebDAV mailbox) whose class is present, each with its
 * {@code start(Properties)}, from stubs/device.properties plus the given overrides, and closes them
 * all again. It stands in for the network printer/scanner the app talks to.
 */
public class StandInDevice implements Closeable {

	static final String[] PARTS = { "PrinterPort", "SnmpAgent", "MdnsAnnouncer", "WsDiscoveryResponder",
			"ScannerHttp", "WebDavMailbox" };

	private final List<Object> started = new ArrayList<Object>();
	private final List<String> names = new ArrayList<String>();

	public static Properties defaults() throws IOException {
		Properties settings = new Properties();
		java.io.File file = new java.io.File("stubs/device.properties");
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		}
		return settings;
	}

	public static StandInDevice start(Properties overrides) throws Exception {
		Properties settings = defaults();
		if (overrides != null) {
			settings.putAll(overrides);
		}
		StandInDevice device = new StandInDevice();
		for (String part : PARTS) {
			Class<?> type;
			try {
				type = Class.forName(StandInDevice.class.getPackage().getName() + "." + part);
			} catch (ClassNotFoundException absent) {
				continue;
			}
			try {
				device.started.add(type.getMethod("start", Properties.class).invoke(null, settings));
				device.names.add(part);
			} catch (Exception e) {
				device.close();
				throw e;
			}
		}
		return device;
	}

	/** The parts that were started, by class name. */
	public List<String> parts() {
		return names;
	}

	@Override
	public void close() {
		for (Object part : started) {
			try {
				Method close = part.getClass().getMethod("close");
				close.invoke(part);
			} catch (Exception e) {
				// keep closing the others
			}
		}
		started.clear();
	}
}

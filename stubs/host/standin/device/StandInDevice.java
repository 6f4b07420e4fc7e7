package standin.device;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in device launcher: starts every part of the stand-in device program (printer, SNMP agent,
 * mDNS, WS-Discovery, scanner, WebDAV mailbox), each with its {@code start(Properties)}, from
 * stubs/device.properties plus the given overrides, and closes them all again. It stands in for the network printer/scanner the app talks to.
 */
public class StandInDevice implements Closeable {

	private final List<AutoCloseable> started = new ArrayList<AutoCloseable>();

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
		try {
			device.started.add(PrinterPort.start(settings));
			device.started.add(SnmpAgent.start(settings));
			device.started.add(MdnsAnnouncer.start(settings));
			device.started.add(WsDiscoveryResponder.start(settings));
			device.started.add(ScannerHttp.start(settings));
			device.started.add(WebDavMailbox.start(settings));
		} catch (Exception e) {
			device.close();
			throw e;
		}
		return device;
	}

	/** The parts that were started, by class name. */
	public List<String> parts() {
		List<String> names = new ArrayList<String>();
		for (AutoCloseable part : started) {
			names.add(part.getClass().getSimpleName());
		}
		return names;
	}

	@Override
	public void close() {
		for (AutoCloseable part : started) {
			try {
				part.close();
			} catch (Exception e) {
				// keep closing the others
			}
		}
		started.clear();
	}
}

package moral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selnenia.documenthub.devices.PrinterInfo;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import moral.CDiscoveredDeviceInformation.EDiscoveryFunction;
import standin.device.MdnsAnnouncer;
import standin.device.WsDiscoveryResponder;

/**
 * Discovery through CMoral as SelectPrinterActivity runs it: Bonjour in Java (CBonjourDiscoverer),
 * WS-Discovery through CJavaScriptInterface and MORAL.html in the WebView stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoralDiscoveryTest {
	private final List<CDiscoveredDeviceInformation> found = new CopyOnWriteArrayList<CDiscoveredDeviceInformation>();
	private final boolean[] timedOut = new boolean[1];
	private final IDeviceDiscoveryListener listener = new IDeviceDiscoveryListener() {
		@Override
		public void onDeviceFound(CDiscoveredDeviceInformation information) {
			found.add(information);
		}

		@Override
		public void onDeviceRemoved(CDiscoveredDeviceInformation information) {
			found.remove(information);
		}

		@Override
		public void onTimedOut() {
			timedOut[0] = true;
		}
	};

	@Before
	public void setUp() throws Exception {
		MoralTestSupport.setWifiAddressToLoopback();
		MoralTestSupport.initializeMoral();
	}

	@After
	public void tearDown() {
		CMoral.shutdown();
	}

	private CDiscoveredDeviceInformation awaitDevice(final String serviceName) throws InterruptedException {
		MoralTestSupport.await(serviceName, 20000, () -> found.stream().anyMatch(d -> serviceName.equals(d.serviceName())));
		return found.stream().filter(d -> serviceName.equals(d.serviceName())).findFirst().get();
	}

	/** SelectPrinterActivity's filter over a discovered device. */
	private static boolean listed(CDiscoveredDeviceInformation d) {
		return new PrinterInfo(d.serviceName(), d.inet4Address(), d.inet6Address(), String.valueOf(d.port()), d.modelName(), d.manufacturer()).isSupportedDevice();
	}

	@Test
	public void bonjourFindsTheStandInPrinter() throws Exception {
		MdnsAnnouncer printer = MdnsAnnouncer.start(MoralTestSupport.settings());
		try {
			assertTrue(CMoral.instance().startDeviceDiscovery(EDiscoveryFunction.eBonjour, listener, 0L));
			CDiscoveredDeviceInformation d = awaitDevice("Stand-in Printer");
			assertEquals(EDiscoveryFunction.eBonjour, d.discoveryFunction());
			assertEquals("127.0.0.1", d.inet4Address());
			assertEquals(515, d.port());
			assertEquals("Stand-in Laser 100", d.modelName());
			assertTrue(listed(d));
			assertEquals("Stand-in Laser 100", CMoral.instance().discoveredModelName("127.0.0.1"));
			CMoral.instance().stopDeviceDiscovery(EDiscoveryFunction.eBonjour);
		} finally {
			printer.close();
		}
	}

	@Test
	public void printerOfAnotherMakerIsFoundButNotListed() throws Exception {
		Properties settings = MoralTestSupport.settings();
		settings.setProperty("mdns.manufacturer", "Acme");
		settings.setProperty("mdns.name", "Acme Printer");
		MdnsAnnouncer printer = MdnsAnnouncer.start(settings);
		try {
			CMoral.instance().startDeviceDiscovery(EDiscoveryFunction.eBonjour, listener, 0L);
			CDiscoveredDeviceInformation d = awaitDevice("Acme Printer");
			assertEquals("Acme", d.manufacturer());
			assertFalse(listed(d));
		} finally {
			printer.close();
		}
	}

	@Test
	public void wsDiscoveryFindsTheStandInScannerThroughMoralHtml() throws Exception {
		WsDiscoveryResponder scanner = WsDiscoveryResponder.start(MoralTestSupport.settings());
		try {
			assertTrue(CMoral.instance().startDeviceDiscovery(EDiscoveryFunction.eWS, listener, 0L));
			CDiscoveredDeviceInformation d = awaitDevice("Stand-in MFP 200");
			assertEquals(EDiscoveryFunction.eWS, d.discoveryFunction());
			assertEquals("Stand-in MFP 200", d.modelName());
			assertEquals("127.0.0.1", d.inet4Address());
			assertEquals(scanner.httpPort(), d.port());
			assertTrue(listed(d));
			CMoral.instance().stopDeviceDiscovery(EDiscoveryFunction.eWS);
		} finally {
			scanner.close();
		}
	}

	@Test
	public void wsDiscoveryReportsItsTimeout() throws Exception {
		assertTrue(CMoral.instance().startDeviceDiscovery(EDiscoveryFunction.eWS, listener, 300L));
		MoralTestSupport.await("timeout", 5000, () -> timedOut[0]);
	}
}

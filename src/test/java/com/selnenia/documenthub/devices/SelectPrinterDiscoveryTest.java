/*
 * Fills SelectPrinterActivity's discovery list from mDNS and WS-Discovery responders on the
 * loopback address, reached through CMoral. Before each test the Wi-Fi address is pointed at
 * loopback. After it, the screens are destroyed, then CMoral is shut down, then every responder
 * and agent the test started is closed. A plain intent lists printers, and the KEY_DISCOVER_SD
 * extra lists scanners instead.
 */
package com.selnenia.documenthub.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.selnenia.documenthub.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import moral.CMoral;
import moral.MoralTestSupport;
import standin.device.MdnsAnnouncer;
import standin.device.WsDiscoveryResponder;

/**
 * SelectPrinterActivity's discovery list, filled through CMoral (Bonjour in Java,
 * WS-Discovery through MORAL.html in the WebView stand-in) from the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectPrinterDiscoveryTest {
	/**
	 * Every responder and agent a test starts goes in here so tearDown closes it, in start order.
	 */
	private final List<AutoCloseable> parts = new ArrayList<AutoCloseable>();

	private static Properties settings() throws Exception {
		return StandinPrinter.settings("ws.httpPort", "0");
	}

	@Before
	public void setWifiAddressToLoopback() throws Exception {
		MoralTestSupport.setWifiAddressToLoopback();
	}

	/**
	 * Screens go first, then CMoral, and the responders last.
	 */
	@After
	public void tearDown() throws Exception {
		StandinPrinter.closeScreens();
		CMoral.shutdown();
		for (AutoCloseable part : parts) {
			part.close();
		}
	}

	private ListView open(Intent intent) {
		// This is the discovery list, not the list of connected printers.
		return (ListView) StandinPrinter.open(SelectPrinterActivity.class, intent).get().findViewById(R.id.act_selprinter_lst_printers);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are PrinterInfo objects, named by service name in adapter order.
			names.add(((PrinterInfo) list.getAdapter().getItem(i)).getserviceName());
		}
		return names;
	}

	@Test
	public void deviceTileListsTheBonjourPrinterAndATapRegistersIt() throws Exception {
		parts.add(MdnsAnnouncer.start(settings()));
		// The agent is needed because tapping the row registers the printer over SNMP, which
		// supplies the model checked below.
		parts.add(StandinPrinter.startAgent());
		final ListView list = open(new Intent(RuntimeEnvironment.getApplication(), SelectPrinterActivity.class));
		StandinPrinter.idleUntil(() -> list.getAdapter().getCount() > 0);
		PrinterInfo printer = (PrinterInfo) list.getAdapter().getItem(0);
		assertEquals("Stand-in Printer", printer.getserviceName());
		assertEquals("127.0.0.1", printer.getinet4Address());

		shadowOf(list).performItemClick(0);
		// Registration finishes on other threads, so the looper is pumped until the preferences
		// hold the address.
		StandinPrinter.idleUntil(() -> "127.0.0.1".equals(PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).getString(SelectPrinterInfo.KEY_PRINTER_IPv4_ADDRESS, null)));
		assertEquals("Stand-in Laser 100", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(SelectPrinterInfo.KEY_PRINTER_MODEL, null));
	}

	@Test
	public void scanDeviceListListsTheWsDiscoveryScanner() throws Exception {
		parts.add(WsDiscoveryResponder.start(settings()));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPrinterActivity.class);
		// The extra switches the screen to scanner discovery, which this responder answers.
		intent.putExtra(SelectPrinterActivity.KEY_DISCOVER_SD, true);
		final ListView list = open(intent);
		StandinPrinter.idleUntil(() -> list.getAdapter().getCount() > 0);
		PrinterInfo scanner = (PrinterInfo) list.getAdapter().getItem(0);
		assertEquals("Stand-in MFP 200", scanner.getmodelName());
		assertEquals("127.0.0.1", scanner.getinet4Address());
	}

	@Test
	public void printerOfAMakerTheAppDoesNotSupportIsNotListed() throws Exception {
		Properties other = settings();
		// A second announcer gives another manufacturer and name, and is started before the
		// default one.
		other.setProperty("mdns.manufacturer", "Acme");
		other.setProperty("mdns.name", "Acme Printer");
		parts.add(MdnsAnnouncer.start(other));
		parts.add(MdnsAnnouncer.start(settings()));
		final ListView list = open(new Intent(RuntimeEnvironment.getApplication(), SelectPrinterActivity.class));
		StandinPrinter.idleUntil(() -> list.getAdapter().getCount() > 0);
		// Both were announced together; give the other one as long again to arrive.
		long seen = System.currentTimeMillis();
		// Pumps the looper for three more seconds after the first row appears, so an unfiltered
		// second printer would have time to show up.
		StandinPrinter.idleUntil(() -> System.currentTimeMillis() - seen > 3000);
		// Only the default announcer's printer is listed.
		assertEquals(java.util.Collections.singletonList("Stand-in Printer"), names(list));
	}
}

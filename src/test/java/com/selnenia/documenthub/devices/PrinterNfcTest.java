package com.selnenia.documenthub.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.util.Pair;

import com.selnenia.documenthub.MainActivity;
import com.selnenia.documenthub.snmp.ModelDiscoverer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.device.SnmpAgent;

/** NFC tags at launch (MainActivity) and by foreground dispatch (SelectPrinterActivity), up to the stored printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterNfcTest {
	private SnmpAgent agent;

	@After
	public void stopAgent() throws Exception {
		StandinPrinter.closeScreens();
		if (agent != null) agent.close();
	}

	/** An NDEF_DISCOVERED intent as Android delivers it: the tag (listing Ndef) and its message. */
	static Intent ndefIntent(NdefRecord... records) {
		Tag tag = Tag.createMockTag(new byte[] { 4, 1, 2, 3 }, new int[] { TagTechnology.NDEF },
				new Bundle[] { new Bundle() }, 0L);
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(records) });
		return intent;
	}

	static NdefRecord wsdRecord(String host) {
		byte[] text = ("\u0001\u0002urn:uuid:0001;http://" + host + "/StableWSDiscoveryEndpoint\u0000").getBytes();
		return NdefRecord.createMime("application/vnd.ms-windows.wsd.oob", text);
	}

	/** Wi-Fi pairing payload: 4 header bytes, MAC, two length digits, passphrase encrypted as NFCUtil decrypts it. */
	static NdefRecord wifiRecord(byte[] mac, String passphrase) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : mac) hex.append(String.format("%02x", b));
		byte[] key = MessageDigest.getInstance("SHA-256").digest((hex + "opsprinter").getBytes());
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("AdhocTagVersion1".getBytes()));
		byte[] secret = c.doFinal(passphrase.getBytes());
		byte[] payload = new byte[12 + secret.length];
		payload[0] = 1;
		System.arraycopy(mac, 0, payload, 4, 6);
		payload[10] = (byte) (secret.length / 10);
		payload[11] = (byte) (secret.length % 10);
		System.arraycopy(secret, 0, payload, 12, secret.length);
		return NdefRecord.createMime("application/vnd.dell.wifipairing", payload);
	}

	private static ActivityController<SelectPrinterActivity> selectPrinter() {
		Application app = RuntimeEnvironment.getApplication();
		return StandinPrinter.open(SelectPrinterActivity.class, new Intent(app, SelectPrinterActivity.class));
	}

	/**
	 * The printer's access point in range, then its Wi-Fi pairing tag read by the printer list; the
	 * printer's network, once enabled, is joined as the given network id. Returns when the printer is stored.
	 */
	private static SelectPrinterActivity tapWifiPairingTag(WifiManager wifi, int networkId) throws Exception {
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("\"Home\"", "0a:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412),
				ShadowScanResult.newInstance("DIRECT-Standin", "42:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2437)));
		// The host's Wi-Fi manager reports the printer's access point joined, with the printer (the
		// stand-in) as DHCP gateway; WiFiConnector's polling thread reads it once it has enabled it.
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setBSSID("42:11:22:33:44:55");
		shadowOf(joined).setNetworkId(networkId);
		shadowOf(joined).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(joined);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		shadowOf(wifi).setDhcpInfo(dhcp);

		// The tag's MAC with the two bits NFCUtil flips gives the access point's BSSID.
		byte[] mac = { 0x40, 0x11, 0x22, 0x33, (byte) 0xc4, 0x55 };
		final SelectPrinterActivity activity = selectPrinter().newIntent(ndefIntent(wifiRecord(mac, "standin-pass"))).get();
		StandinPrinter.idleUntil(() -> !SelectPrinterInfo.getUSB_MDL(activity).isEmpty());
		return activity;
	}

	@Test
	public void wsdTagRegistersThePrinterByForegroundDispatch() throws Exception {
		agent = StandinPrinter.startAgent();
		final SelectPrinterActivity activity = selectPrinter().newIntent(ndefIntent(wsdRecord("127.0.0.1"))).get();
		StandinPrinter.idleUntil(() -> !SelectPrinterInfo.getUSB_MDL(activity).isEmpty());

		assertEquals("127.0.0.1", SelectPrinterInfo.getPrinterIPv4Address(activity));
		assertEquals("515", SelectPrinterInfo.getPrinterPortNoString(activity));
		assertEquals("Standin-Printer", SelectPrinterInfo.getUSB_MDL(activity));
		assertEquals("1.3.6.1.4.1.674.10898.2.100.300.1.1", SelectPrinterInfo.getSysOid(activity));
		StandinPrinter.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("SelectPrinterActivity") == null);
	}

	@Test
	public void wsdTagAtLaunchRegistersThePrinter() throws Exception {
		agent = StandinPrinter.startAgent();
		Intent launch = ndefIntent(wsdRecord("127.0.0.1"));
		launch.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		final MainActivity home = StandinPrinter.open(MainActivity.class, launch).get();
		StandinPrinter.idleUntil(() -> !SelectPrinterInfo.getUSB_MDL(home).isEmpty());

		assertEquals("127.0.0.1", SelectPrinterInfo.getPrinterIPv4Address(home));
		assertEquals("Standin-Printer", SelectPrinterInfo.getUSB_MDL(home));
		assertEquals(ModelDiscoverer.PDL.PCL6, SelectPrinterInfo.getPdl(home));
	}

	@Test
	public void wifiPairingTagJoinsThePrinterNetworkAndRegistersTheGateway() throws Exception {
		agent = StandinPrinter.startAgent();
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The phone has its home network saved; the printer's access point is in the scan results.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		int homeId = wifi.addNetwork(home);
		final SelectPrinterActivity activity = tapWifiPairingTag(wifi, homeId + 1);

		assertEquals(new Pair<>(homeId + 1, true), shadowOf(wifi).getLastEnabledNetwork());
		WifiConfiguration added = wifi.getConfiguredNetworks().get(homeId + 1);
		assertEquals("\"DIRECT-Standin\"", added.SSID);
		assertEquals("\"standin-pass\"", added.preSharedKey);
		assertEquals("127.0.0.1", SelectPrinterInfo.getPrinterIPv4Address(activity));
		assertEquals("Standin-Printer", SelectPrinterInfo.getUSB_MDL(activity));
	}

	@Test
	public void tagWithoutPrinterRecordsRegistersNothing() throws Exception {
		final SelectPrinterActivity activity = selectPrinter()
				.newIntent(ndefIntent(NdefRecord.createMime("text/plain", "hello".getBytes()))).get();
		StandinPrinter.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("SelectPrinterActivity") == null);
		// The spinner is gone and no alert is up.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		assertEquals("", SelectPrinterInfo.getPrinterIPv4Address(activity));
		assertEquals("", SelectPrinterInfo.getUSB_MDL(activity));
	}

	@Test
	public void wifiPairingTagOnAPhoneWithNoSavedNetworkJoinsThePrinter() throws Exception {
		// The user taps the pairing tag on a phone with no saved Wi-Fi: the printer's network (id 0) is joined.
		agent = StandinPrinter.startAgent();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		SelectPrinterActivity activity = tapWifiPairingTag(wifi, 0);

		assertEquals(new Pair<>(0, true), shadowOf(wifi).getLastEnabledNetwork());
		assertEquals("127.0.0.1", SelectPrinterInfo.getPrinterIPv4Address(activity));
	}
}

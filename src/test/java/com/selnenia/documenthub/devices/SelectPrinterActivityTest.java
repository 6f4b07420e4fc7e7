/*
 * Drives SelectPrinterActivity and SNMPActivity under Robolectric against an SnmpAgent on the
 * loopback address. The test print also uses a PrinterPort. The tests check what registering a
 * printer writes to the default SharedPreferences, and what the list rows and the status screen
 * then show. Helpers open screens through StandinPrinter so they are destroyed after each test.
 * Adding a printer means opening the dialog from the options menu, typing an address, tapping Find
 * and pumping the main looper until the spinner goes, because the SNMP lookups run on other
 * threads. After the screens are torn down, stopStandins closes the agent and printer that the
 * test started.
 */
package com.selnenia.documenthub.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.utility.InPrintingActivity;
import com.selnenia.documenthub.snmp.SNMPActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import standin.device.PrinterPort;
import standin.device.SnmpAgent;

/** Printers from the Device tile's SelectPrinterActivity to the stand-in SNMP agent and back. */
@RunWith(RobolectricTestRunner.class)
public class SelectPrinterActivityTest {
	/**
	 * Only tests that talk SNMP start an agent, so this stays null elsewhere and stopStandins has
	 * to check it.
	 */
	private SnmpAgent agent;
	/**
	 * Only the test print starts a printer.
	 */
	private PrinterPort printer;

	@After
	public void stopStandins() throws Exception {
		// Screens are destroyed before the agent and printer are closed.
		StandinPrinter.closeScreens();
		if (agent != null) agent.close();
		if (printer != null) printer.close();
	}

	/**
	 * The activity writes its registration to this store, so the asserts read back exactly what it
	 * saved.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static SelectPrinterActivity openSelectPrinter() {
		Application app = RuntimeEnvironment.getApplication();
		// Opening through StandinPrinter records the controller, so closeScreens destroys this
		// screen after the test.
		return StandinPrinter.open(SelectPrinterActivity.class, new Intent(app, SelectPrinterActivity.class)).get();
	}

	private static AlertDialog openAddDialog(SelectPrinterActivity activity) {
		// The menu click builds the dialog, so right afterwards the latest AlertDialog is the Add
		// printer one.
		shadowOf(activity).clickMenuItem(R.id.act_selprinter_menu_addprinter);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types the address in the Add printer dialog, taps Find and waits for the spinner to go. */
	private static void addByIp(SelectPrinterActivity activity, String ip) throws Exception {
		AlertDialog dialog = openAddDialog(activity);
		((EditText) dialog.findViewById(R.id.dlg_addprinter_edt_ipaddress)).setText(ip);
		// The positive button is Find. Waiting below ends once the latest dialog is no longer a
		// ProgressDialog, for example when a failure alert has replaced it, or once that spinner
		// has been dismissed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The spinner shows until the registration has finished.
		StandinPrinter.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				|| !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private static View connectedRow(SelectPrinterActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.act_selprinter_lst_connected);
		// The first row is built straight from the adapter, so no layout pass is needed; position
		// 0 is the one printer these tests register.
		return list.getAdapter().getView(0, null, list);
	}

	private static String text(View root, int id) {
		// This throws if the id is missing or is not a TextView, which fails the test at the
		// lookup.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void addPrinterByIpWithoutNameStoresPrinterFromSnmp() throws Exception {
		// The agent uses StandInDevice.defaults() with no overrides.
		agent = StandinPrinter.startAgent();
		SelectPrinterActivity activity = openSelectPrinter();
		// No name is typed, so the stored name has to come from the agent's reply.
		addByIp(activity, "127.0.0.1");

		SharedPreferences p = prefs();
		assertEquals("127.0.0.1", p.getString(SelectPrinterInfo.KEY_PRINTER_IPv4_ADDRESS, null));
		// The port is stored twice, as a string and as an int, and both are checked.
		assertEquals("515", p.getString(SelectPrinterInfo.KEY_PRINTER_PORT_NO, null));
		assertEquals(515, p.getInt(SelectPrinterInfo.KEY_PRINTER_PORT_NO_INT, 0));
		assertEquals(1, p.getInt(SelectPrinterInfo.KEY_PRINTER_PROTOCOL, 0));
		// The name shown in rows is kept under the USB_MDL key, apart from the model string below.
		assertEquals("Standin-Printer", p.getString(SelectPrinterInfo.KEY_PRINTER_USB_MDL, null));
		assertEquals("Stand-in Laser 100", p.getString(SelectPrinterInfo.KEY_PRINTER_MODEL, null));
		assertEquals("PCL6", p.getString(SelectPrinterInfo.KEY_PRINTER_PDL, null));
		assertTrue(p.getBoolean(SelectPrinterInfo.KEY_PRINTER_COLOR, false));
		assertTrue(p.getBoolean(SelectPrinterInfo.KEY_PRINTER_MFP, false));
		assertEquals("http://accessories.vendor.example/sna/printersupplies.aspx?c=us&l=en&cs=19&printersku=SL100-TONER",
				p.getString(SelectPrinterInfo.KEY_PRINTER_ORDER_URL, null));

		// The row is read after registration, so it reflects what was just stored.
		View row = connectedRow(activity);
		assertEquals("Standin-Printer", text(row, R.id.raw_selprinter_txt_printername));
		assertEquals("127.0.0.1", text(row, R.id.raw_selprinter_txt_ipaddress));
		ImageView status = (ImageView) row.findViewById(R.id.raw_selprinter_img_status);
		// getCreatedFromResId tells which drawable resource the status image was built from;
		// printer_ready is expected while the agent reports no error.
		assertEquals(R.drawable.printer_ready, shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void findStaysDisabledWhileTheAddressIsEmpty() {
		// No agent is started here: only the dialog's button state is checked and nothing is sent.
		AlertDialog dialog = openAddDialog(openSelectPrinter());
		Button find = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		EditText ip = (EditText) dialog.findViewById(R.id.dlg_addprinter_edt_ipaddress);
		((EditText) dialog.findViewById(R.id.dlg_addprinter_edt_printername)).setText("Office");
		// A name alone leaves Find disabled; only the address field enables it, and clearing it
		// disables it again.
		assertFalse(find.isEnabled());
		ip.setText("127.0.0.1");
		assertTrue(find.isEnabled());
		ip.setText("");
		assertFalse(find.isEnabled());
	}

	private static SNMPActivity openStatusScreen(SelectPrinterActivity activity) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.act_selprinter_lst_connected);
		// Clicking row 0 must start SNMPActivity. Robolectric only records the intent, so the
		// screen is then launched by hand from it.
		list.performItemClick(connectedRow(activity), 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SNMPActivity.class.getName(), started.getComponent().getClassName());
		final SNMPActivity snmp = StandinPrinter.open(SNMPActivity.class, started).get();
		// Toner rows are added only once the first SNMP reply has been handled on the main thread,
		// so their presence marks the read as done.
		StandinPrinter.idleUntil(() -> ((LinearLayout) snmp.findViewById(R.id.tonerLinearList)).getChildCount() > 0);
		return snmp;
	}

	@Test
	public void statusScreenShowsStatusTonerAndReloadsErrorState() throws Exception {
		agent = StandinPrinter.startAgent();
		SelectPrinterActivity activity = openSelectPrinter();
		addByIp(activity, "127.0.0.1");
		final SNMPActivity snmp = openStatusScreen(activity);

		View root = snmp.getWindow().getDecorView();
		// With the default agent settings the printer reports idle.
		assertEquals(snmp.getString(R.string.act_snmp_msg_N_Idle), text(root, R.id.printerStatus));
		assertEquals("Stand-in Laser 100 version 1.0", text(root, R.id.modelNumber));
		// Colour and MFP are both true, so the type line joins their two labels with one space.
		assertEquals(snmp.getString(R.string.act_snmp_msg_color) + " " + snmp.getString(R.string.act_snmp_msg_mfp),
				text(root, R.id.type));
		assertEquals("127.0.0.1", text(root, R.id.ipAdress));
		assertEquals("STD1001", text(root, R.id.serviceTag));
		LinearLayout toners = (LinearLayout) snmp.findViewById(R.id.tonerLinearList);
		// Each toner row has the colour name as child 0 and the percentage, with a leading space,
		// as child 2. Row i reads expected[2*i] and expected[2*i+1], so row 1 is Cyan with " 50%".
		String[] expected = { "Black", " 75%", "Cyan", " 50%", "Magenta", " 25%", "Yellow", " 10%" };
		assertEquals(4, toners.getChildCount());
		for (int i = 0; i < 4; i++) {
			LinearLayout bar = (LinearLayout) toners.getChildAt(i);
			assertEquals(expected[2 * i], ((TextView) bar.getChildAt(0)).getText().toString());
			assertEquals(expected[2 * i + 1], ((TextView) bar.getChildAt(2)).getText().toString());
		}

		// The agent's reply is changed while running, and the reload menu item makes the screen
		// query again.
		agent.set("snmp.errorState", "noPaper");
		shadowOf(snmp).clickMenuItem(R.id.reload);
		final String noPaper = snmp.getString(R.string.act_snmp_msg_E_NoPaper);
		// The reload is asynchronous, so the looper is pumped until the status text turns to the
		// no-paper message.
		StandinPrinter.idleUntil(() -> noPaper.equals(text(snmp.getWindow().getDecorView(), R.id.printerStatus)));
		// The toner list is rebuilt rather than appended to, so it still holds four rows.
		assertEquals(4, toners.getChildCount());
		// The reload also stores the status number, which this no-paper state sets to 4.
		assertEquals(4, prefs().getInt(SelectPrinterInfo.KEY_SNMP_STATUS_NO, 0));
	}

	@Test
	public void renameShowsTheNewNameOnEveryScreen() throws Exception {
		agent = StandinPrinter.startAgent();
		SelectPrinterActivity activity = openSelectPrinter();
		addByIp(activity, "127.0.0.1");
		SNMPActivity snmp = openStatusScreen(activity);

		// changeName is called directly with the name view, as its click handler would be.
		snmp.changeName(snmp.findViewById(R.id.changeName));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Office Printer");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the confirm posted before the screens are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Office Printer", text(snmp.getWindow().getDecorView(), R.id.changeName));
		assertEquals("Office Printer", snmp.getActionBar().getTitle().toString());
		assertEquals("Office Printer", SelectPrinterInfo.getUSB_MDL(snmp));
		// A freshly opened list screen shows the new name, so it was persisted and not only kept
		// on the status screen.
		assertEquals("Office Printer", text(connectedRow(openSelectPrinter()), R.id.raw_selprinter_txt_printername));
	}

	@Test
	public void statusScreenShowsADescriptionWithAColonAsWritten() throws Exception {
		// Only sysDescr is overridden; its colon and semicolon must reach the model line
		// unchanged.
		agent = StandinPrinter.startAgent("snmp.sysDescr", "Stand-in Laser 100; NIC: 3.1");
		SelectPrinterActivity activity = openSelectPrinter();
		addByIp(activity, "127.0.0.1");
		SNMPActivity snmp = openStatusScreen(activity);
		assertEquals("Stand-in Laser 100; NIC: 3.1", text(snmp.getWindow().getDecorView(), R.id.modelNumber));
	}

	@Test
	public void openingTheListWhileItIsShownLeavesNoSpinner() {
		// The list is single top: opening it again from itself arrives as a new intent, not a tag.
		Application app = RuntimeEnvironment.getApplication();
		// newIntent delivers the second intent to the same activity instance.
		SelectPrinterActivity activity = StandinPrinter.open(SelectPrinterActivity.class, new Intent(app, SelectPrinterActivity.class))
				.newIntent(new Intent(app, SelectPrinterActivity.class)).get();
		shadowOf(Looper.getMainLooper()).idle();
		// After the looper has run, no fragment remains under that tag.
		assertNull(activity.getFragmentManager().findFragmentByTag("SelectPrinterActivity"));
	}

	@Test
	public void printerWithUnknownSysObjectIdIsReportedNotFound() throws Exception {
		// Only the sysObjectID is overridden, to a value the app does not accept.
		agent = StandinPrinter.startAgent("snmp.sysObjectID", "1.3.6.1.4.1.674.10898.2.100.300.9.9");
		SelectPrinterActivity activity = openSelectPrinter();
		addByIp(activity, "127.0.0.1");

		// The spinner has been replaced by the failure alert.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(R.string.dlg_addprinter_msg_fail), shadowOf(alert).getMessage().toString());
		// Nothing was registered: the stored address and name read back empty.
		assertEquals("", SelectPrinterInfo.getPrinterIPv4Address(activity));
		assertEquals("", SelectPrinterInfo.getUSB_MDL(activity));
	}

	@Test
	public void testPrintReachesThePrinter() throws Exception {
		agent = StandinPrinter.startAgent();
		Properties settings = StandinPrinter.settings("printer.raw.port", "0");
		// The printer writes into a new temporary directory for each run.
		settings.setProperty("printer.dir", Files.createTempDirectory("printer").toString());
		printer = PrinterPort.start(settings);
		SelectPrinterActivity activity = openSelectPrinter();
		addByIp(activity, "127.0.0.1");
		SNMPActivity snmp = openStatusScreen(activity);

		// The test print button must start InPrintingActivity, which again has to be opened by
		// hand from the recorded intent.
		snmp.findViewById(R.id.testPrintIndex).performClick();
		Intent printing = shadowOf(snmp).getNextStartedActivity();
		assertEquals(InPrintingActivity.class.getName(), printing.getComponent().getClassName());
		StandinPrinter.open(InPrintingActivity.class, printing);
		// Waiting ends once exactly one job has reached the port.
		StandinPrinter.idleUntil(() -> printer.jobs().size() == 1);

		List<PrinterPort.Job> jobs = printer.jobs();
		assertEquals("lpr", jobs.get(0).protocol);
		// The job arrives as PCLXL over lpr, even though the preference stored PCL6 for this
		// printer.
		assertEquals("PCLXL", jobs.get(0).pdl);
	}
}

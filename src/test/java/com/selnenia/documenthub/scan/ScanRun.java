package com.selnenia.documenthub.scan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.SelectPrinterInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowView;

import java.io.IOException;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.device.ScannerHttp;
import standin.device.StandInDevice;

/**
 * Drives a scan the way Android would: StartScanActivity's Start button, InScanningActivity, the
 * SDScanService it starts (an IntentService, destroyed once it has stopped itself), MORAL.html in
 * the WebView stand-in, and the stand-in scanner's FTP push.
 */
public class ScanRun {
	final Application app = RuntimeEnvironment.getApplication();
	final ScannerHttp scanner;
	final String address;
	ActivityController<StartScanActivity> start;
	ActivityController<InScanningActivity> scanning;
	private int startId;
	private Intent startIntent;

	public ScanRun() throws IOException {
		Properties settings = StandInDevice.defaults();
		// Port 80 is the app's; a loopback address of its own keeps this run clear of other runs
		// on the machine.
		address = "127.0." + (1 + (int) (Math.random() * 250)) + "." + (1 + (int) (Math.random() * 250));
		settings.setProperty("scanner.address", address);
		scanner = ScannerHttp.start(settings);
	}

	/** Selects the stand-in scanner as the app's device, as the device screens store it. */
	public void selectScanner() {
		SelectPrinterInfo.saveSelectPrinterInfo(address, "", "80", 80, 0, "", "By_IPAddress",
				"Stand-in Scanner", "Stand-in Scanner", 0, "", "Stand-in Scanner", app);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the start screen and taps Start; returns the scanning screen. */
	public InScanningActivity tapStart() {
		start = Robolectric.buildActivity(StartScanActivity.class).setup();
		ShadowView.clickOn(start.get().findViewById(R.id.act_scan_btn_startscan));
		return scanning();
	}

	/** Opens the scanning screen the start screen asked for. */
	InScanningActivity scanning() {
		startIntent = shadowOf(start.get()).getNextStartedActivityForResult().intent;
		scanning = Robolectric.buildActivity(InScanningActivity.class, startIntent).setup();
		return scanning.get();
	}

	/** Runs the next service start the app asked for, on a new service instance. */
	public void runService() {
		waitFor("a service start", () -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<SDScanService> service = Robolectric.buildService(SDScanService.class, intent).create()
				.startCommand(0, ++startId);
		// An IntentService stops itself once onHandleIntent returns; Android then destroys it.
		waitFor("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	/** Waits for the scanning screen to open the preview, and returns the intent it used. */
	public Intent preview() {
		waitFor("the preview", () -> shadowOf(scanning.get()).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(scanning.get()).getNextStartedActivityForResult().intent;
		assertNotNull(intent);
		return intent;
	}

	/** Hands the scanning screen's result back to the start screen, as Android would. */
	void finishScanning() {
		Activity a = scanning.get();
		waitFor("the scanning screen to finish", a::isFinishing);
		shadowOf(start.get()).receiveResult(startIntent,
				shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		scanning.pause().stop().destroy();
		scanning = null;
	}

	/** Ends the screens still open (which shuts MORAL down) and the stand-in scanner. */
	public void close() {
		if (scanning != null) {
			scanning.pause().stop().destroy();
		}
		scanner.close();
	}
}

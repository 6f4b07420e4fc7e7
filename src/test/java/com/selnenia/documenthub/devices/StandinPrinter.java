package com.selnenia.documenthub.devices;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import standin.device.SnmpAgent;
import standin.device.StandInDevice;

/** The stand-in printer's settings (stubs/device.properties) and its SNMP agent; waits on the UI thread. */
final class StandinPrinter {
	private static final List<ActivityController<?>> SCREENS = new ArrayList<ActivityController<?>>();

	private StandinPrinter() {
	}

	/** Starts a screen as Android does (created, started, resumed) and keeps it for closeScreens. */
	static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		SCREENS.add(screen);
		return screen;
	}

	/** Pauses and destroys the screens opened, last first: SelectPrinterActivity then shuts MORAL down. */
	static void closeScreens() {
		Collections.reverse(SCREENS);
		for (ActivityController<?> screen : SCREENS) {
			screen.pause().stop().destroy();
		}
		SCREENS.clear();
	}

	static SnmpAgent startAgent(String... overrides) throws IOException {
		return SnmpAgent.start(settings(overrides));
	}

	static Properties settings(String... overrides) throws IOException {
		Properties settings = StandInDevice.defaults();
		for (int i = 0; i + 1 < overrides.length; i += 2) {
			settings.setProperty(overrides[i], overrides[i + 1]);
		}
		return settings;
	}

	/** Runs the main looper until the condition holds (the SNMP tasks run on real threads). */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}

/*
 * Checks that a discovery started through CMoral.startDeviceDiscovery reports onTimedOut once its
 * time runs out, first for Bonjour and then for WS-Discovery, using one listener whose counter
 * tells the two timeouts apart. The Wi-Fi address is set to loopback and MORAL is initialized
 * before either discovery starts, and tearDown shuts CMoral down after each test.
 */
package moral;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import moral.CDiscoveredDeviceInformation.EDiscoveryFunction;

/**
 * Discovery rules under CMoral (the discovery jobs themselves run through SelectPrinterActivity in
 * SelectPrinterDiscoveryTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoralDiscoveryTest {
	@After
	public void tearDown() {
		// Runs after each test, even a failing one, so CMoral is not left running into the next
		// test.
		CMoral.shutdown();
	}

	@Test
	public void bothDiscoveriesReportTheirTimeout() throws Exception {
		final AtomicInteger timeouts = new AtomicInteger();
		IDeviceDiscoveryListener listener = new IDeviceDiscoveryListener() {
			@Override
			public void onDeviceFound(CDiscoveredDeviceInformation information) {
			}

			@Override
			public void onDeviceRemoved(CDiscoveredDeviceInformation information) {
			}

			@Override
			public void onTimedOut() {
				timeouts.incrementAndGet();
			}
		};
		MoralTestSupport.setWifiAddressToLoopback();
		MoralTestSupport.initializeMoral();
		assertTrue(CMoral.instance().startDeviceDiscovery(EDiscoveryFunction.eBonjour, listener, 300L));
		MoralTestSupport.await("Bonjour timeout", 5000, () -> timeouts.get() == 1);
		// Started only after the first timeout has been counted, so the count reaching 2 belongs
		// to this WS-Discovery run on the same listener.
		assertTrue(CMoral.instance().startDeviceDiscovery(EDiscoveryFunction.eWS, listener, 300L));
		MoralTestSupport.await("WS-Discovery timeout", 5000, () -> timeouts.get() == 2);
	}
}

package moral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.device.StandInDevice;

/** What the moral tests share: the stand-in's settings, the main looper pump, MORAL's start. */
public final class MoralTestSupport {
	private MoralTestSupport() {}

	/** stubs/device.properties with ephemeral ports for the HTTP parts. */
	static Properties settings() throws IOException {
		Properties settings = StandInDevice.defaults();
		settings.setProperty("ws.httpPort", "0");
		settings.setProperty("mailbox.port", "0");
		return settings;
	}

	/** Runs the main looper until the condition holds; fails after the time given. */
	static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The phone's Wi-Fi address, which Bonjour discovery runs on: this machine's loopback. */
	public static void setWifiAddressToLoopback() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** CMoral.initialize as the app's screens call it; returns once MORAL.html reports ready. */
	static void initializeMoral() throws InterruptedException {
		final boolean[] initialized = new boolean[1];
		CMoral.initialize(RuntimeEnvironment.getApplication(), new IMoralInitializationListener() {
			@Override
			public void onMoralInitialized() {
				initialized[0] = true;
			}

			@Override
			public void onMoralInitializationFailed(String reason) {
				throw new AssertionError(reason);
			}
		});
		await("MORAL initialized", 10000, () -> initialized[0]);
	}
}

package moral;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Collections;

final class CMoralUtil {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private CMoralUtil() {}

	/**
	 * Twelve ASCII letters and digits, used as one-time FTP user names and passwords.
	 */
	static String randomString() {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}
		return sb.toString();
	}

	/**
	 * The IPv4 address of the first interface that is up and not loopback, which is the Wi-Fi
	 * address on a phone. Falls back to a loopback address, or null when there is none.
	 */
	static String getIPAddress() {
		String loopback = null;
		try {
			for (final NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!iface.isUp()) {
					continue;
				}
				for (final InetAddress address : Collections.list(iface.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						if (!address.isLoopbackAddress()) {
							return address.getHostAddress();
						}
						loopback = address.getHostAddress();
					}
				}
			}
		} catch (final SocketException e) {
			CLog.e(e.getMessage(), e);
		}
		return loopback;
	}
}

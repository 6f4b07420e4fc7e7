package moral;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import moral.CDiscoveredDeviceInformation.EDiscoveryFunction;

/**
 * Discovers printers over Bonjour (mDNS/DNS-SD) with jmDNS, on the Wi-Fi address under a
 * multicast lock. Each service name is reported once per session, through
 * CMoral.callbackExecuter(). The model name of every device found is kept by IP address for
 * modelName, also after stop.
 */
class CBonjourDiscoverer {
	private static final String[] SERVICE_TYPES = {"_printer._tcp.local.", "_pdl-datastream._tcp.local."};
	private static final long RESOLVE_TIMEOUT = 5000;

	private final Context mContext;
	private final WifiManager.MulticastLock mMulticastLock;
	private final Map<String, String> mModelNames = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, CDiscoveredDeviceInformation> mFound = new HashMap<String, CDiscoveredDeviceInformation>();
	private JmDNS mJmDNS = null;
	private ServiceListener mServiceListener = null;
	private IDeviceDiscoveryListener mListener = null;
	private List<String> mTargetAddresses = null;
	private List<String> mTargetModelNames = null;
	private Timer mTimer = null;

	CBonjourDiscoverer(final Context context) {
		mContext = context;
		final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mMulticastLock = wifi == null ? null : wifi.createMulticastLock("moral_CBonjourDiscoverer");
	}

	/**
	 * The Wi-Fi address, or null when Wi-Fi has none (jmDNS then picks the host's address).
	 */
	private InetAddress wifiAddress() throws IOException {
		final WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null || wifi.getConnectionInfo() == null || wifi.getConnectionInfo().getIpAddress() == 0) {
			return null;
		}
		final int ip = wifi.getConnectionInfo().getIpAddress();
		return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
	}

	/**
	 * Empty or null target lists select every device; otherwise a device must have one of the
	 * addresses and one of the model names listed.
	 */
	synchronized void start(final List<String> targetAddresses, final List<String> targetModelNames, final IDeviceDiscoveryListener listener, final long timeout) {
		stop();
		mListener = listener;
		mTargetAddresses = targetAddresses;
		mTargetModelNames = targetModelNames;
		mFound.clear();
		if (mMulticastLock != null && !mMulticastLock.isHeld()) {
			mMulticastLock.acquire();
		}
		final ServiceListener serviceListener = new ServiceListener() {
			@Override public void serviceAdded(final ServiceEvent event) {
				// The request waits for the answer, so it runs off jmDNS's listener thread.
				new Thread(new Runnable() {
					public void run() {
						event.getDNS().requestServiceInfo(event.getType(), event.getName(), RESOLVE_TIMEOUT);
					}
				}).start();
			}
			@Override public void serviceRemoved(final ServiceEvent event) {
				onServiceRemoved(this, event.getName());
			}
			@Override public void serviceResolved(final ServiceEvent event) {
				onServiceResolved(this, event.getInfo());
			}
		};
		mServiceListener = serviceListener;
		// jmDNS announces and probes on creation, which takes a while, so it is opened off the
		// caller's thread.
		new Thread(new Runnable() {
			public void run() {
				JmDNS jmdns = null;
				try {
					final InetAddress address = wifiAddress();
					jmdns = address == null ? JmDNS.create() : JmDNS.create(address);
				} catch (final IOException e) {
					CLog.e(e.getMessage(), e);
					return;
				}
				synchronized (CBonjourDiscoverer.this) {
					if (mServiceListener != serviceListener) {
						close(jmdns);
						return;
					}
					mJmDNS = jmdns;
					for (final String type : SERVICE_TYPES) {
						jmdns.addServiceListener(type, serviceListener);
					}
				}
			}
		}).start();
		if (timeout > 0) {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				public void run() {
					synchronized (CBonjourDiscoverer.this) {
						if (mServiceListener != serviceListener) {
							return;
						}
						final IDeviceDiscoveryListener listener = mListener;
						stop();
						CMoral.callbackExecuter().execute(new Runnable() {
							public void run() {
								listener.onTimedOut();
							}
						});
					}
				}
			}, timeout);
		}
		CLog.d("BonjourDiscoverer was started.");
	}

	synchronized void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mJmDNS != null) {
			for (final String type : SERVICE_TYPES) {
				mJmDNS.removeServiceListener(type, mServiceListener);
			}
			close(mJmDNS);
			mJmDNS = null;
		}
		mServiceListener = null;
		mListener = null;
		if (mMulticastLock != null && mMulticastLock.isHeld()) {
			mMulticastLock.release();
		}
	}

	/**
	 * The model name last seen for the device at this IPv4 or IPv6 address, or null.
	 */
	String modelName(final String ipAddress) {
		return ipAddress == null ? null : mModelNames.get(ipAddress);
	}

	private static void close(final JmDNS jmdns) {
		new Thread(new Runnable() {
			public void run() {
				try {
					jmdns.close();
				} catch (final IOException e) {
					CLog.w(e.getMessage(), e);
				}
			}
		}).start();
	}

	/**
	 * Manufacturer and model come from the TXT record: usb_MFG and usb_MDL, else "ty" and the
	 * "product" name without its parentheses.
	 */
	private synchronized void onServiceResolved(final ServiceListener source, final ServiceInfo info) {
		// A service is reported once its TXT record (maker, model) has arrived.
		if (source != mServiceListener || info == null || mFound.containsKey(info.getName()) || !info.getPropertyNames().hasMoreElements()) {
			return;
		}
		String inet4Address = "";
		String inet6Address = "";
		for (final InetAddress address : info.getInetAddresses()) {
			if (address instanceof Inet4Address && inet4Address.length() == 0) {
				inet4Address = address.getHostAddress();
			} else if (address instanceof Inet6Address && inet6Address.length() == 0) {
				inet6Address = address.getHostAddress();
			}
		}
		if (inet4Address.length() == 0 && inet6Address.length() == 0) {
			return;
		}
		String manufacturer = info.getPropertyString("usb_MFG");
		String modelName = info.getPropertyString("usb_MDL");
		if (modelName == null && info.getPropertyString("product") != null) {
			modelName = info.getPropertyString("product").replaceAll("^\\(|\\)$", "");
		}
		if (modelName == null) {
			modelName = info.getPropertyString("ty");
		}
		if (manufacturer == null) {
			manufacturer = "";
		}
		if (modelName == null) {
			modelName = "";
		}
		if (mTargetAddresses != null && !mTargetAddresses.isEmpty() && !mTargetAddresses.contains(inet4Address) && !mTargetAddresses.contains(inet6Address)) {
			return;
		}
		if (mTargetModelNames != null && !mTargetModelNames.isEmpty() && !mTargetModelNames.contains(modelName)) {
			return;
		}
		if (inet4Address.length() > 0) {
			mModelNames.put(inet4Address, modelName);
		}
		if (inet6Address.length() > 0) {
			mModelNames.put(inet6Address.split("%")[0], modelName);
		}
		final CDiscoveredDeviceInformation information = new CDiscoveredDeviceInformation(EDiscoveryFunction.eBonjour, inet4Address, inet6Address, info.getPort(), manufacturer, modelName, info.getName());
		mFound.put(info.getName(), information);
		final IDeviceDiscoveryListener listener = mListener;
		CMoral.callbackExecuter().execute(new Runnable() {
			public void run() {
				listener.onDeviceFound(information);
			}
		});
	}

	private synchronized void onServiceRemoved(final ServiceListener source, final String name) {
		if (source != mServiceListener) {
			return;
		}
		final CDiscoveredDeviceInformation information = mFound.remove(name);
		if (information == null) {
			return;
		}
		final IDeviceDiscoveryListener listener = mListener;
		CMoral.callbackExecuter().execute(new Runnable() {
			public void run() {
				listener.onDeviceRemoved(information);
			}
		});
	}
}

/*
 * Finds devices on the local network by sending discovery probes to an IPv4 multicast group and,
 * when a suitable interface exists, to an IPv6 group, both on one port. Probers report replies
 * through onProbeMatch. A reply that already carries XAddrs is filtered and passed to the
 * listener. A reply without XAddrs prompts a resolver, whose answer arrives in onResolveMatch and
 * completes the stored entry that has the same device UUID. The discovered list, the resolver list
 * and the listener are shared by the callbacks, start and stop, which are all synchronized on this
 * object; nothing is reported until start sets a listener.
 */
package moral;

import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements both match listeners, so probers and resolvers call back into this one instance.
 */
class CWSDiscoverer implements IProbeMatchListener, IResolveMatchListener
{
	private  CProber mIpv4Prober       = null;
	private  CProber mIpv6Prober       = null;

	private  IWSDiscoveryListener  mListener = null;

	/**
	 * Every reply accepted by onProbeMatch, kept to drop repeats by address and to find the entry
	 * a ResolveMatch completes; cleared on each start.
	 */
	private  List<CWSDiscoveredDeviceInformation> mDiscoveredDeviceInformationList = new ArrayList<CWSDiscoveredDeviceInformation>();
	/**
	 * Resolvers created for replies that lack XAddrs; stop stops and clears them all.
	 */
	private  List<CResolver>          mResolvers           = new ArrayList<CResolver>();

	private InetAddress mIpv4MulticastAddress = null;
	private InetAddress mIpv6MulticastAddress = null;

	private int PORT = 3702;

 	CWSDiscoverer()
	{
 		try
 		{
 			mIpv4MulticastAddress = InetAddress.getByName("239.255.255.250");
		}
 		catch (UnknownHostException e)
 		{
			CLog.e(e.getMessage(), e);
		}

		// The IPv6 group, and so the IPv6 prober, is set up only on this SDK level and when
		// multicastNetworkInterface finds an interface; otherwise mIpv6MulticastAddress stays null
		// and only IPv4 is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
	        NetworkInterface iface = multicastNetworkInterface();
	        if (iface != null)
	        {
	    		try
		 		{
		 			// The % suffix gives the IPv6 address a scope by interface name, tying it to
		 			// the chosen interface.
		 			mIpv6MulticastAddress = InetAddress.getByName("FF02::C%"+iface.getName());
				}
		 		catch (UnknownHostException e)
		 		{
					CLog.e(e.getMessage(), e);
				}
	        }			
		}

 		mIpv4Prober = new CProber(mIpv4MulticastAddress, PORT);
 		if(mIpv6MulticastAddress != null)
 		{
 			mIpv6Prober = new CProber(mIpv6MulticastAddress, PORT);
 		}

 		CLog.d("WSDiscoverer was created.");
	}

	/**
	 * Returns the first of wlan0 then eth0 that exists, is not loopback, is up and supports
	 * multicast, or null if neither qualifies; a SocketException on one name is logged and the
	 * next name is tried.
	 */
	private static NetworkInterface multicastNetworkInterface()
	{
		String preferredInterfaceNames[] = {"wlan0", "eth0"};

		NetworkInterface ret = null;
		for(String interfaceName : preferredInterfaceNames)
		{
			try {
				ret = NetworkInterface.getByName(interfaceName);
				if (ret != null && !ret.isLoopback() && ret.isUp() && ret.supportsMulticast())
				{
					break;
				}
				// Clear the rejected interface so that, when no candidate passes, null is
				// returned.
				ret = null;
			} catch (SocketException e) {
				CLog.e(e.getMessage(), e);
			}
		}
		return ret;
	}

	/**
	 * Returns a clone whose XAddrs drop each IPv6 entry whose host is the unspecified address, or
	 * null when nothing usable is left so callers skip notifying. For example, XAddrs with one
	 * [::] host and one IPv4 host keep only the IPv4 entry, while a list of only [::] entries
	 * gives null.
	 */
	private CWSDiscoveredDeviceInformation replaceDiscoveredInformation(CWSDiscoveredDeviceInformation discoInfo_)
	{
		CWSDiscoveredDeviceInformation ret = discoInfo_.clone();
		List<String> filteredXAddr = new ArrayList<String>();

		// 使用可能なアドレスのみを残す
		if(discoInfo_.xAddrs() != null)
		{
			for(String xAddr : discoInfo_.xAddrs())
			{
				CURI uri = CURI.create(xAddr);
				if( (uri.hostType() == CURI.EHostType.IPV6ADDRESS) && (uri.hostAddress() != null) && (uri.hostAddress().isAnyLocalAddress()))
				{
					// 未指定 (::) の IPv6アドレスは受け付けない
				}
				else
				{
					filteredXAddr.add(xAddr);
				}
			}
		}
		
		if(filteredXAddr.size() != 0)
		{
			ret.setXAddrs(filteredXAddr);
		}
		else
		{
			ret = null;
		}

		return ret;
	}

	/**
	 * Called by the probers and ignored unless started. A reply whose IPv4 or IPv6 address equals
	 * that of a stored entry is a repeat and is dropped; null or empty stored addresses never
	 * count as a match.
	 */
	public synchronized void onProbeMatch(CWSDiscoveredDeviceInformation discoveredDeviceInformation)
	{
		CLog.v("onProbeMatch is called. " + CServiceSerializerForJavaScript.serialize(discoveredDeviceInformation));

		if(mListener != null)
		{
			for(CWSDiscoveredDeviceInformation discoInfo : mDiscoveredDeviceInformationList)
			{
				if ((discoInfo.inet4Address() != null) && (discoInfo.inet4Address().length() > 0) && (discoInfo.inet4Address().equals(discoveredDeviceInformation.inet4Address())))
				{
					CLog.v("already found: " + discoInfo.inet4Address());
					return;
				}
				else if((discoInfo.inet6Address() != null) && (discoInfo.inet6Address().length() > 0) && (discoInfo.inet6Address().equals(discoveredDeviceInformation.inet6Address())))
				{
					CLog.v("already found: " + discoInfo.inet6Address());
					return;
				}
			}
			
			// Stored before notifying or resolving, so a later ResolveMatch can find it by UUID
			// and further probes from the same address are dropped.
			mDiscoveredDeviceInformationList.add(discoveredDeviceInformation);

			if(discoveredDeviceInformation.xAddrs() != null && discoveredDeviceInformation.xAddrs().size() > 0)
			{
				CWSDiscoveredDeviceInformation filteredInformation = replaceDiscoveredInformation(discoveredDeviceInformation);
				if(filteredInformation != null)
				{
					// XAddrsが使用可能な場合、フィルタ済みの情報を mListenerに通知
					mListener.onWSDeviceFound(filteredInformation);
				}
			}
			else
			{
				// XAddr not available. Needs to resolve.

				String inetAddr = discoveredDeviceInformation.inet4Address();

				CResolver resolver = null;
				// IPv4 resolution is chosen when the reply has an IPv4 address; otherwise IPv6 is
				// used if its group exists, else the reply stays stored but unresolved.
				if(inetAddr != null && inetAddr.length() > 0)
				{
					resolver = new CResolver(mIpv4MulticastAddress, PORT);
				}
				else if(mIpv6MulticastAddress != null)
				{
					resolver = new CResolver(mIpv6MulticastAddress, PORT);
				}
				else
				{
					CLog.w("Cannot create IPV6 Resolver.");
					return;
				}
				mResolvers.add(resolver);
				// The resolver asks for this UUID and reports back through onResolveMatch.
				resolver.start(discoveredDeviceInformation.deviceUUID(), this);
			}
		}
	}

	// ResolveMatchイベントは、そのままでは通知しない。対となる ProbeMatchが Resolveされた場合にのみ、mListenerに通知する。
	public synchronized void onResolveMatch(CWSDiscoveredDeviceInformation discoveredDeviceInformation)
	{
		CLog.v("onResolveMatch is called. " + CServiceSerializerForJavaScript.serialize(discoveredDeviceInformation));

		// Only the first stored entry with the same UUID and still no XAddrs takes the resolved
		// XAddrs; entries already filled are skipped, so a repeated ResolveMatch for one UUID is
		// not reported twice.
		if(mListener != null)
		{
			if(discoveredDeviceInformation.xAddrs() == null || discoveredDeviceInformation.xAddrs().size() == 0)
			{
				// not resolved.

				CLog.d("not resolved.");
			}
			else
			{
				// resolved.

				for(CWSDiscoveredDeviceInformation discoInfo : mDiscoveredDeviceInformationList)
				{
					if( (discoInfo.deviceUUID() != null) && (discoInfo.deviceUUID().equals(discoveredDeviceInformation.deviceUUID())))
					{
						// deviceUUID が同じ情報であるとみなす

						if(discoInfo.xAddrs() == null || discoInfo.xAddrs().size() == 0)
						{
							discoInfo.setXAddrs(discoveredDeviceInformation.xAddrs());

							CWSDiscoveredDeviceInformation filteredInformation = replaceDiscoveredInformation(discoInfo);
							if(filteredInformation != null)
							{
								mListener.onWSDeviceFound(filteredInformation);
							}
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the listener and clears past results so every device is reported again in this run,
	 * then starts the IPv4 prober and the IPv6 one if it exists.
	 */
	synchronized void start(IWSDiscoveryListener listener_)
	{
		mListener = listener_;

		mDiscoveredDeviceInformationList.clear();

		mIpv4Prober.start(this);
		if(mIpv6Prober != null)
		{
			mIpv6Prober.start(this);
		}

		CLog.d("WSDiscoverer was started.");
	}

	synchronized void stop()
	{
		// Nulling the listener first makes any callback that runs after stop return without
		// reporting.
		mListener = null;

		mIpv4Prober.stop();
		if(mIpv6Prober != null)
		{
			mIpv6Prober.stop();	
		}

		for(CResolver resolver : mResolvers)
		{
			resolver.stop();
		}
		mResolvers.clear();

		CLog.d("WSDiscoverer was stopped.");
	}
}

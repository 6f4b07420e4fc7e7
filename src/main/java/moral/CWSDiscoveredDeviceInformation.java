/*
 * Holds one discovered device's IPv4 and IPv6 address strings, UUID and XAddrs list, all starting
 * out empty. setXAddrs stores a copy of the list it is given, but xAddrs() returns the internal
 * list itself, so a caller that changes it changes this object.
 */
package moral;

import java.util.ArrayList;
import java.util.List;

/**
 * 発見したデバイスの情報を取りまとめておくクラス.
 */
class CWSDiscoveredDeviceInformation implements Cloneable {

	private String mInet4Address = "";
	private String mInet6Address = "";
	private String mDeviceUUID = "";
	private List<String> mXAddrs = new ArrayList<String>();
	
	@Override
	protected CWSDiscoveredDeviceInformation clone() {
		CWSDiscoveredDeviceInformation ret = null;
		try {  
			ret = (CWSDiscoveredDeviceInformation) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Cloneable を実装しているので, 起こり得ない
			ret = new CWSDiscoveredDeviceInformation();
		}
		ret.setInet4Address(mInet4Address);
		ret.setInet6Address(mInet6Address);
		ret.setDeviceUUID(mDeviceUUID);
		// The clone gets its own copy of the list, so changing one object's list does not affect
		// the other. A null list stays null.
		if (mXAddrs == null) {
			ret.setXAddrs(null);
		} else {
			List<String> tmp = new ArrayList<String>();
			tmp.addAll(mXAddrs);
			ret.setXAddrs(tmp);
		}
		return ret;
	}
	
	String deviceUUID() {
		return mDeviceUUID;
	}
	
	String inet4Address() {
		return mInet4Address;
	}
	
	String inet6Address() {
		return mInet6Address;
	}
	
	void setDeviceUUID(String deviceUuid) {
		mDeviceUUID = deviceUuid;
	}
	
	void setInet4Address(String v4Address) {
		mInet4Address = v4Address;
	}
	
	void setInet6Address(String v6Address) {
		mInet6Address = v6Address;
	}
	
	void setXAddrs(List<String> xaddrs) {
		if (xaddrs == null) {
			mXAddrs = null;
		} else {
			mXAddrs = new ArrayList<String>();
			mXAddrs.addAll(xaddrs);
		}
	}
	
	List<String> xAddrs() {
		return mXAddrs;
	}
}

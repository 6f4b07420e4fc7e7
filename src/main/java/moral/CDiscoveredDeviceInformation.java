/*
 * Holds the addresses, port, manufacturer, model and service name of a discovered device, built
 * either from explicit values or from a JSON object read with the key constants below. Outside the
 * package, the fields are exposed only through getters.
 */
package moral;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * information the device discoverd.
 */
public class CDiscoveredDeviceInformation {

	/**
	 * Integer codes identify the discovery method in JSON; the codes are 0 and 1.
	 */
	public enum EDiscoveryFunction {
		/** Bonjour */
		eBonjour(0),
		eWS(1),
		;
		/**
		 * Linear search over the constants; for example, valueOf(1) returns eWS and valueOf(2)
		 * returns null.
		 */
		static EDiscoveryFunction valueOf(int mode) {
			EDiscoveryFunction result = null;
			for(EDiscoveryFunction m : EDiscoveryFunction.values()) {
				if(m.intValue() == mode) {
					result = m;
					break;
				}
			}
			return result;
		}
		private final int mIntValue;
		EDiscoveryFunction(int value) {
			mIntValue = value;
		}
		int intValue() {
			return mIntValue;
		}
	}

	private static final String KEY_DISCOVERY_FUNCTION = "DiscoveryFunction";
	private static final String KEY_INET4_ADDRESS = "Inet4Address";
	private static final String KEY_INET6_ADDRESS = "Inet6Address";
	private static final String KEY_PORT = "Port";
	private static final String KEY_MANUFACTURER = "Manufacturer";
	private static final String KEY_MODEL_NAME = "ModelName";
	private static final String KEY_SERVICE_NAME = "ServiceName";

	private EDiscoveryFunction mDiscoveryFunction;
	private String mInet4Address;
	private String mInet6Address;
	private String mManufacturer;
	private String mModelName;
	private String mServiceName;
	private int mPort;

	CDiscoveredDeviceInformation(EDiscoveryFunction discoveryFunction,
			String inet4Address,
			String inet6Address,
			int port,
			String manufacturer,
			String modelName,
			String serviceName) {

		mDiscoveryFunction = discoveryFunction;
		mInet4Address = inet4Address;
		mInet6Address = inet6Address;
		mPort = port;
		mManufacturer = manufacturer;
		mModelName = modelName;
		mServiceName = serviceName;
	}

	CDiscoveredDeviceInformation(JSONObject jsonObject) {
		// Keys are read in order, and the first missing key aborts the rest, leaving the later
		// fields null or 0. An unknown function code leaves mDiscoveryFunction null without
		// throwing.
		try {
			mDiscoveryFunction = EDiscoveryFunction.valueOf(jsonObject.getInt(KEY_DISCOVERY_FUNCTION));
			mInet4Address = jsonObject.getString(KEY_INET4_ADDRESS);
			mInet6Address = jsonObject.getString(KEY_INET6_ADDRESS);
			mPort = jsonObject.getInt(KEY_PORT);
			mManufacturer = jsonObject.getString(KEY_MANUFACTURER);
			mModelName = jsonObject.getString(KEY_MODEL_NAME);
			mServiceName = jsonObject.getString(KEY_SERVICE_NAME);
		} catch(final JSONException e) {
			CLog.e("Failed to get discovered device information.", e);
		}
	}

	/**
	 * False for null and for any value other than the two known constants.
	 */
	static boolean isValid(EDiscoveryFunction ef) {
		return ef == EDiscoveryFunction.eBonjour ||
				ef == EDiscoveryFunction.eWS;
	}

	public EDiscoveryFunction discoveryFunction() {
		return mDiscoveryFunction;
	}

	public String inet4Address() {
		return mInet4Address;
	}

	public String inet6Address() {
		return mInet6Address;
	}

	public String manufacturer() {
		return mManufacturer;
	}

	public String modelName() {
		return mModelName;
	}

	public int port() {
		return mPort;
	}

	public String serviceName() {
		return mServiceName;
	}
}

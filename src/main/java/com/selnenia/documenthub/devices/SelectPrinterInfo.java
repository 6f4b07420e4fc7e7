/*
 * Static helpers that read and write the selected printer's connection and model settings in the
 * app's default SharedPreferences, and that build locale-based support, manual and supply URLs.
 * Each saver opens an editor, puts its values and commits synchronously, and each getter returns a
 * fixed default when its key is absent. setPrinterInfo ties the parts together: it asks
 * ModelDiscoverer for model JSON by sysOID and sysDesc, derives PDL, color, MFP and URLs, and
 * stores them, or stores PCL6, mono, non-MFP and general URLs when no model is found. The URL
 * builders share getCountryAndLanguage, which turns the default locale into lowercase codes or
 * null.
 */
package com.selnenia.documenthub.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.selnenia.documenthub.snmp.ModelDiscoverer;
import com.selnenia.documenthub.utils.Util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SelectPrinterInfoActivity setting information table
 */
public class SelectPrinterInfo extends PreferenceActivity {
	// This file's Log TAG name.
	private static String TAG = "PrintUtil.MyPreferenceModel";

	// SelectPrinterInfoActivity key data

	public static final String KEY_PRINTER_IPv4_ADDRESS = "printer_ipv4_address";
	/**
	 * Read by getPrinterIPv6Address and both scope helpers; in this class it is written only by
	 * saveSelectPrinterInfo.
	 */
	public static final String KEY_PRINTER_IPv6_ADDRESS = "printer_ipv6_address";

	public static final String KEY_PRINTER_BONJOUR = "printer_bonjour";
	public static final String KEY_PRINTER_PORT_NO = "printer_port_no";
	/**
	 * Written only by saveSelectPrinterInfo; getPrinterPortNo parses the string under
	 * KEY_PRINTER_PORT_NO instead of reading this int.
	 */
	public static final String KEY_PRINTER_PORT_NO_INT = "printer_port_no_int";
	public static final String KEY_PRINTER_PROTOCOL = "printer_protocol";
	public static final String KEY_PRINTER_QUEUE = "printer_queue";
	/**
	 * Stored as a Printer_SelectBy constant name such as "By_IPAddress", which
	 * getPrefsPrinterSelectBy compares against.
	 */
	public static final String KEY_PRINTER_SELECTBY = "printer_selectby";
	public static final String KEY_SNMP_COMMUNITY_NAME = "snmp_community_name";
	public static final String KEY_SNMP_STATUS_NO = "snmp_status_no";
	public static final String KEY_PRINTER_SYSOID = "printer_sys_oid";
	public static final String KEY_PRINTER_COLOR = "printer_color";
	public static final String KEY_PRINTER_MFP = "printer_mfp";
	public static final String KEY_PRINTER_PDL = "printer_pdl";
	public static final String KEY_PRINTER_PRODUCT_NAME = "printer_product_name";
	public static final String KEY_PRINTER_ORDER_URL = "printer_order_url";
	public static final String KEY_PRINTER_USB_MDL = "usb_MDL";
	public static final String KEY_PRINTER_MANUAL_URL = "printer_manual_url";
	/**
	 * When this flag is true, getOid returns null even if a sysOID is stored.
	 */
	public static final String KEY_CAMERA_CAPTURE = "camera_capture";
	public static final String KEY_PRINTER_MODEL = "printer_model";

	/**
	 * Field names inside supplyurls.json: a root "supplyurls" array whose entries each hold a
	 * "country" array plus "url" and "param" strings, as read by getSupplyUrlAndParam.
	 */
	private static final String KEY_CONNTRY = "country";
	private static final String KEY_URL = "url";
	private static final String KEY_PARAM = "param";
	private static final String KEY_SUPPLY_URLS = "supplyurls";

	/**
	 * Asset file loaded through Util.readJsonFromAsset on every getSupplyUrlAndParam call.
	 */
	public static final String SUPPLY_URLS_FILENAME = "supplyurls.json";

	// Connection method mode enumeration of printer
	public enum Printer_SelectBy {
		/**
		 * These names are persisted as strings, so renaming a constant makes previously stored
		 * values unmatched and they fall back to No_Select.
		 */
		No_Select, // Not specified method
		By_Bonjour, // Connect by bonjour name
		By_IPAddress, // Connect by IP Address
	};

	// Connection method mode default value of printer
	private static Printer_SelectBy DEFAULT_KEY_PRINTER_SELECTBY = Printer_SelectBy.No_Select;

	/**
	 * @param context
	 *            the context
	 * @return Method of data selected by the printer
	 */
	public static Printer_SelectBy getPrefsPrinterSelectBy(Context context) {
		// Waiting for the application to obtain the general "preferences.
		String valueString = PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						KEY_PRINTER_SELECTBY, "");
		// An absent key yields "", which matches no constant; that and any unknown text fall
		// through to the No_Select default.
		if (valueString.equals(Printer_SelectBy.No_Select.toString())) {
			return Printer_SelectBy.No_Select;
		} else if (valueString.equals(Printer_SelectBy.By_Bonjour.toString())) {
			return Printer_SelectBy.By_Bonjour;
		} else if (valueString
				.equals(Printer_SelectBy.By_IPAddress.toString())) {
			return Printer_SelectBy.By_IPAddress;
		}

		// Returns the default
		return DEFAULT_KEY_PRINTER_SELECTBY;
	}

	/**
	 * @param context
	 *            the context
	 * @return Selected by the printer bonjour name
	 */
	public static String getPrinterBonjour(Context context) {
		// Waiting for the application to obtain the general "preferences."
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_BONJOUR, "");
	}

	/**
	 * @param context
	 *            the context
	 * @return The printer's IPv4 address
	 */
	public static String getPrinterIPv4Address(Context context) {
		// Waiting for the application to obtain the general "preferences."
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_IPv4_ADDRESS, "");
	}

	/**
	 * @param context
	 *            the context
	 * @return The printer's IPv6 address
	 */
	public static String getPrinterIPv6Address(Context context) {
		// Waiting for the application to obtain the general "preferences."
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_IPv6_ADDRESS, "");
	}

	/**
	 * Appends the wlan0 scope id to a link-local printer IPv6 address.
	 *
	 * @param context
	 *            the context
	 */
	public static String getPrinterIPv6AddressWithScope(Context context) {
		// A missing key gives "", and any failure path below returns this text unchanged because
		// the buffer starts as the stored address.
		String addrstr = getPrinterIPv6Address(context);
		StringBuffer addrsb = new StringBuffer(addrstr);
		try {
			// A numeric literal is parsed without a lookup; a name that cannot be resolved throws
			// UnknownHostException, caught below.
			InetAddress address = InetAddress.getByName(addrstr);
			// Only link-local addresses get a zone suffix; any other address is returned as
			// stored.
			if (address.isLinkLocalAddress()) {
				Enumeration<NetworkInterface> networks = NetworkInterface
						.getNetworkInterfaces();
				// The first IPv6 address found on the interface named wlan0 with a nonzero scope
				// id decides the suffix, e.g. stored "fe80::1" with scope 3 becomes "fe80::1%3".
				while (networks.hasMoreElements()) {
					NetworkInterface net = networks.nextElement();

					Enumeration<InetAddress> addrs = net.getInetAddresses();
					while (addrs.hasMoreElements()) {
						InetAddress addr = addrs.nextElement();
						if (addr instanceof Inet6Address == false)
							continue;
						int s = ((Inet6Address) addr).getScopeId();
						Log.d("test", "%" + s);
						// Addresses whose scope id is 0, and IPv6 addresses on interfaces other
						// than wlan0, are skipped.
						if (net.getName().equalsIgnoreCase("wlan0")
								&& (s != 0)) {
							addrsb.append("%" + String.valueOf(s));
							Log.d(TAG, addrsb.toString());
							return addrsb.toString();
						}
					}

				}
			}
		} catch (SocketException e) {
			// On lookup or interface errors the address is returned without a scope suffix.
			Log.e(TAG, "Cannot get scope_id.");
		} catch (UnknownHostException e) {
			Log.e(TAG, "Cannot get scope_id.");
		}
		// Reached when the address is not link-local or no wlan0 address qualifies, so the stored
		// text is returned unchanged.
		Log.d(TAG, addrsb.toString());
		return addrsb.toString();
	}

	/**
	 * Counts the local IPv6 addresses when the printer address is link-local.
	 *
	 * @param context
	 *            the context
	 */
	public static int ipv6InterfaceCounter(Context context) {
		// Counts IPv6 addresses on all interfaces, not interfaces themselves; it stays 0 if the
		// printer address is not link-local or the lookup fails.
		int counter = 0;
		String addrstr = getPrinterIPv6Address(context);
		try {
			InetAddress address = InetAddress.getByName(addrstr);
			if (address.isLinkLocalAddress()) {
				Enumeration<NetworkInterface> networks = NetworkInterface
						.getNetworkInterfaces();
				while (networks.hasMoreElements()) {
					NetworkInterface net = networks.nextElement();

					Enumeration<InetAddress> addrs = net.getInetAddresses();
					while (addrs.hasMoreElements()) {
						InetAddress addr = addrs.nextElement();
						// Each IPv6 address adds one, whatever its interface or scope id, so an
						// interface with two IPv6 addresses adds 2.
						if (addr instanceof Inet6Address) {
							counter = counter + 1;
							int s = ((Inet6Address) addr).getScopeId();
							Log.d("test", "%" + String.valueOf(s));
						}
					}

				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "Cannot get scope_id.");
		} catch (UnknownHostException e) {
			Log.e(TAG, "Cannot get scope_id.");
		}
		Log.d(TAG, addrstr);
		return counter;
	}

	/**
	 * @param context
	 *            the context
	 * @return SNMP connection community name
	 */
	public static String getSnmpCommunityName(Context context) {
		// Waiting for the application to obtain the general "preferences."
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_SNMP_COMMUNITY_NAME, "");
	}

	/**
	 * Default 0 when never saved; the int result is autoboxed into Integer.
	 */
	public static Integer getSnmpStatusNo(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				KEY_SNMP_STATUS_NO, 0);
	}

	/**
	 * Parses the stored port text: an absent key yields 9100 from the string default, while text
	 * such as "abc" or "" fails parsing and yields 0.
	 */
	public static int getPrinterPortNo(Context context) {
		// Waiting for the application to obtain the general "preferences."
		String valueString = getPrinterPortNoString(context);
		int k = 0;
		try {
			k = Integer.parseInt(valueString);
			return k;
		} catch (Throwable t) {
		}
		;

		return k;
	}

	/**
	 * Returns "9100" only when the key is absent; an empty stored string is returned as is.
	 */
	public static String getPrinterPortNoString(Context context) {
		// Waiting for the application to obtain the general "preferences."
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_PORT_NO, "9100");
	}

	/**
	 * Returns the constant "PCL" without reading preferences.
	 */
	public static String getPrinterProductNameString(Context context) {
		return "PCL";
	}

	/**
	 * @param context
	 *            the context
	 * @return USB MDL of printer
	 */
	public static String getUSB_MDL(Context context) {
		// Waiting for the application to obtain the general "preferences.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_USB_MDL, "");
	}

	/**
	 * Protocol number defaults to 0 when never saved.
	 */
	public static int getPrinterProtocol(Context context) {
		// Waiting for the application to obtain the general "preferences."
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				KEY_PRINTER_PROTOCOL, 0);
	}

	public static String getPrinterQueue(Context context) {
		// Waiting for the application to obtain the general "preferences."
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_QUEUE, "");
	}

	// Store the values by using the IP address and Port number
	/**
	 * @param ipAddr
	 *            IP addesss
	 * @param portNo
	 *            Port Number
	 * @param context
	 *            the context
	 */
	public static void saveIPAddressAndPortNo(String ipAddr, String portNo,
			Context context) {
		// Waiting for the application to obtain the general "preferences."
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Besides address and port, marks the selection mode as By_IPAddress so
		// getPrefsPrinterSelectBy reports IP mode; commit writes synchronously.
		Editor prefEditor = prefs.edit();
		prefEditor.putString(KEY_PRINTER_IPv4_ADDRESS, ipAddr);
		prefEditor.putString(KEY_PRINTER_PORT_NO, portNo);
		prefEditor.putString(KEY_PRINTER_SELECTBY,
				Printer_SelectBy.By_IPAddress.toString());
		prefEditor.commit();
	}

	// Store the value using the SNMP community name
	/**
	 * @param communityName
	 *            SNMP community name
	 * @param context
	 *            the context
	 */
	public static void saveSnmpCommunityName(String communityName,
			Context context) {
		// Waiting for the application to obtain the general "preferences."
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putString(KEY_SNMP_COMMUNITY_NAME, communityName);
		prefEditor.commit();
	}

	/**
	 * The Integer is unboxed by putInt, so a null argument throws NullPointerException before
	 * anything is written.
	 */
	public static void saveSnmpStatusNo(Integer snmpStatusNo, Context context) {
		// Waiting for the application to obtain the general "preferences."
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putInt(KEY_SNMP_STATUS_NO, snmpStatusNo);
		prefEditor.commit();
	}

	/**
	 * Protocol and queue are stored in a single commit, so both change together.
	 */
	public static void saveProtocolAndQueue(int protocolSelectedNum,
			String queue, Context context) {
		// Waiting for the application to obtain the general "preferences."
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putInt(KEY_PRINTER_PROTOCOL, protocolSelectedNum);
		prefEditor.putString(KEY_PRINTER_QUEUE, queue);
		prefEditor.commit();
	}

	public static String getSysOid(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_SYSOID, "");
	}

	/**
	 * Matches the stored text against each PDL constant's toString, the same form savePDL writes;
	 * an absent or unknown value returns null, which callers must handle.
	 */
	public static ModelDiscoverer.PDL getPdl(Context context) {
		String pdlStr = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_PDL, "");

		for (ModelDiscoverer.PDL p : ModelDiscoverer.PDL.values()) {
			if (p.toString().equals(pdlStr)) {
				return p;
			}
		}

		return null;
	}

	/**
	 * Both this flag and getMFP default to false when never saved.
	 */
	public static boolean getColor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_PRINTER_COLOR, false);
	}

	public static boolean getMFP(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_PRINTER_MFP, false);
	}

	public static String getManualURL(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_MANUAL_URL, "");
	}

	public static String getOrderURL(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PRINTER_ORDER_URL, "");
	}

	public static void saveSysOid(String sysOid, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putString(KEY_PRINTER_SYSOID, sysOid);
		prefEditor.commit();
	}

	/**
	 * Stores pdl.toString(), so a null pdl throws NullPointerException.
	 */
	public static void savePDL(ModelDiscoverer.PDL pdl, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putString(KEY_PRINTER_PDL, pdl.toString());
		prefEditor.commit();
	}

	public static void saveColor(boolean isColor, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(KEY_PRINTER_COLOR, isColor);
		prefEditor.commit();
	}

	public static void saveMFP(boolean isMFP, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(KEY_PRINTER_MFP, isMFP);
		prefEditor.commit();
	}

	public static void saveManualURL(String url, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putString(KEY_PRINTER_MANUAL_URL, url);
		prefEditor.commit();
	}

	public static void saveOrderURL(String url, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putString(KEY_PRINTER_ORDER_URL, url);
		prefEditor.commit();
	}

	public static void saveUSB_MDL(String usbMDL, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor prefEditor = prefs.edit();
		prefEditor.putString(KEY_PRINTER_USB_MDL, usbMDL);
		prefEditor.commit();
	}

	/**
	 * Always returns false.
	 */
	public static boolean isKarin() {
		return false;
	}

	/**
	 * Looks up the model for the OID and stores its settings. If no model is
	 * found, default settings are stored.
	 * 
	 * @param _sysOid
	 *            sysOID of printer
	 * @param _sysDesc
	 *            sysDesc of printer
	 * @param context
	 *            the context
	 */
	public static void setPrinterInfo(String _sysOid, String _sysDesc,
			Context context) {
		// A null result means no model matched and selects the default branch below.
		JSONObject modelInfo = ModelDiscoverer.getJsonModelInfo(context,
				_sysOid, _sysDesc);

		if (modelInfo != null) {
			ModelDiscoverer.PDL_CATEGOLY pdlc = ModelDiscoverer
					.getPDLCategoly(modelInfo);
			boolean isColor = ModelDiscoverer.isColor(modelInfo);
			boolean isMFP = ModelDiscoverer.isMfp(modelInfo);
			String url = getManualUrl(modelInfo);
			// The supply URL uses the model's SKU for the current country, falling back to the
			// general supplies page as traced in getSupplyUrl.
			String supplyUrl = getSupplyUrl(modelInfo, context);

			// The PDL depends on both the PDL category and the MFP flag.
			ModelDiscoverer.PDL pdl = ModelDiscoverer.getPDL(pdlc, isMFP);
			SelectPrinterInfo.savePDL(pdl, context);
			Log.d(TAG, "PDL : " + pdl.toString());

			SelectPrinterInfo.saveColor(isColor, context);
			Log.d(TAG, "Color : " + isColor);

			SelectPrinterInfo.saveMFP(isMFP, context);
			Log.d(TAG, "MFP : " + isMFP);

			SelectPrinterInfo.saveManualURL(url, context);
			Log.d(TAG, "ManualURL : " + url);
			SelectPrinterInfo.saveOrderURL(supplyUrl, context);
			Log.d(TAG, "OrderURL : " + supplyUrl);
		} else {
			// With no model, the manual URL falls back to the locale support page and the order
			// URL to the general supplies page, using "us"/"en" when the locale is incomplete.
			String supportUrl = getSupportUrl();
			String[] res = getCountryAndLanguage();
			String supplyUrl;
			if (res == null) {
				supplyUrl = getGeneralSuppliesUrl("us", "en");
			} else {
				supplyUrl = getGeneralSuppliesUrl(res[0], res[1]);
			}
			// Defaults are PCL6, mono and non-MFP; each save commits on its own, so these are five
			// separate writes.
			SelectPrinterInfo.savePDL(ModelDiscoverer.PDL.PCL6, context);
			SelectPrinterInfo.saveColor(false, context);
			SelectPrinterInfo.saveMFP(false, context);
			SelectPrinterInfo.saveManualURL(supportUrl, context);
			SelectPrinterInfo.saveOrderURL(supplyUrl, context);
			Log.d(TAG, "Cannot find model");
		}
	}

	/**
	 * Returns a model-specific order URL, or the general supplies URL when the locale is
	 * incomplete (then "us"/"en"), the country has no entry in supplyurls.json, or url, param or
	 * SKU is null.
	 */
	public static String getSupplyUrl(JSONObject modelInfo, Context context) {
		String[] res = getCountryAndLanguage();
		if (res == null)
			return getGeneralSuppliesUrl("us", "en");

		String country = res[0];
		String language = res[1];

		String supplyurls[] = SelectPrinterInfo.getSupplyUrlAndParam(country, context);
		if (supplyurls == null) {
			return getGeneralSuppliesUrl(country, language);
		}

		String url = supplyurls[0];
		String param = supplyurls[1];
		// SKU lookup is per country, so the same model can have a SKU in one country and none in
		// another.
		String sku = ModelDiscoverer.getSupplySku(modelInfo, country);
		if ((url == null) || (param == null) || (sku == null))
			return getGeneralSuppliesUrl(country, language);

		// With country "uk", language "en", param "p=1" and sku "X", this gives url +
		// "?c=uk&l=en&p=1&printersku=X". The param is inserted as is, with no encoding.
		return url + "?" + "c=" + country + "&l=" + language + "&" + param
				+ "&printersku=" + sku;
	}

	/**
	 * Plain concatenation with no encoding, e.g. ("uk", "en") ends the URL with "?c=uk&l=en".
	 */
	public static String getGeneralSuppliesUrl(String country, String language) {
		return "http://accessories.vendor.example/sna/printersupplies.aspx?c=" + country
				+ "&l=" + language;
	}

	/**
	 * Falls back to the support URL when the model has no "manualurl" key or the locale is
	 * incomplete; otherwise the locale is not used, since head and tail are fixed.
	 */
	public static String getManualUrl(JSONObject modelInfo) {
		String url = null;
		try {
			String[] res = getCountryAndLanguage();
			if (!modelInfo.has("manualurl") || res == null) {
				return getSupportUrl();
			}

			final String manualUrlHead = "http://downloads.vendor.example/Manuals/all-products/esuprt_printers_main/esuprt_printers";
			final String manualUrlTail = "_User's Guide_en-us.pdf";
			// A "manualurl" of "abc" gives head + "abc" + tail; the tail's space and apostrophe
			// are inserted without encoding.
			String manualId = modelInfo.getString("manualurl");
			url = manualUrlHead + manualId + manualUrlTail;
		} catch (JSONException e) {
			// A JSONException while reading the id also falls back to the locale support URL.
			url = getSupportUrl();

		}
		return url;
	}

	/**
	 * A French locale with country FR gives ".../support/home/fr/fr/index"; an incomplete locale
	 * gives the fixed us/en page.
	 */
	public static String getSupportUrl() {
		String url = null;
		String[] res = getCountryAndLanguage();
		if (res != null) {
			String country = res[0];
			String language = res[1];
			final String supportUrlHead = "http://www.vendor.example/support/home/";
			final String supportUrlTail = "/index";
			url = supportUrlHead + country + "/" + language + supportUrlTail;
		} else {
			url = "http://www.vendor.example/support/home/us/en/index";
		}

		return url;
	}

	/**
	 * Lowercases country and language using the default locale's rules and maps "gb" to "uk", so
	 * en_GB yields {"uk", "en"}.
	 */
	public static String[] getCountryAndLanguage() {
		String country = Locale.getDefault().getCountry()
				.toLowerCase(Locale.getDefault());
		String language = Locale.getDefault().getLanguage()
				.toLowerCase(Locale.getDefault());

		if (country.equals("gb")) {
			country = "uk";
		}

		// Returns null when either part is empty, e.g. a language-only locale "en" with no
		// country.
		if ((TextUtils.isEmpty(country) == false) && (TextUtils.isEmpty(language) == false)) {
			return new String[] { country, language };
		}

		return null;
	}

	/**
	 * Writes all connection fields, including both the string and int port, in one commit; PDL,
	 * color, MFP and the URLs are stored separately by setPrinterInfo.
	 */
	public static void saveSelectPrinterInfo(String ipv4Address, String ipv6Address,
			String portno, int portnoInt, int protocol, String queue, String selectedBy, String bonjourString, String usbMDL, int snmpStatusNo, String sysoid, String printerModel,
			Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor prefEditor = prefs.edit();
		prefEditor.putString(SelectPrinterInfo.KEY_PRINTER_IPv4_ADDRESS, ipv4Address);
		prefEditor.putString(SelectPrinterInfo.KEY_PRINTER_IPv6_ADDRESS, ipv6Address);
		prefEditor.putString(SelectPrinterInfo.KEY_PRINTER_PORT_NO, portno);
		prefEditor.putInt(SelectPrinterInfo.KEY_PRINTER_PORT_NO_INT, portnoInt);
		prefEditor.putInt(SelectPrinterInfo.KEY_PRINTER_PROTOCOL, protocol);
		prefEditor.putString(SelectPrinterInfo.KEY_PRINTER_QUEUE, queue);
		prefEditor.putString(SelectPrinterInfo.KEY_PRINTER_SELECTBY,
				selectedBy);
		prefEditor.putString(SelectPrinterInfo.KEY_PRINTER_BONJOUR,
				bonjourString);
		prefEditor.putString(SelectPrinterInfo.KEY_PRINTER_USB_MDL, usbMDL);
		prefEditor.putInt(SelectPrinterInfo.KEY_SNMP_STATUS_NO, snmpStatusNo);
		prefEditor.putString(SelectPrinterInfo.KEY_PRINTER_SYSOID, sysoid);

		prefEditor.putString(SelectPrinterInfo.KEY_PRINTER_MODEL, printerModel);
		prefEditor.commit();
	}

	/**
	 * True only when the text resolves to an Inet4Address; a host name that resolves to IPv4 also
	 * counts, and any exception returns false.
	 */
	public static boolean isIPv4Address(String ipAddress) {
		try {
			InetAddress address = InetAddress.getByName(ipAddress);
			if (address instanceof Inet4Address) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Invalid address");
		}
		return false;
	}

	/**
	 * This overload returns true without checking the printer.
	 */
	public static boolean isRotateRequired() {
		return true;
	}

	/**
	 * Rotation is needed unless the stored sysOID appears in
	 * ModelDiscoverer.deviceListNotRotateRequiredFor2Up; a never-saved sysOID reads as "" from
	 * getSysOid, not null.
	 */
	public static boolean isRotateRequired(Context context) {
		String _sysOid = SelectPrinterInfo.getSysOid(context);
		return (_sysOid == null)
				|| !(Arrays.asList(ModelDiscoverer.deviceListNotRotateRequiredFor2Up)
						.contains(_sysOid));
	}

	/**
	 * Unlike getSysOid, returns null when no sysOID is stored, and also whenever the
	 * camera-capture flag is set.
	 */
	public static String getOid(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (sp.getBoolean(KEY_CAMERA_CAPTURE, false)) {
			return null;
		}
		return sp.getString(KEY_PRINTER_SYSOID, null);
	}

	/**
	 * Returns url and param of the first "supplyurls" entry whose country list contains the code
	 * ignoring case, e.g. "UK" matches "uk".
	 */
	public static String[] getSupplyUrlAndParam(String conntry, Context context) {
		StringBuilder sb = Util.readJsonFromAsset(context, SUPPLY_URLS_FILENAME);

		try {
			String json = sb.toString();
			JSONObject rootJson = new JSONObject(json);

			// Without the root array, the method falls through and returns null.
			if (rootJson.has(KEY_SUPPLY_URLS)) {
				JSONArray supplyurlsArray = rootJson.getJSONArray(KEY_SUPPLY_URLS);
				for (int i = 0; i < supplyurlsArray.length(); i++) {
					JSONObject supplyurlsItem = supplyurlsArray.getJSONObject(i);

					JSONArray conntryArray = supplyurlsItem.getJSONArray(KEY_CONNTRY);
					for (int j = 0; j < conntryArray.length(); j++) {
						String item = conntryArray.getString(j);
						if (item.equalsIgnoreCase(conntry)) {
							String url = supplyurlsItem.getString(KEY_URL);
							String param = supplyurlsItem.getString(KEY_PARAM);
							return new String[] { url, param };
						}
					}
				}
			}
		} catch (JSONException e) {
		}

		// Reached when the root key is missing, no entry matches, or any JSONException occurs,
		// such as an entry without "url"; getSupplyUrl then uses the general supplies URL.
		return null;
	}

}

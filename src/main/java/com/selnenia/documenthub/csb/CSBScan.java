/*
 * Reads and writes the scan preferences kept in the default SharedPreferences and asks the CSB
 * server for an OCR processor. getServicesAndOCRProcessor checks login, fetches the available
 * processes, and picks the first OCR entry into a result object. Static helpers classify format
 * strings, and the page size in points is computed lazily from the "ScanSize" preference and then
 * cached per instance.
 */
package com.selnenia.documenthub.csb;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scan settings and lookup of the OCR processor and services on the CSB server
 */
public class CSBScan extends CSBAccess {

	//==========================================================================
	// CONSTANTS
	//==========================================================================

	public static final String KEY_CSB_SERVICES = "services";
	/**
	 * Keys of the JSON object returned by getServicesAndOCRProcessor.
	 */
	public static final String KEY_OCR_TYPES = "ocr";

	public static final String PREF_SCAN_FILETYPE = "ScanFormatType";
	public static final String PREF_SCAN_FILETYPE_DEFAULT = "image/jpeg";
	public static final String PREF_SCAN_OCR_LANGUAGE = "ScanOCRLanguage";
	public static final String PREF_SCAN_OCR_LANGUAGE_DEFAULT = "Auto";
	public static final String PREF_SCAN_OCR_FILETYPE = "ScanOCRFileType";
	/**
	 * With the default "off", isOCR reports false until the user picks another OCR file type.
	 */
	public static final String PREF_SCAN_OCR_FILETYPE_DEFAULT = "off";

	public static final String PREF_SCAN_IMAGE_ENHANCEMENT = "ScanImageEnhancement";
	public static final boolean PREF_SCAN_IMAGE_ENHANCEMENT_DEFAULT = true;
	public static final String PREF_SCAN_REMOVE_BLANK_PAGE = "ScanRemoveBlankPage";
	public static final boolean PREF_SCAN_REMOVE_BLANK_PAGE_DEFAULT = false;

	public static final String PREF_SCAN_CSB_SINGLE = "ScanSaveCSBCloud_Single";
	public static final String PREF_SCAN_CSB_SERVICES = "ScanSaveCSBCloud";
	public static final String PREF_SCAN_CSB_SERVICE = "ScanSaveCSBCloud_Service";
	public static final String PREF_SCAN_CSB_SERVICE_NAME = "ScanSaveCSBCloud_Service_name";
	public static final String PREF_SCAN_CSB_CONTAINER = "ScanSaveCSBCloud_Container";
	public static final String PREF_SCAN_CSB_SINGLE_SUMMARY = "ScanSaveCSBCloud_Single_Summary";
	public static final String PREF_SCAN_CSB_SINGLE_SUMMARY_DEFAULT = "/DellScans";

	public static final String MIMETYPE_PDF = "application/pdf";
	public static final String MIMETYPE_JPEG = "image/jpeg";
	public static final String MIMETYPE_PNG = "image/png";
	public static final String MIMETYPE_OFF = "off";

	/**
	 * Fixed switches: the OCR lookup always runs, and the service list is never fetched because
	 * SAVE_TO_CSB_MULTIPLE is false.
	 */
	private static final Boolean SUPPORT_OCR = true;
	public static final Boolean SAVE_TO_CSB_MULTIPLE = false;

	//==========================================================================
	// Class members
	//==========================================================================

	// Local OCR file type
	private final static String[] localTypes = { MIMETYPE_PDF, MIMETYPE_JPEG, MIMETYPE_PNG };
	/**
	 * acceptableFormat rejects exactly these strings, matched case-sensitively.
	 */
	private final static String[] exceptformats = { MIMETYPE_PDF, "application/pdf;secured",
			"text/vcard", MIMETYPE_JPEG, MIMETYPE_PNG };

	//==========================================================================
	// Instance members
	//==========================================================================

	private int width = 0;
	/**
	 * Zero means not yet computed; getWidth and getHeight fill both on first use.
	 */
	private int height = 0;

	//==========================================================================
	// Constructor
	//==========================================================================

	public CSBScan(Context context) {
		super(context);
	}

	//==========================================================================
	// PUBLIC_METHODS
	//==========================================================================

	/**
	 * Obtain the processors which can be used by the current user in the current location
	 * 
	 * @return Json array of available processors
	 * @throws CSBException
	 */
	private JSONArray getProcessors() throws CSBException {
		// Construct the url to hit the CSB server
		Uri.Builder urlBuilder = createUriBuilder();
		// The query asks for OCR processes accepting PDF or any input type; device id and location
		// are appended before the GET, and parseContent extracts the "availableProcesses" array.
		urlBuilder.path("/CSB_RS/user/availableProcesses");
		urlBuilder.appendQueryParameter("input_mediatype", "application/pdf,*/*");
		urlBuilder.appendQueryParameter("process_type", "OCR");

		setDeviceIdAndLocation(urlBuilder, false);

		String content = getContent(urlBuilder.toString());
		return parseContent(content, "availableProcesses");
	}

	/**
	 * Returns the first entry whose "process" equals "OCR", or null when there is none or the
	 * array is null.
	 */
	private JSONObject getOCRProcessor() throws JSONException, CSBException {
		JSONObject ret = null;
		if (SUPPORT_OCR) {
			JSONArray arr = getProcessors();
			JSONObject item;
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					item = arr.getJSONObject(i);

					if (item.has("process") && item.getString("process").equals("OCR")) {
						ret = item;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns an object holding the OCR processor under "ocr" and the services under "services".
	 * JSON errors are rethrown as CSBException with code -1.
	 */
	public JSONObject getServicesAndOCRProcessor() throws CSBException {
		JSONObject ret = new JSONObject();
		try {
			if (!checkCSBLogin(context)) {
				// org.json removes a key when put is given null, so a logged-out user gets an
				// empty object and callers should test with has or opt.
				ret.put(KEY_OCR_TYPES, null);
				ret.put(KEY_CSB_SERVICES, null);
			} else {
				JSONObject ocr;
				JSONArray arr = null;
				ocr = getOCRProcessor();
				// With SAVE_TO_CSB_MULTIPLE false, arr stays null, so the "services" key is always
				// absent.
				if (SAVE_TO_CSB_MULTIPLE) {
					arr = getAvailableServices();
				}
				ret.put(KEY_OCR_TYPES, ocr);
				ret.put(KEY_CSB_SERVICES, arr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new CSBException(e, -1);
		}

		return ret;
	}

	/**
	 * Returns false when the format exactly equals one of the listed types, e.g.
	 * "application/pdf;secured". Anything else, such as "text/plain", returns true.
	 */
	public static boolean acceptableFormat(String format) {
		for (String f : exceptformats) {
			if (format.equals(f)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if OCR is enable
	 * 
	 * @return true if OCR is enabled, false otherwise
	 */
	public boolean isOCR() {
		if (context == null) {
			return false;
		}
		// Returns false without a context, since the preference cannot be read.
		String val = getOCRFileType();
		return isOCR(val);
	}

	/**
	 * The local types image/jpeg, image/png and application/pdf return false, and "off" in any
	 * case returns false. Any other value, such as "text/plain", counts as OCR.
	 */
	public static boolean isOCR(String val) {
		for (String s : localTypes) {
			if (val.equals(s)) {
				return false;
			}
		}
		if (!(val.equalsIgnoreCase(MIMETYPE_OFF))) {
			return true;
		}

		return false;
	}

	/**
	 * Get the file type preference for OCR
	 * 
	 * @return the current file type preference
	 */
	private String getOCRFileType() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_SCAN_OCR_FILETYPE, PREF_SCAN_OCR_FILETYPE_DEFAULT);
	}

	/**
	 * commit writes synchronously. A null serviceid removes the key, which makes isSaveToLocal
	 * report true.
	 */
	public void setContainer(String serviceid, String container) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor e = prefs.edit();
		e.putString(PREF_SCAN_CSB_SERVICE, serviceid);
		e.putString(PREF_SCAN_CSB_CONTAINER, container);
		e.commit();
	}

	/**
	 * Local saving is chosen exactly when no CSB service id has been stored.
	 */
	public boolean isSaveToLocal() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String val = prefs.getString(PREF_SCAN_CSB_SERVICE, null);
		return (val == null);
	}

	/**
	 * Once computed, the size stays cached for this instance, so later changes to the "ScanSize"
	 * preference are not picked up.
	 */
	public int getWidth() {
		if (width == 0) {
			calSize();
		}

		return width;
	}

	public int getHeight() {
		if (height == 0) {
			calSize();
		}

		return height;
	}
	
	/**
	 * Page dimensions are in points (1/72 inch). Only the exact value "a4" selects A4; any other
	 * value, including the default, gives US Letter.
	 */
	private void calSize() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pageSize = prefs.getString("ScanSize", "letter");
		if (pageSize.equals("a4")) {
			// A4 size in points (1/72 inch)
			width = (int) (210 / 25.4 * 72);
			// 210 / 25.4 * 72 = 595.27 truncates to 595, and 297 / 25.4 * 72 = 841.89 truncates to
			// 841.
			height = (int) (297 / 25.4 * 72);
		} else {
			// Letter is 8.5 x 11 inches, so 8.5 * 72 = 612 and 11 * 72 = 792.
			width = 612;
			height = 792;
		}
	}
}

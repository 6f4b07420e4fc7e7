/*
 * Wraps one service entry from the CSB server's JSON and reads its id, name, icon URL and
 * association state from the wrapped object. The attribute lookups walk the "attributes" array,
 * comparing each item's "name" and reading its "value".
 */
package com.selnenia.documenthub.csb;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited JSONObject contents are not used; every accessor reads the wrapped json field,
 * which getObject returns.
 */
public class CSBService extends JSONObject {

	private static final String KEY_NAME = "name";
	private static final String KEY_ID = "id";
	private static final String KEY_ATTR = "attributes";
	/**
	 * Full attribute names built from the shared CSB namespace; String.equals matches them against
	 * item names.
	 */
	private static final Object ATTR_LOCATIONPERMIT = CSBAccess.CSB_NAMESPACE + "/service/attribute:LOCATION_PERMITTED";
	private static final Object ATTR_ASSOCIATED = CSBAccess.CSB_NAMESPACE + "/service/attribute:USER_ASSOCIATED_STATUS";
	JSONObject json = null;

	public CSBService(JSONObject json) {
		this.json = json;
	}

	/**
	 * Throws JSONException when the key is missing.
	 */
	public String getServiceId() throws JSONException {
		return json.getString(KEY_ID);
	}

	public String getServiceName() throws JSONException {
		return json.getString(KEY_NAME);
	}
	
	public JSONArray getAttributes() throws JSONException {
		return json.getJSONArray(KEY_ATTR);
	}

	/**
	 * Returns the value of the first attribute named SERVICE_ICON, or null if none matches.
	 */
	public String getServiceIconUrl() throws JSONException {
		String ret = null;
		JSONArray arr = getAttributes();

		for (int i = 0; i < arr.length(); i++) {
			JSONObject item = arr.getJSONObject(i);
			String key = item.getString("name");

			if (key.equals(CSBAccess.SERVICE_ICON)) {
				ret = item.getString("value");
				break;
			}
		}
		return ret;
	}
	
	public JSONObject getObject() {
		return json;
	}

	/**
	 * Scans the attributes in order and returns false on any JSON error. Whichever decisive
	 * attribute comes first wins: an associated status listed before a false location permit still
	 * yields true.
	 */
	public boolean isAssociated() {
		boolean ret;

		try {
			JSONArray arr = getAttributes();
			
			ret = false;
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				
				// A false location permit ends the scan with false.
				if (item.getString("name").equals(ATTR_LOCATIONPERMIT)) {
					if (!item.getBoolean("value")) {
						break;
					}
				}
				if (item.getString("name").equals(ATTR_ASSOCIATED)) {
					if (item.getString("value").equals("ASSOCIATED")) {
						ret = true;
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ret = false;
			Log.e("CSBService", "JSON Exception has occured.");
		}
		
		return ret;
	}
}

/*
 * Finds a printer's entry in models.json, read through Util.readJsonFromAsset, by matching its
 * sysObjectID and sysDescr, then reads model attributes from that JSON entry. getJsonModelInfo
 * returns the matching entry, and the other static methods each take that entry and return one
 * attribute, with a fixed default when the key is missing or unreadable. getPDL then combines the
 * PDL category with the multifunction flag into the finer PDL value.
 */
package com.selnenia.documenthub.snmp;

import android.content.Context;

import com.selnenia.documenthub.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelDiscoverer {
	public static final String[] deviceListNotRotateRequiredFor2Up = {
	"1.3.6.1.4.1.674.10898.2.100.300.51.1094473283",
	"1.3.6.1.4.1.674.10898.2.100.300.52.1094473284",
	"1.3.6.1.4.1.674.10898.2.100.300.52.1094472465",
	"1.3.6.1.4.1.674.10898.2.100.300.52.1094472483",
	"1.3.6.1.4.1.674.10898.2.100.300.52.1094473224",
	"1.3.6.1.4.1.674.10898.2.100.300.52.1094473292",
	"1.3.6.1.4.1.674.10898.2.100.300.52.1094473293",
	"1.3.6.1.4.1.674.10898.2.100.300.52.1094472251"
	};
	private static final String DEVICE_LIST_FILENAME = "models.json";
	private static final String KEY_MODELS = "models";
	private static final String KEY_SUPPORT = "support";
	private static final String KEY_OID = "oid";
	private static final String KEY_DESC_INC = "desc.include";
	private static final String KEY_DESC_EXC = "desc.exclude";
	private static final String KEY_SUPPLY_SKU = "supplysku";
	private static final String KEY_MFP = "devicetype";
	private static final String KEY_COLOR = "colormodel";
	public static final String KEY_MANUAL = "manualurl";
	private static final String KEY_PDL = "pdl";

	private static final String VALUE_SFP = "SFP";
	private static final String VALUE_MFP = "MFP";
	private static final String VALUE_MONO = "Mono";
	private static final String VALUE_COLOR = "Color";
	private static final String KEY_ANDROID_SUPPORT = "ddh.android";

	/**
	 * getPDLCategoly matches the pdl string against these exact constant names.
	 */
	public enum PDL_CATEGOLY{
			HBPL, PCL6, PCL5,SPL3,SPLC5
	}
	/**
	 * Same values as PDL_CATEGOLY, except that HBPL is split by whether the device is
	 * multifunction.
	 */
	public enum PDL{
		HBPL_SFP, HBPL_MFP, PCL6,PCL5,SPL3,SPLC5
	}
	/**
	 * 使用可能モデル情報を参照
	 */
	public static JSONObject getJsonModelInfo(Context context, String oid, String sysDesc) {
	    // Stays null unless an entry matches, so a missing asset, a missing models array or no
	    // match all return null.
	    JSONObject result = null;
	    StringBuilder sb = Util.readJsonFromAsset(context, DEVICE_LIST_FILENAME);
	    try {
	        if (null != sb) {
	            JSONObject obj = new JSONObject(new String(sb));
	            if (obj.has(KEY_MODELS)) {
	            	// デバイスリスト取得
	                JSONArray devices = obj.getJSONArray(KEY_MODELS);
	                for (int i = 0; i < devices.length(); ++i) {
	                    JSONObject model = devices.getJSONObject(i);
	                    if (model.has(KEY_SUPPORT) && model.has(KEY_OID)) {
	                        JSONArray ostype = model.getJSONArray(KEY_SUPPORT);
	                        String mOID = model.getString(KEY_OID);
	                        if (mOID.equals(oid)) { // OID一致
	                            for (int j = 0; j < ostype.length(); ++j) {
			                        if (ostype.getString(j).equals(KEY_ANDROID_SUPPORT)) { // androidに対応
			                            boolean descOK = false;
			                            // desc.include takes precedence: when it is present,
			                            // desc.exclude on the same entry is never checked. An
			                            // include value X matches only if sysDesc contains X, and
			                            // an exclude value X matches only if it does not.
			                            if (model.has(KEY_DESC_INC)) {
			                            	// 指定の文字列があるか
			                            	if (sysDesc.indexOf(model.getString(KEY_DESC_INC)) != -1) {
			                            		descOK = true;
			                            	}
			                            } else if (model.has(KEY_DESC_EXC)) {
			                            	// 除外の文字列がないか
			                            	if (sysDesc.indexOf(model.getString(KEY_DESC_EXC)) == -1) {
			                            		descOK = true;
			                            	}
			                            } else {
			                            	// 条件指定なし
			                            	descOK = true;
			                            }
			                            if (descOK) {
			                            	result = model;
			                            	// Leaves the support loop; the null check in the outer
			                            	// loop then stops at the first matching entry, so
			                            	// entry order in the asset decides between duplicates.
			                            	break;
			                            }
			                        }
	                            }
	                        }
	                    }
	                    if (null != result) break;
	                }
	            }
	        }
	    } catch (JSONException e) {
	    	// One malformed entry, such as support not being an array, aborts the whole search and
	    	// yields null even if a later entry would match.
	    	result = null;
	    }
	    return result;
	}

	/**
	 * MFPか判断
	 */
	public static String getDeviceType(JSONObject info) {
		// A missing key gives SFP; a present value is returned as is, so only the exact string MFP
		// makes isMfp true.
		String result = VALUE_SFP;
		try {
			if (info.has(KEY_MFP)) result = info.getString(KEY_MFP);
		} catch (JSONException e) {
		}
		return result;
	}
	public static boolean isMfp(JSONObject info) {
		return getDeviceType(info).equals(VALUE_MFP);
	}

	/**
	 * カラーかモノクロか判断
	 */
	public static String getColorModel(JSONObject info) {
		// A missing key gives Mono; isColor is true only for the exact, case-sensitive string
		// Color.
		String result = VALUE_MONO;
		try {
			if (info.has(KEY_COLOR)) result = info.getString(KEY_COLOR);
		} catch (JSONException e) {
		}
		return result;
	}
	public static boolean isColor(JSONObject info) {
		return getColorModel(info).equals(VALUE_COLOR);
	}

	/**
	 * プリンタの描画タイプ判断
	 */
	public static PDL_CATEGOLY getPDLCategoly(JSONObject info){
		try {
			if (info.has(KEY_PDL)){
				String pdl =  info.getString(KEY_PDL);
				// Compares case-sensitively against the enum names and falls back to PCL6, e.g.
				// "SPLC5" gives SPLC5 but "pcl5" gives PCL6.
				return
						pdl.equals(PDL_CATEGOLY.PCL6.toString()) ?
								PDL_CATEGOLY.PCL6
								:pdl.equals(PDL_CATEGOLY.PCL5.toString()) ?
								PDL_CATEGOLY.PCL5
								:pdl.equals(PDL_CATEGOLY.HBPL.toString()) ?
								PDL_CATEGOLY.HBPL
								:pdl.equals(PDL_CATEGOLY.SPL3.toString()) ?
								PDL_CATEGOLY.SPL3
								:pdl.equals(PDL_CATEGOLY.SPLC5.toString()) ?
								PDL_CATEGOLY.SPLC5
								:PDL_CATEGOLY.PCL6;

			}
		} catch (JSONException e) {
			return PDL_CATEGOLY.PCL6;

		}
		// Reached when the entry has no pdl key, so missing, unknown and unreadable values all
		// default to PCL6.
		return PDL_CATEGOLY.PCL6;
	}

	public static PDL getPDL(PDL_CATEGOLY pdlc,Boolean mfp){
		// A null category yields PCL6, and only HBPL looks at mfp: HBPL with true gives HBPL_MFP,
		// with false HBPL_SFP.
		return pdlc != null ?
				pdlc.equals(PDL_CATEGOLY.HBPL) && mfp ?
						PDL.HBPL_MFP
						:pdlc.equals(PDL_CATEGOLY.HBPL) && !mfp?
								PDL.HBPL_SFP
						:pdlc.equals(PDL_CATEGOLY.PCL6) ?
								PDL.PCL6
						:pdlc.equals(PDL_CATEGOLY.PCL5) ?
								PDL.PCL5
						:pdlc.equals(PDL_CATEGOLY.SPL3) ?
								PDL.SPL3
						:pdlc.equals(PDL_CATEGOLY.SPLC5) ?
								PDL.SPLC5
						:PDL.PCL6
				:PDL.PCL6;
	}
	/**
	 * サプライ情報SKUを取得
	 */
	public static String getSupplySku(JSONObject info, String localeId) {
		// supplysku is an object keyed by locale id; null comes back when the key, the locale
		// entry or a readable value is missing.
		String result = null;
		try {
			if (info.has(KEY_SUPPLY_SKU)) {
				JSONObject sku = info.getJSONObject(KEY_SUPPLY_SKU);
				if (sku.has(localeId)) {
					result = sku.getString(localeId);
				}
			}
		} catch (JSONException e) {
		}
        return result;
	}

}

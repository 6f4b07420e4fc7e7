/*
 * Converts between the app's scan-related SharedPreferences entries and a JSON favorite holding a
 * name, a one-element SaveTo array and a Param object of {Value: ...} wrappers.
 * createFromCurrentSettings builds a new favorite from the preferences, marge overwrites an
 * existing favorite's fields from them, and setCurrentSetting writes a favorite back into the
 * preferences. getMap, getName, isScanFavorite and isSecuredPdf only read the held JSON. The
 * favorite is edited in place, and putFileType sets the public parent field as a side effect, so
 * parent is only set after one of the two building calls.
 */
package com.selnenia.documenthub.scan.favorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBScan;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanFavorite {

	private final static String TAG = "ScanFavorite";
	/**
	 * Set by putFileType to "Scan" when no OCR file type is stored and to "OCRScan" otherwise; it
	 * stays null until createFromCurrentSettings or marge runs.
	 */
	public String parent = null;

	/* Location */
	private final static String FAVORITE_KEY_LOCATION = "Location";
	/**
	 * Key of the one-element JSON array holding the destination; every reader here takes only
	 * index 0.
	 */
	private final static String FAVORITE_KEY_SAVETO = "SaveTo";
	private final static String FAVORITE_KEY_LOCALPATH = "PCorNetwork";
	private final static String FAVORITE_KEY_FILEPATH = "filePath";

	/**
	 * Used both as the Location value for local saving and as the key of the object carrying the
	 * local filePath, so getSaveTo, setCurrentSetting and marge all depend on this one string.
	 */
	private final static String FAVORITE_VALUE_LOCAL = "PCorNetwork";
	/**
	 * Reported by getSaveTo for a local destination and written to the summary preference by
	 * setLocal.
	 */
	private final static String FAVORITE_VALUE_LOCALPATH = "/DellScans";

	/**
	 * Key of the object carrying the cloud service and container, written by putCSBSettings and
	 * read back in setCurrentSetting.
	 */
	private final static String FAVORITE_KEY_CSB = "csb";
	private final static String FAVORITE_KEY_SERVICENAME = "cloudName";
	private final static String FAVORITE_KEY_SERVICEID = "serviceId";
	private final static String FAVORITE_KEY_CONTAINERNAME = "containerPath";
	private final static String FAVORITE_KEY_CONTAINERID = "containerId";
	private final static String FAVORITE_VALUE_CSB = "CSB";

	/* Key */
	private final static String FAVORITE_KEY_FILETYPE = "FileFormat";
	/**
	 * Every setting in Param is wrapped as an object whose single entry sits under this key, e.g.
	 * Resolution is stored as {"Value":300}.
	 */
	private final static String FAVORITE_KEY_VALUE = "Value";

	private final static String FAVORITE_KEY_SUBJECT = "subject";

	private final static String FAVORITE_KEY_NAME = "name";

	private final static String FAVORITE_KEY_PARAM = "Param";
	private final static String FAVORITE_KEY_PROFILE_TYPE = "ProfileType";
	private final static String FAVORITE_KEY_INPUTSOURCE  = "InputSource";
	private final static String FAVORITE_KEY_COLOR = "ColorMode";
	private final static String FAVORITE_KEY_DENSITY = "Density";
	private final static String FAVORITE_KEY_CONTRAST = "Contrast";
	private final static String FAVORITE_KEY_RESOLUTION = "Resolution";
	private final static String FAVORITE_KEY_SCANSIZE = "OriginalSize";
	private final static String FAVORITE_KEY_OCRLANGUAGE = "OCRLanguage";
	private final static String FAVORITE_KEY_BLANKPAGE = "BlankPage";
	private final static String FAVORITE_KEY_ENHANCE = "Enhancement";

	private final static String FAVORITE_KEY_DUPLEX = "Duplex";
	private final static String FAVORITE_KEY_BINDING = "Binding";
	private final static String FAVORITE_KEY_PDFPASSWORD = "PDFPassword";

	/* Value */
	private final static String FAVORITE_VALUE_PROFILE_TYPE_SCAN = "Scan";
	/**
	 * Resolutions are stored as ints; any stored number other than 600 or 300 reads back as 200 in
	 * getResolution and getPrefValueResolution.
	 */
	private final static int FAVORITE_VALUE_RESOLUTION_200 = 200;
	private final static int FAVORITE_VALUE_RESOLUTION_300 = 300;
	private final static int FAVORITE_VALUE_RESOLUTION_600 = 600;
	private final static String FAVORITE_VALUE_SIZE_LETTER = "Letter";
	private final static String FAVORITE_VALUE_SIZE_A4 = "A4";
	private final static String FAVORITE_VALUE_FILETYPE_BMP = "BMP";
	private final static String FAVORITE_VALUE_FILETYPE_GIF = "GIF";
	private final static String FAVORITE_VALUE_FILETYPE_MTIFF = "MultiPageTiff";
	/**
	 * Both PDF spellings are accepted by getPrefValueFileType and isPDF, but putFileType only ever
	 * writes MultiPagePDF.
	 */
	final static String FAVORITE_VALUE_FILETYPE_PDF = "MultiPagePDF";
	final static String FAVORITE_VALUE_FILETYPE_PDF_1 = "PDF";
	final static String FAVORITE_VALUE_FILETYPE_JPEG = "JPEG";
	private final static String FAVORITE_VALUE_FILETYPE_VCARD = "text/vcard";
	final static String FAVORITE_VALUE_FILETYPE_SEARCHABLE_PDF = "application/pdf;searchable";
	final static String FAVORITE_VALUE_FILETYPE_PNG = "PNG";
	private final static String FAVORITE_VALUE_FILETYPE_TIFF = "Tiff";

	final static String FAVORITE_VALUE_FILETYPE_DOC = "application/msword";
	final static String FAVORITE_VALUE_FILETYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	final static String FAVORITE_VALUE_FILETYPE_XLS = "application/vnd.ms-excel";
	final static String FAVORITE_VALUE_FILETYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	final static String FAVORITE_VALUE_FILETYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	final static String FAVORITE_VALUE_FILETYPE_RTF = "application/rtf";

	private final static String FAVORITE_VALUE_COLOR = "FullColor";
	private final static String FAVORITE_VALUE_GRAY = "GrayScale";
	private final static String FAVORITE_VALUE_BINDING_LONG = "LongEdge";
	/**
	 * getSourceType reads 2_to_1 as two-sided feeder scanning and anything else as one-sided.
	 */
	private final static String FAVORITE_VALUE_DUPLEX = "Dup_2_to_1";
	private final static String FAVORITE_VALUE_SIMP = "Dup_1_to_1";
	private final static String FAVORITE_VALUE_OFF = "Off";
	private final static String FAVORITE_VALUE_ON = "On";
	
	private Context context;
	/**
	 * May be null from the constructor; getName, setCurrentSetting and isSecuredPdf check for
	 * that, the other readers do not.
	 */
	private JSONObject favorite;

	/**
	 * Keeps the given object itself, so later edits by marge or setName are made on the caller's
	 * JSONObject.
	 */
	public ScanFavorite(Context c, JSONObject obj) {
		context = c;
		favorite = obj;
	}

	/**
	 * Replaces any held favorite with a new one; on a JSONException the partly filled object is
	 * still kept and returned.
	 */
	public JSONObject createFromCurrentSettings(String _name) {
		try {
			favorite = new JSONObject();
			favorite.put(FAVORITE_KEY_NAME, _name);
			favorite.put(FAVORITE_KEY_SAVETO, createLocationSettings());
			favorite.put(FAVORITE_KEY_PARAM, createScanSettings());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return favorite;
	}

	public JSONObject getJSONObject() {
		return favorite;
	}

	/**
	 * A stored service id picks the CSB branch, its absence the local branch. Example: with no
	 * ScanSaveCSBCloud_Service entry the result is [{Location:{Value:PCorNetwork},
	 * PCorNetwork:{filePath:...}, subject:""}].
	 */
	private JSONArray createLocationSettings() throws JSONException {
		JSONObject saveTo = new JSONObject();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String val = prefs.getString("ScanSaveCSBCloud_Service", null);
		if (val == null) {
			JSONObject location = new JSONObject();
			location.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_LOCAL);
			saveTo.put(FAVORITE_KEY_LOCATION, location);
			JSONObject path = new JSONObject();
			path.put(FAVORITE_KEY_FILEPATH, "\\DellScans");
			saveTo.put(FAVORITE_VALUE_LOCAL, path);
		} else {
			JSONObject location = new JSONObject();
			location.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_CSB);
			saveTo.put(FAVORITE_KEY_LOCATION, location);
			JSONObject csb = new JSONObject();
			csb = putCSBSettings(prefs, csb);
			saveTo.put(FAVORITE_KEY_CSB, csb);
		}
		// The empty subject is added in both branches.
		saveTo.put(FAVORITE_KEY_SUBJECT, "");
		JSONArray array = new JSONArray();
		array.put(saveTo);
		return array;
	}

	/**
	 * Copies the four cloud preferences into csb in place and returns the same object; a missing
	 * service id is put as null, which JSONObject.put treats as removing the key.
	 */
	private JSONObject putCSBSettings(SharedPreferences prefs, JSONObject csb) throws JSONException {
		csb.put(FAVORITE_KEY_SERVICENAME, prefs.getString("ScanSaveCSBCloud_Service_name", ""));
		csb.put(FAVORITE_KEY_SERVICEID, prefs.getString("ScanSaveCSBCloud_Service", null));
		csb.put(FAVORITE_KEY_CONTAINERNAME, prefs.getString("ScanSaveCSBCloud_Single_Summary", ""));
		csb.put(FAVORITE_KEY_CONTAINERID, prefs.getString("ScanSaveCSBCloud_Container", ""));
		return csb;
	}

	/**
	 * Builds Param from preferences; Density and Contrast are always 0 because no preference feeds
	 * them.
	 */
	private JSONObject createScanSettings() throws JSONException {
		JSONObject param = new JSONObject();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		JSONObject input = new JSONObject();
		// Flatbed maps to Platen with simplex, Feeder,One to ADF with simplex, and every other
		// stored string, Feeder,Both included, to ADF with Dup_2_to_1; binding is always LongEdge.
		String source = prefs.getString("ScanSourceType", "Flatbed");
		if(source.equals("Flatbed")){
			input.put(FAVORITE_KEY_VALUE, "Platen");
			input.put(FAVORITE_KEY_DUPLEX, createValueJSON(FAVORITE_VALUE_SIMP));
			input.put(FAVORITE_KEY_BINDING, createValueJSON(FAVORITE_VALUE_BINDING_LONG));
		} else if(source.equals("Feeder,One")){
			input.put(FAVORITE_KEY_VALUE, "ADF");
			input.put(FAVORITE_KEY_DUPLEX, createValueJSON(FAVORITE_VALUE_SIMP));
			input.put(FAVORITE_KEY_BINDING, createValueJSON(FAVORITE_VALUE_BINDING_LONG));
		} else {
			input.put(FAVORITE_KEY_VALUE, "ADF");
			input.put(FAVORITE_KEY_DUPLEX, createValueJSON(FAVORITE_VALUE_DUPLEX));
			input.put(FAVORITE_KEY_BINDING, createValueJSON(FAVORITE_VALUE_BINDING_LONG));
		}
		param.put(FAVORITE_KEY_INPUTSOURCE, input);

		JSONObject color = createColor(prefs);
		param.put(FAVORITE_KEY_COLOR, color);

		JSONObject res = createResolution(prefs);
		param.put(FAVORITE_KEY_RESOLUTION, res);

		JSONObject density = new JSONObject();
		density.put(FAVORITE_KEY_VALUE, 0);
		param.put(FAVORITE_KEY_DENSITY, density);

		JSONObject contrast = new JSONObject();
		contrast.put(FAVORITE_KEY_VALUE, 0);
		param.put(FAVORITE_KEY_CONTRAST, contrast);

		JSONObject size = createSize(prefs);
		param.put(FAVORITE_KEY_SCANSIZE, size);

		JSONObject file = new JSONObject();
		file = putFileType(prefs,file);
		param.put(FAVORITE_KEY_FILETYPE, file);

		JSONObject ocrlang = createOcrLang(prefs);
		param.put(FAVORITE_KEY_OCRLANGUAGE, ocrlang);

		JSONObject blank = createBlankPage(prefs);
		param.put(FAVORITE_KEY_BLANKPAGE, blank);

		JSONObject enh = createEnhancement(prefs);
		param.put(FAVORITE_KEY_ENHANCE, enh);

		return param;
	}

	private JSONObject createValueJSON(String val) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(FAVORITE_KEY_VALUE, val);
		return obj;
	}

	/**
	 * True only when ProfileType equals Scan; a missing key throws inside and yields false after
	 * the stack trace.
	 */
	public boolean isScanFavorite() {
		try {
			if (favorite.getString(FAVORITE_KEY_PROFILE_TYPE).equals(FAVORITE_VALUE_PROFILE_TYPE_SCAN))
				return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The map can come back partial: if the name lookup throws nothing is added, and a throw in
	 * getSummary leaves only the name. type holds the raw stored format such as MultiPagePDF, or
	 * null when there is no Param.
	 */
	public Map<String, String> getMap() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put(FAVORITE_KEY_NAME, favorite.getString(FAVORITE_KEY_NAME));
			map.put("summary", getSummary());
			map.put("type", getValue(FAVORITE_KEY_FILETYPE));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Joins the localized color, the resolution text and the destination with commas, e.g.
	 * GrayScale at 300 saved locally gives the gray string, the 300 string and the local path. A
	 * missing Param, ColorMode or Resolution throws a JSONException to the caller.
	 */
	private String getSummary() throws JSONException {
		String summary = "";
		JSONObject param = favorite.getJSONObject(FAVORITE_KEY_PARAM);
		if (param != null) {
			JSONObject color = param.getJSONObject(FAVORITE_KEY_COLOR);
			if (color != null)
				summary = getColor(color.getString(FAVORITE_KEY_VALUE));
			JSONObject res = param.getJSONObject(FAVORITE_KEY_RESOLUTION);
			if (res != null)
				summary += (", " + getResolution(res.getInt(FAVORITE_KEY_VALUE)));
		}
		summary += (", " + getSaveTo());
		return summary;
	}

	/**
	 * Anything other than GrayScale, unknown values included, is shown as color.
	 */
	private String getColor(String val) {
		if (val.equals(FAVORITE_VALUE_GRAY))
			return context.getString(R.string.scan_param_color_gray);
		return context.getString(R.string.scan_param_color_color);
	}

	private String getResolution(int val) {
		if (val == FAVORITE_VALUE_RESOLUTION_600)
			return context.getString(R.string.scan_param_resolution_600);
		if (val == FAVORITE_VALUE_RESOLUTION_300)
			return context.getString(R.string.scan_param_resolution_300);
		return context.getString(R.string.scan_param_resolution_200);
	}

	/**
	 * Reads only the first SaveTo entry; a csb object wins over a local Location, and an entry
	 * matching neither yields an empty string.
	 */
	private String getSaveTo() throws JSONException {
		String ret = "";
		JSONArray array = favorite.getJSONArray(FAVORITE_KEY_SAVETO);
		if (array != null) {
			JSONObject saveTo = array.getJSONObject(0);
			if (saveTo.has(FAVORITE_KEY_LOCATION)) {
				if (saveTo.getJSONObject(FAVORITE_KEY_LOCATION).getString(FAVORITE_KEY_VALUE).equals(FAVORITE_VALUE_LOCAL))
					ret = FAVORITE_VALUE_LOCALPATH;
			}
			if (saveTo.has(FAVORITE_KEY_CSB))
				ret = saveTo.getJSONObject(FAVORITE_KEY_CSB).getString(FAVORITE_KEY_CONTAINERNAME);
		}
		return ret;
	}

	/**
	 * Returns Param[key].Value as a string, or null when Param or the key is absent; a present key
	 * lacking Value still throws.
	 */
	private String getValue(String key) throws JSONException {
		String ret = null;
		if (favorite.has(FAVORITE_KEY_PARAM)) {
			JSONObject param = favorite.getJSONObject(FAVORITE_KEY_PARAM);
			if (param.has(key))
				ret = param.getJSONObject(key).getString(FAVORITE_KEY_VALUE);
		}
		return ret;
	}

	/**
	 * Writes the favorite back in a fixed order; if a step throws, the puts made before it are
	 * still committed, so the preferences can end up partly updated.
	 */
	public void setCurrentSetting() {
		if (favorite != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = prefs.edit();
			try {

				e.putString("ScanSourceType", getSourceType());
				e.putString("ScanColorSpaceType", getPrefValueColor());
				e.putString("ScanResolution", getPrefValueResolution());
				e.putString("ScanSize", getPrefValueScanSize());

				// An OCR type accepted by CSBScan.isOCR is saved as the OCR type with PDF as the
				// format; otherwise OCR is set to off and the converted type becomes the format.
				String type = getPrefValueFileType();
				if(CSBScan.isOCR(type)) {
					e.putString("ScanOCRFileType", type);
					e.putString("ScanFormatType", "application/pdf");
				} else {
					e.putString("ScanOCRFileType", "off");
					e.putString("ScanFormatType", type);
				}

				e.putString("ScanOCRLanguage", getPrefValueLang());
				e.putBoolean("ScanRemoveBlankPage", getBoolean(FAVORITE_KEY_BLANKPAGE));
				e.putBoolean("ScanImageEnhancement", getBoolean(FAVORITE_KEY_ENHANCE));

				// Without a Location the destination preferences are left untouched; an unknown
				// location, or CSB without a csb object, falls back to local.
				JSONObject saveTo = favorite.getJSONArray(FAVORITE_KEY_SAVETO).getJSONObject(0);
				if ((saveTo != null) && saveTo.has(FAVORITE_KEY_LOCATION)) {
					JSONObject location = saveTo.getJSONObject(FAVORITE_KEY_LOCATION);
					if (location.getString(FAVORITE_KEY_VALUE).equals(FAVORITE_VALUE_LOCAL)) {
						setLocal(e);
					} else if (location.getString(FAVORITE_KEY_VALUE).equals(FAVORITE_VALUE_CSB) && saveTo.has(FAVORITE_KEY_CSB)) {
						JSONObject csb = saveTo.getJSONObject(FAVORITE_KEY_CSB);
						e.putString("ScanSaveCSBCloud_Service", csb.getString(FAVORITE_KEY_SERVICEID));
						e.putString("ScanSaveCSBCloud_Service_name", csb.getString(FAVORITE_KEY_SERVICENAME));
						e.putString("ScanSaveCSBCloud_Container", getContainerId(csb));
						e.putString("ScanSaveCSBCloud_Single_Summary", csb.getString(FAVORITE_KEY_CONTAINERNAME));
					} else {
						setLocal(e);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.e(TAG, e1.getMessage());
			}
			e.commit();
		}
	}

	/**
	 * Clearing the service makes createLocationSettings and marge see no service later and choose
	 * local; the container id preference is not touched.
	 */
	private void setLocal(SharedPreferences.Editor e) {
		e.putString("ScanSaveCSBCloud_Service", null);
		e.putString("ScanSaveCSBCloud_Service_name", "");
		e.putString("ScanSaveCSBCloud_Single_Summary", FAVORITE_VALUE_LOCALPATH);
	}

	/**
	 * An empty id becomes CSB_ROOT_CONTAINER; an id starting with a backslash keeps its last
	 * backslash-separated segment, e.g. \a\b gives b; other ids pass through unchanged.
	 */
	private String getContainerId(JSONObject csb) throws JSONException {
		String val = csb.getString(FAVORITE_KEY_CONTAINERID);
		if(val.length() == 0){
			val = "CSB_ROOT_CONTAINER";
		} else if(val.indexOf("\\") == 0){
			// Path-style id: keep only the last segment
			String[] vals = val.split("\\\\");
			val = vals[vals.length - 1];
		}
		return val;
	}

	private String getPrefValueLang() throws JSONException {
		return getValue(FAVORITE_KEY_OCRLANGUAGE);
	}

	/**
	 * Maps the stored format to a MIME type: missing goes to image/jpeg, both PDF names to
	 * application/pdf, PNG and JPEG to their image types, the listed Tiff, BMP, GIF and vcard
	 * values to image/jpeg, and anything else, such as a searchable PDF or office type, passes
	 * through as is.
	 */
	private String getPrefValueFileType() throws JSONException {
		String val = getValue(FAVORITE_KEY_FILETYPE);
		if (val == null) {
			val = "image/jpeg";
		} else if (val.equals(FAVORITE_VALUE_FILETYPE_PDF) || val.equals(FAVORITE_VALUE_FILETYPE_PDF_1)) {
			val = "application/pdf";
		} else if(val.equals(FAVORITE_VALUE_FILETYPE_PNG)) {
			val = "image/png";
		} else if(val.equals(FAVORITE_VALUE_FILETYPE_JPEG)) {
			val = "image/jpeg";
		} else if(val.equals(FAVORITE_VALUE_FILETYPE_MTIFF) || val.equals(FAVORITE_VALUE_FILETYPE_TIFF) || val.equals(FAVORITE_VALUE_FILETYPE_BMP) || val.equals(FAVORITE_VALUE_FILETYPE_GIF) || val.equals(FAVORITE_VALUE_FILETYPE_VCARD)) {
			val = "image/jpeg"; //UNSUPPORTED
		}
		return val;
	}

	/**
	 * Only A4 gives a4; a missing or any other size gives letter.
	 */
	private String getPrefValueScanSize() throws JSONException {
		String val = getValue(FAVORITE_KEY_SCANSIZE);
		if (val != null && val.equals(FAVORITE_VALUE_SIZE_A4)) {
			return "a4";
		}
		return "letter";
	}

	/**
	 * Defaults to 200 when Param is missing, but a Param without Resolution throws. 600 and 300
	 * map to their dpi strings, any other number to 200x200/dpi.
	 */
	private String getPrefValueResolution() throws JSONException {
		int res = 200;
		if (favorite.has(FAVORITE_KEY_PARAM)) {
			JSONObject param = favorite.getJSONObject(FAVORITE_KEY_PARAM);
			if (param != null) {
				JSONObject reso = param.getJSONObject(FAVORITE_KEY_RESOLUTION);
				if (reso != null) {
					res = reso.getInt(FAVORITE_KEY_VALUE);
				}
			}
		}
		if (res == FAVORITE_VALUE_RESOLUTION_600) {
			return "600x600/dpi";
		}
		if (res == FAVORITE_VALUE_RESOLUTION_300) {
			return "300x300/dpi";
		}
		return "200x200/dpi";
	}

	/**
	 * Platen gives Flatbed; ADF gives Feeder,Both only with Dup_2_to_1 and Feeder,One otherwise;
	 * any other input value keeps the Flatbed default.
	 */
	private String getSourceType() throws JSONException {
		String ret = "Flatbed";
		JSONObject param = favorite.getJSONObject(FAVORITE_KEY_PARAM);
		if (param != null) {
			JSONObject source = param.getJSONObject(FAVORITE_KEY_INPUTSOURCE);
			if (source != null) {
				String val = source.getString(FAVORITE_KEY_VALUE);
				if (val.equals("Platen"))
					ret = "Flatbed";
				else if (val.equals("ADF")){
					if(source.has(FAVORITE_KEY_DUPLEX)){
						if(source.getJSONObject(FAVORITE_KEY_DUPLEX).getString(FAVORITE_KEY_VALUE).equals(FAVORITE_VALUE_DUPLEX)){
							ret = "Feeder,Both";
						} else {
							ret = "Feeder,One";
						}
					} else {
						ret = "Feeder,One";
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Only the exact string On is true; Off, other values or a missing key give false.
	 */
	private boolean getBoolean(String key) throws JSONException {
		String val = getValue(key);
		return ((val != null) && val.equals(FAVORITE_VALUE_ON));
	}

	/**
	 * The stored GrayScale and the preference Grayscale differ in case; createColor maps them back
	 * the same way.
	 */
	private String getPrefValueColor() throws JSONException {
		String ret;
		String fval = getValue(FAVORITE_KEY_COLOR);
		if (fval != null) {
			if (fval.equals(FAVORITE_VALUE_GRAY))
				ret = "Grayscale";
			else
				ret = "FullColor";
		} else {
			ret = "FullColor";
		}
		return ret;
	}

	/**
	 * Returns null when no favorite is held or it has no name.
	 */
	public String getName() {
		if (favorite != null) {
			try {
				return favorite.getString(FAVORITE_KEY_NAME);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Overwrites the held favorite's destination and scan fields from the current preferences
	 * while reusing objects it already has, so the name, Density, Contrast and extra keys inside
	 * reused objects, such as a PDFPassword under FileFormat, survive. SaveTo needs an entry at
	 * index 0, and Param needs InputSource and FileFormat; if any is missing the call throws,
	 * logs, and stops midway with earlier edits kept.
	 */
	public void marge() {
		try {
			
			JSONArray array = favorite.getJSONArray(FAVORITE_KEY_SAVETO);
			JSONObject saveTo = array.getJSONObject(0);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			String val = prefs.getString("ScanSaveCSBCloud_Service", null);
			// Any stored service id selects CSB; the id itself is copied by putCSBSettings.
			if(val != null) {
				val = "CSB";
				JSONObject csb;
				if(saveTo.has(FAVORITE_KEY_CSB)){
					csb = saveTo.getJSONObject(FAVORITE_KEY_CSB);
				} else {
					csb = new JSONObject();
				}
				csb = putCSBSettings(prefs, csb);

				JSONObject locale;
				if(saveTo.has(FAVORITE_KEY_LOCATION)){
					locale = saveTo.getJSONObject(FAVORITE_KEY_LOCATION);
				} else {
					locale = new JSONObject();
				}
				locale.put(FAVORITE_KEY_VALUE, val);
				saveTo.put(FAVORITE_KEY_LOCATION, locale);
				saveTo.put(FAVORITE_KEY_CSB, csb);
			} else {
				val = "PCorNetwork";
				JSONObject locale;
				if(saveTo.has(FAVORITE_KEY_LOCATION)){
					locale = saveTo.getJSONObject(FAVORITE_KEY_LOCATION);
				} else {
					locale = new JSONObject();
				}
				locale.put(FAVORITE_KEY_VALUE, val);
				saveTo.put(FAVORITE_KEY_LOCATION, locale);
				
				JSONObject path;
				// An existing local path object is kept as it is; only a new one gets the default
				// path.
				if(saveTo.has(FAVORITE_VALUE_LOCAL)){
					path = saveTo.getJSONObject(FAVORITE_VALUE_LOCAL);
				} else {
					path = new JSONObject();
					path.put(FAVORITE_KEY_FILEPATH, "\\DellScans");
				}
				saveTo.put(FAVORITE_VALUE_LOCAL, path);

				// Dropping csb matters because getSaveTo lets a csb object win over a local
				// Location.
				if(saveTo.has(FAVORITE_KEY_CSB)){
					saveTo.remove(FAVORITE_KEY_CSB);
				}
			}
			
			if(!saveTo.has(FAVORITE_KEY_SUBJECT)){
				saveTo.put(FAVORITE_KEY_SUBJECT, "");
			}
			
			// saveTo was edited in place, so these puts restate the same objects.
			array.put(0, saveTo);
			favorite.put(FAVORITE_KEY_SAVETO, array);

			JSONObject param = favorite.getJSONObject(FAVORITE_KEY_PARAM);
			JSONObject input = param.getJSONObject(FAVORITE_KEY_INPUTSOURCE);
			val = prefs.getString("ScanSourceType", "Flatbed");
			// Unlike createScanSettings, only Feeder,Both gives duplex here and any unknown source
			// falls to Platen; a Duplex object is created when missing on this path but not on the
			// simplex paths.
			if(val.equals("Feeder,Both")){
				input.put(FAVORITE_KEY_VALUE, "ADF");
				JSONObject duplex;
				if(input.has(FAVORITE_KEY_DUPLEX)){
					duplex = input.getJSONObject(FAVORITE_KEY_DUPLEX);
				} else {
					duplex = new JSONObject();
				}
				duplex.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_DUPLEX);
				input.put(FAVORITE_KEY_DUPLEX, duplex);
			} else if(val.equals("Feeder,One")){
				input.put(FAVORITE_KEY_VALUE, "ADF");
				input = setSimplex(input);
			} else {
				input.put(FAVORITE_KEY_VALUE, "Platen");
				input = setSimplex(input);
			}
			param.put(FAVORITE_KEY_INPUTSOURCE, input);

			JSONObject color = createColor(prefs);
			param.put(FAVORITE_KEY_COLOR, color);

			JSONObject res = createResolution(prefs);
			param.put(FAVORITE_KEY_RESOLUTION, res);

			JSONObject size = createSize(prefs);
			param.put(FAVORITE_KEY_SCANSIZE, size);

			// FileFormat is reused, so keys beside Value are kept; putFileType also resets parent.
			JSONObject type = param.getJSONObject(FAVORITE_KEY_FILETYPE);
			type = putFileType(prefs, type);
			param.put(FAVORITE_KEY_FILETYPE, type);

			JSONObject ocrlang = createOcrLang(prefs);
			param.put(FAVORITE_KEY_OCRLANGUAGE, ocrlang);

			JSONObject blank = createBlankPage(prefs);
			param.put(FAVORITE_KEY_BLANKPAGE, blank);

			JSONObject enh = createEnhancement(prefs);
			param.put(FAVORITE_KEY_ENHANCE, enh);

			favorite.put(FAVORITE_KEY_PARAM, param);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Enhancement defaults to On and blank-page removal to Off when the preference is unset.
	 */
	private JSONObject createEnhancement(SharedPreferences prefs) throws JSONException {
		JSONObject enh = new JSONObject();
		if (prefs.getBoolean("ScanImageEnhancement", true))
			enh.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_ON);
		else
			enh.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_OFF);
		return enh;
	}

	private JSONObject createBlankPage(SharedPreferences prefs) throws JSONException {
		JSONObject blank = new JSONObject();
		if (prefs.getBoolean("ScanRemoveBlankPage", false))
			blank.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_ON);
		else
			blank.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_OFF);
		return blank;
	}

	/**
	 * The language is copied as is, with Auto as the default, and read back by getPrefValueLang.
	 */
	private JSONObject createOcrLang(SharedPreferences prefs) throws JSONException {
		JSONObject ocrlang = new JSONObject();
		String val = prefs.getString("ScanOCRLanguage", "Auto");
		ocrlang.put(FAVORITE_KEY_VALUE, val);
		return ocrlang;
	}

	/**
	 * Stores the OCR type verbatim when one is set; otherwise it maps the format: application/pdf
	 * to MultiPagePDF, image/png to PNG, anything else to JPEG. Example: ScanOCRFileType off and
	 * ScanFormatType image/png give {Value:PNG} and parent Scan.
	 */
	private JSONObject putFileType(SharedPreferences prefs, JSONObject file) throws JSONException {
		String val = prefs.getString("ScanOCRFileType", "off");
		if (val.equals("off")) {
			parent = "Scan";
			val = prefs.getString("ScanFormatType", "image/jpeg");
			if (val.equals("application/pdf"))
				file.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_FILETYPE_PDF);
			else if(val.equals("image/png"))
				file.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_FILETYPE_PNG);
			else
				file.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_FILETYPE_JPEG);
		} else {
			parent = "OCRScan";
			file.put(FAVORITE_KEY_VALUE, val);
		}
		return file;
	}

	private JSONObject createSize(SharedPreferences prefs) throws JSONException {
		JSONObject size = new JSONObject();
		if (prefs.getString("ScanSize", "letter").equals("a4"))
			size.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_SIZE_A4);
		else
			size.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_SIZE_LETTER);
		return size;
	}

	/**
	 * Unknown resolution strings fall to 200, the reverse of getPrefValueResolution's mapping.
	 */
	private JSONObject createResolution(SharedPreferences prefs) throws JSONException {
		JSONObject res = new JSONObject();
		String val = prefs.getString("ScanResolution", "200x200/dpi");
		if (val.equals("600x600/dpi"))
			res.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_RESOLUTION_600);
		else if (val.equals("300x300/dpi"))
			res.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_RESOLUTION_300);
		else
			res.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_RESOLUTION_200);
		return res;
	}

	private JSONObject createColor(SharedPreferences prefs) throws JSONException {
		JSONObject color = new JSONObject();
		if (prefs.getString("ScanColorSpaceType", "FullColor").equals("Grayscale"))
			color.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_GRAY);
		else
			color.put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_COLOR);
		return color;
	}

	/**
	 * Only edits an existing Duplex object; without one the input keeps no duplex entry, which
	 * getSourceType reads as Feeder,One for ADF.
	 */
	private JSONObject setSimplex(JSONObject input) throws JSONException {
		if(input.has(FAVORITE_KEY_DUPLEX)){
			input.getJSONObject(FAVORITE_KEY_DUPLEX).put(FAVORITE_KEY_VALUE, FAVORITE_VALUE_SIMP);
		}
		return input;
	}

	public void setName(String name) throws JSONException {
		favorite.put(FAVORITE_KEY_NAME, name);
	}

	/**
	 * True only for a PDF format whose PDFPassword object has a non-empty Value; a missing Param
	 * or FileFormat throws inside and yields false.
	 */
	public boolean isSecuredPdf() {
		if (favorite != null) {
			try {
				JSONObject param = favorite.getJSONObject(FAVORITE_KEY_PARAM);
				if (param != null) {
					JSONObject filetype = param.getJSONObject(FAVORITE_KEY_FILETYPE);
					if (filetype != null)
						if (isPDF(filetype) && filetype.has(FAVORITE_KEY_PDFPASSWORD)) {
							JSONObject pass = filetype.getJSONObject(FAVORITE_KEY_PDFPASSWORD);
							if (pass != null) {
								String val = pass.getString(FAVORITE_KEY_VALUE);
								if (val.length() > 0)
									return true;
							}
						}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Accepts both plain PDF names and the searchable PDF type, but no other OCR types.
	 */
	private boolean isPDF(JSONObject filetype) throws JSONException {
		String val = filetype.getString(FAVORITE_KEY_VALUE);
		if (val.equals(FAVORITE_VALUE_FILETYPE_PDF) || val.equals(FAVORITE_VALUE_FILETYPE_PDF_1) || val.equals(FAVORITE_VALUE_FILETYPE_SEARCHABLE_PDF))
			return true;
		return false;
	}

}

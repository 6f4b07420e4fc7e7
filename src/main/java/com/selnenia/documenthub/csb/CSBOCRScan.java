package com.selnenia.documenthub.csb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OCR settings of one upload: the output type (pref ScanOCRFileType, a media type the service's
 * OCR processor offers) and language (pref ScanOCRLanguage).
 */
public class CSBOCRScan extends CSBScan {

	private boolean isFromCamera = false;

	public CSBOCRScan(Context context, boolean isFromCamera) {
		super(context);
		this.isFromCamera = isFromCamera;
	}

	/**
	 * Below API 19 a camera scan offers no OCR settings, so OCR is off there.
	 */
	@Override
	public boolean isOCR() {
		return super.isOCR() && !(isFromCamera && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
	}

	/**
	 * OCR on with no cloud service set: the service converts and the result is saved locally.
	 */
	public boolean isLoopback() {
		return isOCR() && isSaveToLocal();
	}

	public JSONObject createOcrJSON() throws JSONException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject process = new JSONObject();
		process.put("process", "OCR");
		process.put("outputMediaType", fileTypeforCSB());
		process.put("language", prefs.getString(PREF_SCAN_OCR_LANGUAGE, PREF_SCAN_OCR_LANGUAGE_DEFAULT));
		return process;
	}

	/**
	 * The extension of the OCR output type with its leading dot, e.g. ".docx".
	 */
	public String getFileExtension() {
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileTypeforCSB().split(";")[0]);
		return "." + ext;
	}

	public String fileTypeforCSB() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(PREF_SCAN_OCR_FILETYPE, PREF_SCAN_OCR_FILETYPE_DEFAULT);
	}
}

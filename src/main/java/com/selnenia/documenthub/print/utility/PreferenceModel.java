/*
 * Defines the preference keys and default values for print settings, and supplies a base model
 * whose print getters return those fixed defaults without reading storage. Two shared instances,
 * one for images and one for documents, are created on first request and reused. The certification
 * and document-view getters do read the app's default SharedPreferences. A PreferenceActivity uses
 * the rest: list-preference entry values come from getPrefsValues, and page-copy edits are checked
 * and rejected with an error dialog.
 */
package com.selnenia.documenthub.print.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.selnenia.documenthub.R;

public class PreferenceModel
{
	private static String TAG = "PrintUtil.MyPreferenceModel";

	//user values keys on preferences
	public static final String KEY_PAGE_COPIES = "print_page_copies";
	public static final String KEY_SIZE_TYPE = "print_size_type";
	public static final String KEY_PAGE_ORIENTATION = "print_page_orientation";
	public static final String KEY_COLLATE_ONOFF = "print_collate_onoff";
	public static final String KEY_COLORSPACE_TYPE = "print_colorspace_type";
	public static final String KEY_DUPLEX_SIMPLEX = "print_duplex_simplex";
	public static final String KEY_NUP_TYPE = "print_nup_type";
	public static final String KEY_TRAY_TYPE = "print_tray_type";
	public static final String KEY_PAPER_TYPE = "print_paper_type";
	public static final String KEY_MEDIA_TYPE = "print_media_type";
	public static final String KEY_CERTIFICATION_ONOFF = "certification_onoff";
	public static final String KEY_CERTIFICATION_USERID = "certification_userid";
	public static final String KEY_CERTIFICATION_PASSWORD = "certification_password";
	public static final String KEY_CERTIFICATION_ACCOUNTID = "certification_accoutid";
	public static final String KEY_CERTIFICATION_AUTHID = "certification_acip";
	public static final String KEY_CERTIFICATION_AUTHPASSWORD = "certification_acep";

	/**
	 * Boolean preference choosing the document selection view; it is read by
	 * getPrefsSelectDocumentViewTypeValue.
	 */
	public static final String KEY_SELECTDOCUMENT_VIEWTYPE = "selectdocument_viewtype";

	//document print settings
	public static final String KEY_DOC_PAGE_COPIES = "doc_print_page_copies";
	public static final String KEY_DOC_TRAY_TYPE = "doc_print_tray_type";
	public static final String KEY_DOC_COLLATE_CHECK = "doc_print_collate_check";
	public static final String KEY_DOC_PRINT_RANGE_TYPE	= "doc_print_range_type";
	public static final String KEY_DOC_PRINT_RANGE_START = "doc_print_range_start";
	public static final String KEY_DOC_PRINT_RANGE_END = "doc_print_range_end";
	public static final String KEY_DOC_MEDIA_TYPE = "doc_print_media_type";
	public static final String KEY_DOC_COLORSPACE_TYPE	= "doc_print_colorspace_type";
	public static final String KEY_DOC_DUPLEX_SIMPLEX = "doc_print_duplex_simplex";
	public static final String KEY_DOC_NUP_TYPE = "doc_print_nup_type";

	//flag for showing the alert dialog
	public static final String KEY_SHOW_ALERT_DIALOG_FLAG = "show_alert_dialog_flag";

	//default user value keys and values
	protected static final String DEFAULT_PREFS_DOC_PAGE_COPIES_VAL  = "1";
	protected static final String DEFAULT_PREFS_DOC_PRINT_RANGE_START_VAL  = "1";
	protected static final String DEFAULT_PREFS_DOC_PRINT_RANGE_END_VAL  = "1";
	protected static final String DEFAULT_PREFS_PAGE_COPIES_VAL ="1";

	/**
	 * Each *_VAL string is taken from its enum default by toString once, at class initialization,
	 * so later reassigning a non-final enum default does not change the matching string.
	 */
	protected static ePrintMediaType DEFAULT_PREFS_MEDIA_TYPE = ePrintMediaType._Letter;
	protected static final String DEFAULT_PREFS_MEDIA_TYPE_VAL = DEFAULT_PREFS_MEDIA_TYPE.toString();

	protected static String DEFAULT_COLLATE_ONOFF = "true";
	protected static final String DEFAULT_PREFS_COLLATE_ONOFF_VAL = DEFAULT_COLLATE_ONOFF;

	protected static ePrintSizeType DEFAULT_PREFS_SIZE_TYPE = ePrintSizeType._Auto;
	protected static final String DEFAULT_PREFS_SIZE_TYPE_VAL = DEFAULT_PREFS_SIZE_TYPE.toString();

	protected static ePageOrientation DEFAULT_PAGE_ORIENTATION = ePageOrientation.Portrait;
	protected static final String DEFAULT_PAGE_ORIENTATION_VAL = DEFAULT_PAGE_ORIENTATION.toString();

	protected static eColorSpaceType DEFAULT_COLOR_SPACE_TYPE = eColorSpaceType.Color;
	protected static final String DEFAULT_PREFS_COLOR_SPACE_VAL = DEFAULT_COLOR_SPACE_TYPE.toString();

	protected static eDuplexSimplex DEFAULT_DUPLEX_SIMPLEX = eDuplexSimplex.Simplex;
	protected static final String DEFAULT_DUPLEX_SIMPLEX_VAL = DEFAULT_DUPLEX_SIMPLEX.toString();

	protected static ePrintNUPType DEFAULT_PREFS_NUP_TYPE = ePrintNUPType._1UP;
	protected static final String DEFAULT_PREFS_NUP_TYPE_VAL = DEFAULT_PREFS_NUP_TYPE.toString();

	protected static ePrintTrayType DEFAULT_PREFS_TRAY_TYPE = ePrintTrayType.Auto;
	protected static final String DEFAULT_PREFS_TRAY_TYPE_VAL = DEFAULT_PREFS_TRAY_TYPE.toString();

	protected static ePrintPaperType DEFAULT_PREFS_PAPER_TYPE = ePrintPaperType.Plain;
	protected static final String DEFAULT_PREFS_PAPER_TYPE_VAL = DEFAULT_PREFS_PAPER_TYPE.toString();

	/**
	 * Fallbacks used when the certification switch or the view-type flag has never been stored.
	 */
	protected final static Boolean DEFAULT_CERTIFICATION_ONOFF = false;
	protected final static Boolean DEFAULT_SELECTDOCUMENT_VIEWTYPE = true;

	protected static ePrintRangeType DEFAULT_DOC_PRINT_RANGES_TYPE = ePrintRangeType._All;		//_All _Range
	protected static final String DEFAULT_PREFS_DOC_PRINT_RANGE_TYPE_VAL = DEFAULT_DOC_PRINT_RANGES_TYPE.toString();

	protected static ePrintMediaType DEFAULT_DOC_MEDIA_TYPE = ePrintMediaType._Letter;	//Letter
	protected static final String DEFAULT_PREFS_DOC_MEDIA_TYPE_VAL = DEFAULT_DOC_MEDIA_TYPE.toString();

	protected static ePrintSizeType DEFAULT_DOC_SIZE_TYPE = ePrintSizeType._Auto;	//Auto
	protected static final String DEFAULT_PREFS_DOC_SIZE_TYPE_VAL = DEFAULT_DOC_SIZE_TYPE.toString();

	protected static Boolean DEFAULT_DOC_COLLATE_ONOFF = true;							//true
	/**
	 * A Boolean, unlike the other *_VAL defaults, which are strings.
	 */
	protected static final Boolean DEFAULT_PREFS_DOC_COLLATE_ONOFF_VAL = DEFAULT_DOC_COLLATE_ONOFF;

	protected static eColorSpaceType DEFAULT_DOC_COLOR_SPACE_TYPE = eColorSpaceType.Color;
	protected static final String DEFAULT_PREFS_DOC_COLOR_SPACE_VAL = DEFAULT_DOC_COLOR_SPACE_TYPE.toString();

	protected static eDuplexSimplex DEFAULT_DOC_DUPLEX_SIMPLEX = eDuplexSimplex.Simplex;
	protected static final String DEFAULT_PFEFS_DOC_DUPLEX_SIMPLEX_VAL = DEFAULT_DOC_DUPLEX_SIMPLEX.toString();

	protected static ePrintNUPType DEFAULT_DOC_NUP_TYPE = ePrintNUPType._1UP;
	protected static final String DEFAULT_PREFS_DOC_NUP_TYPE_VAL = DEFAULT_DOC_NUP_TYPE.toString();

	protected static ePrintTrayType DEFAULT_DOC_TRAY_TYPE = ePrintTrayType.Auto;
	protected static final String DEFAULT_PREFS_DOC_TRAY_TYPE_VAL = DEFAULT_DOC_TRAY_TYPE.toString();

	protected static ePrintPaperType DEFAULT_DOC_PAPER_TYPE = ePrintPaperType.Plain;
	protected static final String DEFAULT_PREFS_DOC_PAPER_TYPE_VAL = DEFAULT_DOC_PAPER_TYPE.toString();

	/**
	 * Created on first request and held for the process's lifetime; the getters below return the
	 * same object on every call.
	 */
	private static PreferenceModelForImage _prefForImage;
	private static PreferenceModelForDoc _prefForDocument;

	public static PreferenceModel getPreferenceModelInstanceForImage(){
		if(_prefForImage ==null){
			_prefForImage = new PreferenceModelForImage();
		}
		return _prefForImage;
	}

	public static PreferenceModel getPreferenceModelInstanceForDoc(){
		if(_prefForDocument ==null){
			_prefForDocument = new PreferenceModelForDoc();
		}
		return _prefForDocument;

	}

	/**
	 * The base getters ignore context and return the class defaults; this one parses "1" on every
	 * call and returns 1.
	 */
	public int getPrefsPrintPageCopies(Context context){
		return Integer.valueOf(DEFAULT_PREFS_PAGE_COPIES_VAL);
	}

	public ePrintMediaType getPrefsDocPrintMediaType(Context context){
		return DEFAULT_PREFS_MEDIA_TYPE;
	}
	public ePrintSizeType getPrefsPrintSizeType(Context context){
		return DEFAULT_PREFS_SIZE_TYPE;
	}
	public ePageOrientation getPrintPageOrientation(Context context){
		return DEFAULT_PAGE_ORIENTATION;		//portrait
	}
	public eColorSpaceType getPrefsPrintColorSpaceType(Context context){
		return DEFAULT_COLOR_SPACE_TYPE;
	}
	public eDuplexSimplex getPrefsDuplexSimplex(Context context){
		// Returns the document duplex default; it has the same Simplex value as the image default.
		return DEFAULT_DOC_DUPLEX_SIMPLEX;
	}
	public ePrintNUPType getPrefsPrintNUpType(Context context){
		return DEFAULT_PREFS_NUP_TYPE;
	}
	public ePrintTrayType getPrefsPrintTrayType(Context context){
		return DEFAULT_PREFS_TRAY_TYPE;
	}
	public ePrintPaperType getPrefsPrintPaperType(Context context){
		return DEFAULT_PREFS_PAPER_TYPE;
	}
	public ePrintMediaType getPrefsPrintMediaType(Context context){
		return DEFAULT_PREFS_MEDIA_TYPE;
	}
	public boolean getPrefsCollateOnOff(Context context){
		return DEFAULT_DOC_COLLATE_ONOFF;
	}
	public ePrintRangeType getPrefsPrintRangeType(Context context){
		return DEFAULT_DOC_PRINT_RANGES_TYPE;
	}
	public int getPrefsPrintRangeStart(Context context){
		return Integer.valueOf(DEFAULT_PREFS_DOC_PRINT_RANGE_START_VAL);
	}
	public int getPrefsPrintRangeEnd(Context context){
		return Integer.valueOf(DEFAULT_PREFS_DOC_PRINT_RANGE_END_VAL);
	}

	//certification
	public boolean getPrefsCertificationOnOffPrefsValue(Context context){
		boolean isCertificationOnOff = true;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns the stored switch, or false when the key is absent, so the initial true never
		// reaches the caller.
		isCertificationOnOff = sharedPref.getBoolean(PreferenceModel.KEY_CERTIFICATION_ONOFF, DEFAULT_CERTIFICATION_ONOFF);
		return isCertificationOnOff;
	}

	public String getPrefsCertificationUserIDPrefsValue(Context context){
		String CertificationUserID = "";
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Each certification string falls back to an empty string when the key has never been
		// stored.
		CertificationUserID = sharedPref.getString(PreferenceModel.KEY_CERTIFICATION_USERID, "");
		return CertificationUserID;
	}

	public String getPrefsCertificationPasswordPrefsValue(Context context){
		String CertificationPassword = "";
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		CertificationPassword = sharedPref.getString(PreferenceModel.KEY_CERTIFICATION_PASSWORD, "");
		return CertificationPassword;
	}

	public String getPrefsCertificationAccountIDPrefsValue(Context context){
		String CertificationAccountID = "";
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		CertificationAccountID = sharedPref.getString(PreferenceModel.KEY_CERTIFICATION_ACCOUNTID, "");
		return CertificationAccountID;
	}

	public String getPrefsCertificationAuthIDPrefsValue(Context context){
		String CertificationAuthID = "";
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		CertificationAuthID = sharedPref.getString(PreferenceModel.KEY_CERTIFICATION_AUTHID, "");
		return CertificationAuthID;
	}

	public String getPrefsCertificationAuthPasswrdPrefsValue(Context context){
		String CertificationAuthPassword = "";
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		CertificationAuthPassword = sharedPref.getString(PreferenceModel.KEY_CERTIFICATION_AUTHPASSWORD, "");
		return CertificationAuthPassword;
	}

	public boolean getPrefsSelectDocumentViewTypeValue(Context context){
		boolean selectedDocViewType = DEFAULT_SELECTDOCUMENT_VIEWTYPE;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to true when nothing is stored.
		selectedDocViewType = sharedPref.getBoolean(PreferenceModel.KEY_SELECTDOCUMENT_VIEWTYPE, DEFAULT_SELECTDOCUMENT_VIEWTYPE);
		return selectedDocViewType;
	}

	//to set values to this regalar Listpreferences
	public void setupPrefsValues(PreferenceScreen preferenceScreen){
		// Only direct children of the screen are checked, so list preferences nested inside a
		// category or sub-screen keep their entry values.
		for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++){
			Preference preference = preferenceScreen.getPreference(i);
			if (preference instanceof ListPreference){
				((ListPreference) preference).setEntryValues(getPrefsValues(preference.getKey()));
			}
		}
	}

	/**
	 * Base model has no value table, so setupPrefsValues sets null entry values and getEntry
	 * returns null.
	 */
	protected String[]  getPrefsValues(String key){
		return null;
	}

	/**
	 * No checks in the base model.
	 */
	public void setupCheckingConsistency(final PreferenceActivity preferenceActivity, PrintJob job){
		// do nothing
	}

	/**
	 * Names in array order, giving the string form that list preferences store for each enum
	 * value.
	 */
	protected String[] enumNameArray(Enum<?> enums[]) {
		String[] nameArray = new String[enums.length];
		for (int index = 0; index < enums.length; ++index)
			nameArray[index] = enums[index].toString();
		return nameArray;
	}

	/**
	 * Finds the label for value by position: entryValues {"A","B"} with value "B" gives
	 * entries[1]. The string array must be parallel to getPrefsValues(key) and at least as long.
	 * Null comes back when there are no entry values or nothing matches.
	 */
	protected String getEntry(String key, Enum<?> value, int defaultEntryStringTableId, Context context){
		String entry = null;
		String valueStr = value.toString();
		String[] entryValues = getPrefsValues(key);
		if (entryValues != null){
			int index = 0;
			Resources res = context.getResources();
			String[] entries = res.getStringArray(defaultEntryStringTableId);
			for (String item : entryValues){
				if(item.equals(valueStr)){
					return entries[index];
				}
				index++;
			}
		}
		return entry;
	}

	/**
	 * Installs one shared validator on both the image and the document copy fields; either key may
	 * be missing from the screen and is then skipped.
	 */
	public void setupCheckingNumOfPageCopies(final PreferenceActivity preferenceActivity, final int pageCopiesMin){
		Preference.OnPreferenceChangeListener changePageCopiesListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				// A false result rejects the edit, so the stored copy count keeps its old value.
				return checkPageCopiesValid(preference, newValue, pageCopiesMin, preferenceActivity);
			}
		};

		PreferenceScreen prefs = preferenceActivity.getPreferenceScreen();
		Preference preference_image = prefs.findPreference(PreferenceModel.KEY_PAGE_COPIES);
		Preference preference_doc = prefs.findPreference(PreferenceModel.KEY_DOC_PAGE_COPIES);
		if (preference_image != null){
			preference_image.setOnPreferenceChangeListener(changePageCopiesListener);
		}
		if (preference_doc != null){
			preference_doc.setOnPreferenceChangeListener(changePageCopiesListener);
		}

	}

	/**
	 * Accepts only text holding an integer from 1 to pageCopiesMin inclusive; newValue must be a
	 * String.
	 */
	private boolean checkPageCopiesValid(Preference preference, Object newValue, int pageCopiesMin, Context context){
		Log.i(TAG, (String)newValue);
		boolean result = true;
		String valueStr = "";
		// The empty check comes first, so an empty field is rejected before parseInt sees it;
		// other non-numeric text makes parseInt throw NumberFormatException.
		if (((String)newValue).length() == 0 || ((Integer.parseInt((String)newValue) < 1) || (Integer.parseInt((String)newValue) > pageCopiesMin))){
			result = false;
		}
		if (!result){
			// The dialog is shown only for a rejected value and needs context to be an Activity
			// that can host it.
			new AlertDialog.Builder(context).setTitle(R.string.err_title)
					.setMessage(String.format(valueStr, ""))
					.setPositiveButton(android.R.string.ok, null).show();
		}
		return result;
	}

}

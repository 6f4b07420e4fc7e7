/*
 * Reads the document print settings from the default shared preferences, each under a
 * "doc_print_..." key, and turns the stored strings into print enums or ints, falling back to
 * inherited defaults when a stored name matches no enum constant. Each enum getter reads the raw
 * string first and then converts it through a string overload. getPrefsValues maps each
 * enum-backed key to its allowed constant names, which are built once per instance.
 * setupCheckingConsistency attaches one shared change listener to the media type, tray and duplex
 * preferences, and that listener rejects Hagaki media combined with duplex printing or the Auto
 * tray.
 */
package com.selnenia.documenthub.print.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.selnenia.documenthub.R;

public class PreferenceModelForDoc extends PreferenceModel {

	private static String TAG="PrintUtil.MyPreferenceModel";
	
	@Override
	public int getPrefsPrintPageCopies(Context context) {
		// The count is kept as a string, so it is parsed here; the default "1" gives 1, while a
		// non-numeric string makes Integer.parseInt throw NumberFormatException, which this method
		// does not catch.
		String prefsValue = getPrefsPrintPageCopiesPrefsValue(context);
		return Integer.parseInt(prefsValue);
	}

	public 	String getPrefsPrintPageCopiesPrefsValue(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("doc_print_page_copies", "1");
	}

	@Override
	public ePrintMediaType getPrefsPrintMediaType(Context context) {
		// Two steps: read the raw stored string, then map it to a constant, with a fallback to the
		// default.
		return	getPrefsPrintMediaType(getPrefsDocPrintMediaTypePrefsValue(context));
	}
	private String getPrefsDocPrintMediaTypePrefsValue(Context context) {
		return	PreferenceManager.getDefaultSharedPreferences(context).getString("doc_print_media_type", DEFAULT_PREFS_DOC_MEDIA_TYPE_VAL);
	}
	private ePrintMediaType getPrefsPrintMediaType(String prefsValue){
		ePrintMediaType ret;
		// valueOf throws for a name that is not a constant, and catching Throwable turns that into
		// the default; for example, a stored "Foo" yields DEFAULT_DOC_MEDIA_TYPE.
		try{
			ret = ePrintMediaType.valueOf(prefsValue);
		}catch(Throwable e){
			ret=DEFAULT_DOC_MEDIA_TYPE;
		}
		return ret;
	}
	@Override
	public eColorSpaceType getPrefsPrintColorSpaceType(Context context) {
		String prefsValue = getPrefsPrintColorSpaceTypePrefsValue(context);
		eColorSpaceType ret;
		try{
			ret = eColorSpaceType.valueOf(prefsValue);
		}catch(Throwable e){
			ret=DEFAULT_COLOR_SPACE_TYPE;
		}
		return ret;
	}
	private String getPrefsPrintColorSpaceTypePrefsValue(Context context) {
		return	PreferenceManager.getDefaultSharedPreferences(context).getString("doc_print_colorspace_type", DEFAULT_PREFS_COLOR_SPACE_VAL);
	}
	@Override
	public eDuplexSimplex getPrefsDuplexSimplex(Context context) {
		return	getPrefsDuplexSimplex(getPrefsDuplexSimplexPrefsValue(context));
	}
	/**
	 * This public overload lets callers convert a raw string without touching preferences; any
	 * name that is not a constant gives DEFAULT_DUPLEX_SIMPLEX.
	 */
	public eDuplexSimplex getPrefsDuplexSimplex(String prefsValue){
		eDuplexSimplex ret;
		try{
			ret = eDuplexSimplex.valueOf(prefsValue);
		}catch(Throwable e){
			ret=DEFAULT_DUPLEX_SIMPLEX;
		}
		return ret;
	}
	public String getPrefsDuplexSimplexPrefsValue(Context context) {
		return	PreferenceManager.getDefaultSharedPreferences(context).getString("doc_print_duplex_simplex", DEFAULT_DUPLEX_SIMPLEX_VAL);
	}
	@Override
	public ePrintNUPType getPrefsPrintNUpType(Context context) {
		return	getPrefsPrintNUpType(getPrefsPrintNUpTypePrefsValue(context));
	}
	private String getPrefsPrintNUpTypePrefsValue(Context context) {
		return	PreferenceManager.getDefaultSharedPreferences(context).getString("doc_print_nup_type", DEFAULT_PREFS_NUP_TYPE_VAL);
	}
	/**
	 * An unknown name yields DEFAULT_PREFS_NUP_TYPE rather than an exception.
	 */
	public ePrintNUPType getPrefsPrintNUpType(String prefsValue){
		ePrintNUPType ret;
		try{
			ret = ePrintNUPType.valueOf(prefsValue);
		}catch(Throwable e){
			ret=DEFAULT_PREFS_NUP_TYPE;
		}
		return ret;
	}

	@Override
	public ePrintTrayType getPrefsPrintTrayType(Context context) {
		return getPrefsPrintTrayType(getPrefsPrintTrayTypePrefsValue(context));
	}
	private ePrintTrayType getPrefsPrintTrayType(String prefsValue){
		ePrintTrayType ret;
		try{
			ret = ePrintTrayType.valueOf(prefsValue);
		}catch(Throwable e){
			ret=DEFAULT_PREFS_TRAY_TYPE;
		}
		return ret;
	}
	public 	String getPrefsPrintTrayTypePrefsValue(Context context) {
		return	PreferenceManager.getDefaultSharedPreferences(context).getString("doc_print_tray_type", DEFAULT_PREFS_TRAY_TYPE_VAL);
	}

	@Override
	public ePrintRangeType getPrefsPrintRangeType(Context context) {
		return	getPrefsPrintRangeType(getPrefsPrintRangeTypePrefsValue(context));
	}
	/**
	 * An unknown name yields DEFAULT_DOC_PRINT_RANGES_TYPE.
	 */
	public ePrintRangeType getPrefsPrintRangeType(String prefsValue){
		ePrintRangeType ret;
		try{
			ret = ePrintRangeType.valueOf(prefsValue);
		}catch(Throwable e){
			ret=DEFAULT_DOC_PRINT_RANGES_TYPE;
		}
		return ret;
	}
	private String getPrefsPrintRangeTypePrefsValue(Context context) {
		return	PreferenceManager.getDefaultSharedPreferences(context).getString("doc_print_range_type", DEFAULT_PREFS_DOC_PRINT_RANGE_TYPE_VAL);
	}

	@Override
	public int getPrefsPrintRangeStart(Context context) {
		// Start and end are parsed separately, and nothing here checks that start is not after
		// end; both default to "1".
		String prefsValue = getPrefsPrintRangeStartPrefsValue(context);
		return Integer.parseInt(prefsValue);
	}
	private String getPrefsPrintRangeStartPrefsValue(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("doc_print_range_start", "1");
	}
	@Override
	public int getPrefsPrintRangeEnd(Context context) {
		String prefsValue = getPrefsPrintRangeEndPrefsValue(context);
		return Integer.parseInt(prefsValue);
	}
	private String getPrefsPrintRangeEndPrefsValue(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("doc_print_range_end", "1");
	}

	@Override
	public boolean getPrefsCollateOnOff(Context context) {
		// Collate is stored as a boolean rather than as an enum name, so it is read with
		// getBoolean, even though getPrefsValues still lists eColate names for this key.
		return	PreferenceManager.getDefaultSharedPreferences(context).getBoolean("doc_print_collate_check", DEFAULT_PREFS_DOC_COLLATE_ONOFF_VAL);
	}


	/**
	 * These arrays are built when the instance is constructed; media and n-up use the
	 * valuesForDash subset, duplex uses valuesForDoc, and the rest use every constant.
	 */
	private final String[] VALUES_DOC_MEDIA_TYPE = enumNameArray(ePrintMediaType.valuesForDash());
	private final String[] VALUES_DOC_COLORSPACE_TYPE = enumNameArray(eColorSpaceType.values());
	private final String[] VALUES_DOC_DUPLEX_SIMPLEX = enumNameArray(eDuplexSimplex.valuesForDoc());
	private final String[] VALUES_DOC_NUP_TYPE = enumNameArray(ePrintNUPType.valuesForDash());
	private final String[] VALUES_DOC_TRAY_TYPE = enumNameArray(ePrintTrayType.values());
	private final String[] VALUES_DOC_PRINT_RANGE_TYPE = enumNameArray(ePrintRangeType.values());
	private final String[] VALUES_DOC_COLLATE_ONOFF = enumNameArray(eColate.values());
	 
	@Override
	protected String[] getPrefsValues(String key) {
		// Any key not listed, such as copies or range start and end, gives null, and a null key
		// throws on key.equals.
		return key.equals("doc_print_range_type") ? VALUES_DOC_PRINT_RANGE_TYPE :
			   key.equals("doc_print_collate_check") ? VALUES_DOC_COLLATE_ONOFF : 
			   key.equals("doc_print_colorspace_type") ? VALUES_DOC_COLORSPACE_TYPE :
			   key.equals("doc_print_duplex_simplex") ? VALUES_DOC_DUPLEX_SIMPLEX :
			   key.equals("doc_print_media_type") ? VALUES_DOC_MEDIA_TYPE :
			   key.equals("doc_print_nup_type") ? VALUES_DOC_NUP_TYPE :
			   key.equals("doc_print_tray_type") ? VALUES_DOC_TRAY_TYPE :
			   null;
	}

	@Override
	public void setupCheckingConsistency(final PreferenceActivity preferenceActivity, final PrintJob job) {
		
		//##### check consistency #####
		//if Media Type:Hagaki is set, Duplex:Simplex/Auto is only valid.
		//if Media Type:Hagaki is set, Tray Type:AutoTray is not valid.
		Preference.OnPreferenceChangeListener onPreferenceChangeListener  = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return isValidMediaTypeAndDuplex(preference, newValue, preferenceActivity) &&
					   isValidMediaTypeAndTray(preference, newValue, preferenceActivity);  
			}
		};
		
		// Only these three keys get the listener, and a key that is missing from the screen is
		// skipped by the null check.
		String[] keys = {"doc_print_media_type", "doc_print_tray_type", "doc_print_duplex_simplex"};

		PreferenceScreen preferenceScreen = preferenceActivity.getPreferenceScreen();
		for (String key: keys){
			Preference pref = preferenceScreen.findPreference(key);
			if (pref != null){
				pref.setOnPreferenceChangeListener(onPreferenceChangeListener);
			}
		}
	}

	private boolean isValidMediaTypeAndDuplex(Preference preference,Object newValue ,Context context){
		// The check starts from the stored values, because the value being changed is not saved
		// yet when onPreferenceChange runs, and then replaces that one value with newValue. For
		// example, with duplex stored as Duplex_LongEdge, choosing media _Hagaki gives _Hagaki
		// with Duplex_LongEdge, and the change is rejected.
		ePrintMediaType 	mediaTypeValue = getPrefsPrintMediaType(context); 
		eDuplexSimplex	   	duplexSimplexValue = getPrefsDuplexSimplex(context);
		final int ID_MEDIA_TYPE=1,  ID_DUPLEX=2;
		int messageID=0;
		// When the tray preference is the one changing, neither branch runs and messageID stays 0,
		// so the check uses only the stored values.
		if (preference.getKey().equals("doc_print_media_type"))
		{	messageID = ID_MEDIA_TYPE;
			// Unlike the getters, this valueOf has no guard, so a newValue that names no constant
			// throws from inside the listener.
			mediaTypeValue = ePrintMediaType.valueOf(newValue.toString());
		}
		else if (preference.getKey().equals("doc_print_duplex_simplex"))
		{	messageID = ID_DUPLEX;
			duplexSimplexValue = eDuplexSimplex.valueOf(newValue.toString());
		}
		// Only the two duplex constants conflict with _Hagaki; any other duplex value passes.
		if ((mediaTypeValue == ePrintMediaType._Hagaki)&&((duplexSimplexValue == eDuplexSimplex.Duplex_LongEdge) || (duplexSimplexValue == eDuplexSimplex.Duplex_ShortEdge)))
		{
			//display error message
			String title="";
			title = context.getString(R.string.err_title);
			
			String main = null;
			String sub=null;
			String format="";
			format = ""; 	//"[Hagaki],Duplex_shortEdge,Duplex_Longedge" can not select. 
			// messageID decides which setting becomes main (the one just changed) and which
			// becomes sub; if messageID is 0, both stay null.
			switch(messageID){
			case ID_MEDIA_TYPE:
				sub = getEntry("doc_print_duplex_simplex", duplexSimplexValue, R.array.list_doc_duplex_simplex, context);
				main = getEntry("doc_print_media_type", mediaTypeValue, R.array.list_doc_media_type, context);
				break;
			case ID_DUPLEX:
				sub = getEntry("doc_print_media_type", mediaTypeValue, R.array.list_doc_media_type, context);
				main = getEntry("doc_print_duplex_simplex", duplexSimplexValue, R.array.list_doc_duplex_simplex, context);
				break;
			}
			String msg = String.format(format, sub, main);
			// The context is the PreferenceActivity, so it can host the dialog; the dialog has
			// only an OK button with no handler, and the rejected value is simply not applied.
			new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
			
			return false;
		}
		return true;
	}

	private boolean isValidMediaTypeAndTray(Preference preference,Object newValue ,Context context){
		// This mirrors the duplex check, applying newValue over the stored media and tray values;
		// a change to the duplex preference leaves messageID at 0.
		ePrintMediaType 	mediaTypeValue = getPrefsPrintMediaType(context); 
		ePrintTrayType		trayTypeValue  = getPrefsPrintTrayType(context);
		final int ID_MEDIA_TYPE=1,  ID_TRAY=2;
		int messageID=0;
		if (preference.getKey().equals("doc_print_media_type"))
		{	messageID = ID_MEDIA_TYPE;
			mediaTypeValue = ePrintMediaType.valueOf(newValue.toString());
		}
		else if (preference.getKey().equals("doc_print_tray_type"))
		{	messageID = ID_TRAY;
			trayTypeValue = ePrintTrayType.valueOf(newValue.toString());
		}
		// Only the Auto tray conflicts with _Hagaki; every other tray passes, as does any media
		// other than _Hagaki.
		if ((mediaTypeValue == ePrintMediaType._Hagaki)&&(trayTypeValue == ePrintTrayType.Auto))
		{
			//display error message
			String title="";
			title = context.getString(R.string.err_title);
						
			String main = null;
			String sub=null;
			String format="";
			format = "";
			// As in the duplex check, the changed setting becomes main and the other becomes sub,
			// with the tray entry wrapped in a "%1$s:%2$s" pattern.
			switch(messageID){
			case ID_MEDIA_TYPE:
				sub = String.format("%1$s:%2$s","",getEntry("doc_print_tray_type", trayTypeValue, R.array.list_tray_type, context));
				main = getEntry("doc_print_media_type", mediaTypeValue, R.array.list_doc_media_type, context);
				break;
			case ID_TRAY:
				sub = getEntry("doc_print_media_type", mediaTypeValue, R.array.list_doc_media_type,context);
				main = String.format("%1$s:%2$s","",getEntry("doc_print_tray_type", trayTypeValue, R.array.list_tray_type, context));
				break;
			}
			String msg = String.format(format, sub, main);
			new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
			
			return false;
		}
		return true;
	}

}

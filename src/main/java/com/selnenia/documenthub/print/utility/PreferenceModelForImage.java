/*
 * Reads the image print settings from the default SharedPreferences, turning each stored string
 * into an enum constant, and guards preference-screen edits against incompatible combinations. For
 * most settings, a PrefsValue method fetches the stored string under a fixed key with a default,
 * and a converter passes it to the enum's valueOf, falling back to a default constant when the
 * string names no constant. getPrefsValues lists the allowed strings per key from arrays built
 * once per instance. setupCheckingConsistency attaches one change listener to five keys. The
 * listener merges the proposed value with the other stored settings, runs three checks, and on
 * failure shows an error dialog and rejects the edit.
 */
package com.selnenia.documenthub.print.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.selnenia.documenthub.R;

/**
 * Holds no mutable state, because every field is a final array, so each getter rereads
 * SharedPreferences and reflects the latest stored value.
 */
public class PreferenceModelForImage extends PreferenceModel {
    private static String TAG = "PrintUtil.MyPreferenceModel";

    /**
     * Allowed stored strings for print_media_type, built from the ePrintMediaType constants when
     * the instance is created; getPrefsValues hands out this same array.
     */
    private final String[] VALUES_MEDIA_TYPE = enumNameArray(ePrintMediaType.values());

    /**
     * Allowed strings for print_colorspace_type, returned by getPrefsValues.
     */
    private final String[] VALUES_COLORSPACE_TYPE = enumNameArray(eColorSpaceType.values());
    
    /**
     * Allowed strings for print_duplex_simplex, returned by getPrefsValues.
     */
    private final String[] VALUES_DUPLEX_SIMPLEX = enumNameArray(eDuplexSimplex.values());

    /**
     * Allowed strings for print_nup_type, returned by getPrefsValues.
     */
    private final String[] VALUES_NUP_TYPE = enumNameArray(ePrintNUPType.values());

    /**
     * Allowed strings for print_tray_type, returned by getPrefsValues.
     */
    private final String[] VALUES_TRAY_TYPE = enumNameArray(ePrintTrayType.values());

    /**
     * Allowed strings for print_paper_type, returned by getPrefsValues.
     */
    private final String[] VALUES_PAPER_TYPE = enumNameArray(ePrintPaperType.values());

    /**
     * Allowed strings for print_size_type, returned by getPrefsValues.
     */
    private final String[] VALUES_SIZE_TYPE = enumNameArray(ePrintSizeType.values());

    /**
     * Allowed strings for print_page_orientation, returned by getPrefsValues.
     */
    private final String[] VALUES_PAGE_ORIENTATION = enumNameArray(ePageOrientation.values());

    @Override
    public int getPrefsPrintPageCopies(Context context) {
        // The copy count is stored as a string; parseInt turns "2" into 2 but throws
        // NumberFormatException for text such as "2x", and nothing here catches it.
        String prefsVal = getPrefsPrintPageCopiesPrefsValue(context);

        return Integer.parseInt(prefsVal);
    }

    public String getPrefsPrintPageCopiesPrefsValue(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "1" when the key has never been stored.
        return sharedPrefs.getString("print_page_copies", "1");
    }

    @Override
    public ePrintMediaType getPrefsPrintMediaType(Context context) {
        // Splitting the read from the conversion lets the checks below convert a proposed value
        // that is not yet saved.
        return getPrefsPrintMediaType(getPrefsPrintMediaTypePrefsValue(context));
    }

    private String getPrefsPrintMediaTypePrefsValue(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("print_media_type", DEFAULT_PREFS_MEDIA_TYPE_VAL);
    }

    private ePrintMediaType getPrefsPrintMediaType(String prefsVal) {
        ePrintMediaType retVal;
        try {
            // valueOf needs an exact, case-sensitive constant name; an unknown name raises
            // IllegalArgumentException and null raises NullPointerException, and both are caught
            // below.
            retVal = ePrintMediaType.valueOf(prefsVal);
        }
        catch (Throwable ex) {
            // Every failure, whatever its kind, yields the default instead of propagating to the
            // caller.
            retVal = DEFAULT_PREFS_MEDIA_TYPE;
        }

        return retVal;
    }

    /**
     * Get the selected preference's colour space type.
     * Note that the stored value must match an
     * eColorSpaceType name.
     * 
     * @param context Caller's context to look up Preferences.
     * 
     * @return the colour space setting as specified by
     * the Preferences settings.  If the stored value does
     * not name an eColorSpaceType, the
     * DEFAULT_COLOR_SPACE_TYPE value will be returned.
     */
    @Override
    public eColorSpaceType getPrefsPrintColorSpaceType(Context context) {
        String prefsVal = getPrefsPrintColorSpaceTypePrefsValue(context);

        eColorSpaceType retVal;

        try {
        	// Same conversion as the other settings: an unmatched or null string falls through to
        	// DEFAULT_COLOR_SPACE_TYPE.
        	retVal = eColorSpaceType.valueOf(prefsVal);
        }
        catch (Throwable ex) {
            retVal = DEFAULT_COLOR_SPACE_TYPE;
        }

        return retVal;
    }

    private String getPrefsPrintColorSpaceTypePrefsValue(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("print_colorspace_type",
                DEFAULT_PREFS_COLOR_SPACE_VAL);
    }

    @Override
    public eDuplexSimplex getPrefsDuplexSimplex(Context context) {
        return getPrefsDuplexSimplex(getPrefsDuplexSimplexPrefsValue(context));
    }

    /**
     * Public, so a value that is not yet saved can be converted, as
     * isValidMediaSizeAndDuplexSimplex does.
     */
    public eDuplexSimplex getPrefsDuplexSimplex(String prefsVal) {
        eDuplexSimplex retVal;
        try {
            // An unknown or null name ends in DEFAULT_DUPLEX_SIMPLEX.
            retVal = eDuplexSimplex.valueOf(prefsVal);
        }
        catch (Throwable ex) {
            retVal = DEFAULT_DUPLEX_SIMPLEX;
        }

        return retVal;
    }

    public String getPrefsDuplexSimplexPrefsValue(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("print_duplex_simplex", DEFAULT_DUPLEX_SIMPLEX_VAL);
    }

    @Override
    public ePrintNUPType getPrefsPrintNUpType(Context context) {
        return getPrefsPrintNUpType(getPrefsPrintNUpTypePrefsValue(context));
    }

    private String getPrefsPrintNUpTypePrefsValue(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("print_nup_type", DEFAULT_PREFS_NUP_TYPE_VAL);
    }

    /**
     * Used both for stored values and for a proposed N-up value during the consistency check.
     */
    private ePrintNUPType getPrefsPrintNUpType(String prefsVal) {
        ePrintNUPType retVal;
        try {
            retVal = ePrintNUPType.valueOf(prefsVal);
        }
        catch (Throwable ex) {
            retVal = DEFAULT_PREFS_NUP_TYPE;
        }

        return retVal;
    }

    @Override
    public ePrintTrayType getPrefsPrintTrayType(Context context) {
        return getPrefsPrintTrayType(getPrefsPrintTrayTypePrefsValue(context));
    }

    /**
     * Used both for stored values and for a proposed tray value during the consistency check.
     */
    private ePrintTrayType getPrefsPrintTrayType(String prefsVal) {
        ePrintTrayType retVal;
        try {
            retVal = ePrintTrayType.valueOf(prefsVal);
        }
        catch (Throwable ex) {
            retVal = DEFAULT_PREFS_TRAY_TYPE;
        }

        return retVal;
    }

    public String getPrefsPrintTrayTypePrefsValue(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("print_tray_type", DEFAULT_PREFS_TRAY_TYPE_VAL);
    }

    @Override
    public ePrintSizeType getPrefsPrintSizeType(Context context) {
        return getPrefsPrintSizeType(getPrefsPrintSizeTypePrefsValue(context));
    }

    private String getPrefsPrintSizeTypePrefsValue(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("print_size_type", DEFAULT_PREFS_SIZE_TYPE_VAL);
    }

    /**
     * Used both for stored values and for a proposed size value during the consistency check.
     */
    private ePrintSizeType getPrefsPrintSizeType(String prefsVal) {
        ePrintSizeType retVal;
        try {
            retVal = ePrintSizeType.valueOf(prefsVal);
        }
        catch (Throwable ex) {
            retVal = DEFAULT_PREFS_SIZE_TYPE;
        }

        return retVal;
    }

    /**
     * Get Print Page Orientation setting.
     * 
     * @param context Caller's context to access Preferences data.
     * @return {@code ePageOrientation} indicating desired page orientation.
     */
    @Override
    public ePageOrientation getPrintPageOrientation(Context context) {
        String prefsVal = getPrintPageOrientationPrefsValue(context);

        ePageOrientation retVal;

        try {
            // An unknown or null name ends in DEFAULT_PAGE_ORIENTATION.
            retVal = ePageOrientation.valueOf(prefsVal);
        }
        catch (Throwable ex) {
            retVal = DEFAULT_PAGE_ORIENTATION;
        }

        return retVal;
    }

    public String getPrintPageOrientationPrefsValue(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("print_page_orientation",
                DEFAULT_PAGE_ORIENTATION_VAL);
    }

    @Override
    public ePrintPaperType getPrefsPrintPaperType(Context context) {
        String prefsVal = getPrefsPrintPaperTypePrefsValue(context);

        ePrintPaperType retVal;

        try {
            // An unknown or null name ends in DEFAULT_PREFS_PAPER_TYPE.
            retVal = ePrintPaperType.valueOf(prefsVal);
        }
        catch (Throwable ex) {
            retVal = DEFAULT_PREFS_PAPER_TYPE;
        }

        return retVal;
    }

    private String getPrefsPrintPaperTypePrefsValue(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("print_paper_type", DEFAULT_PREFS_PAPER_TYPE_VAL);
    }

    @Override
    public boolean getPrefsCollateOnOff(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefsVal =
                sharedPrefs.getString("print_collate_onoff",
                        DEFAULT_PREFS_COLLATE_ONOFF_VAL);

        // True only when the stored string equals the text of eColate.On; any other text counts as
        // off.
        return prefsVal.equals(eColate.On.toString());
    }

    @Override
    protected String[] getPrefsValues(final String prefKey) {
        final String[] retVal;

        // Keys are matched as exact strings; print_page_copies and print_collate_onoff have no
        // list here, so they fall through to null.
        if (prefKey.equals("print_media_type")) {
            retVal = VALUES_MEDIA_TYPE;
        }
        else if (prefKey.equals("print_size_type")) {
            retVal = VALUES_SIZE_TYPE;
        }
        else if (prefKey.equals("print_page_orientation")) {
            retVal = VALUES_PAGE_ORIENTATION;
        }
        else if (prefKey.equals("print_colorspace_type")) {
            retVal = VALUES_COLORSPACE_TYPE;
        }
        else if (prefKey.equals("print_duplex_simplex")) {
            retVal = VALUES_DUPLEX_SIMPLEX;
        }
        else if (prefKey.equals("print_nup_type")) {
            retVal = VALUES_NUP_TYPE;
        }
        else if (prefKey.equals("print_tray_type")) {
            retVal = VALUES_TRAY_TYPE;
        }
        else if (prefKey.equals("print_paper_type")) {
            retVal = VALUES_PAPER_TYPE;
        }
        else {
            // Unknown key.
            retVal = null;
        }

        // Returns the field itself, so a caller that writes into the array changes the list for
        // later calls.
        return retVal;
    }

	/**
	 * Installs a listener that rejects preference changes leading to incompatible settings.
	 */
	@Override
	public void setupCheckingConsistency(final PreferenceActivity preferenceActivity, final PrintJob job) {
		// The listener receives the proposed value before Android stores it, and returning false
		// discards the change.
		Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// && stops at the first failing check, so at most one error dialog appears per
				// edit; each check returns true for keys it does not concern.
				return isValidMediaSizePrintSizeAndNUp(preference, newValue, preferenceActivity, job) && 
						isValidMediaSizeAndTray(preference, newValue, preferenceActivity) &&
						isValidMediaSizeAndDuplexSimplex(preference, newValue, preferenceActivity);				
			}

		};
		// Orientation, paper and colour space are not in this list, so their edits get no listener
		// from this method.
		final String[] prefKeys  = { 
				"print_media_type", 
				"print_size_type",
				"print_nup_type",
				"print_tray_type",
				"print_duplex_simplex"			
				};
		PreferenceScreen prefScreen = preferenceActivity.getPreferenceScreen();
		for (String prefKey : prefKeys) {
			Preference pref = prefScreen.findPreference(prefKey);
			// Keys that are absent from the current screen are skipped instead of failing.
			if (pref != null) {
				pref.setOnPreferenceChangeListener(listener);
			}
		}
	}
	private boolean isValidMediaSizePrintSizeAndNUp(Preference preference, Object newValue, Context context, PrintJob job) {
		boolean ret = false;
		// Jobs laid out by WebPageLayout skip this check entirely.
		if (job.getPageLayout() instanceof WebPageLayout) {
			ret = true;
		} else {
			// The stored values still hold the old settings; the branch below replaces only the
			// one being edited with newValue.
			ePrintMediaType mediaType = getPrefsPrintMediaType(context);
			ePrintSizeType printSizeType = getPrefsPrintSizeType(context);
			ePrintNUPType nupType = getPrefsPrintNUpType(context);
			final int COMBINE_MSG_MEDIA_TYPE_CHANGED = 1;
			final int COMBINE_MSG_MEDIA_SIZE_CHANGED = 2;
			final int COMBINE_MSG_NUP_CHANGED = 3;
			int messageID;
			if (preference.getKey().equals("print_media_type")) {
				mediaType = getPrefsPrintMediaType(newValue.toString());
				messageID = COMBINE_MSG_MEDIA_TYPE_CHANGED;
			} else if (preference.getKey().equals("print_size_type")) {
				printSizeType = getPrefsPrintSizeType(newValue.toString());
				messageID = COMBINE_MSG_MEDIA_SIZE_CHANGED;
			} else if (preference.getKey().equals("print_nup_type")) {
				nupType = getPrefsPrintNUpType(newValue.toString());
				messageID = COMBINE_MSG_NUP_CHANGED;
			} else {
				// Tray and duplex edits are not this check's concern.
				return true;
			}
			// The merged media, size and N-up triple is judged by PrintJob; only a failing
			// combination reaches the dialog code.
			if (!PrintJob.isValidWithMediaType(mediaType, printSizeType, nupType)) {
				String title = context.getString(R.string.err_title);				
				String changedType = null;
				String keptType1 = null;
				String keptType2 = null;
				// Display labels come from getEntry with each key's string-array resource, not
				// from the enum names.
				String mediaTypeString = getEntry("print_media_type",
						mediaType, R.array.list_media_type, context);
				String printSizeTypeString = getEntry("print_size_type",
						printSizeType, R.array.list_size_type, context);
				String nupTypeString = getEntry("print_nup_type",
						nupType, R.array.list_nup_type, context);
				// The edited item becomes changedType and the other two are kept; e.g. for an N-up
				// edit the N-up label is unprefixed and both kept items get ':', while a media
				// edit keeps the N-up label unprefixed as keptType1.
				switch (messageID) {
				case COMBINE_MSG_MEDIA_TYPE_CHANGED:
					changedType = ":" + mediaTypeString;
					keptType1 = nupTypeString;
					keptType2 = ":" + printSizeTypeString;
					break;
				case COMBINE_MSG_MEDIA_SIZE_CHANGED:
					changedType = ":" + printSizeTypeString;
					keptType1 = ":" + mediaTypeString;
					keptType2 = nupTypeString;
					break;
				case COMBINE_MSG_NUP_CHANGED:
					changedType = nupTypeString;
					keptType1 = ":" + mediaTypeString;
					keptType2 = ":" + printSizeTypeString;
					break;
				default:
					break;
				}
				String fromat;
				fromat = "";
				String message = String.format(fromat, keptType1, keptType2, changedType);				
				
		        // The dialog only informs the user; the edit is rejected through the false return,
		        // so no stored value changes.
		        new AlertDialog.Builder(context)
				   .setTitle(title)
		           .setMessage(message)
		           .setPositiveButton(android.R.string.ok, null)
		           .show();
			} else {
				ret = true;
			}
		}
		return ret;
	}
	private boolean isValidMediaSizeAndTray(Preference preference, Object newValue, Context context) {
		boolean ret = false;
		final int COMBINE_MSG_MEDIA_TYPE_CHANGED = 1;
		final int COMBINE_MSG_TRAY_CHANGED = 2;
		int messageID;
		// Starts from the stored media and tray, then swaps in the proposed value for whichever of
		// the two keys is being edited.
		ePrintMediaType mediaType = getPrefsPrintMediaType(context);
		ePrintTrayType trayType = getPrefsPrintTrayType(context);
		if (preference.getKey().equals("print_media_type")) {
			mediaType = getPrefsPrintMediaType(newValue.toString());
			messageID = COMBINE_MSG_MEDIA_TYPE_CHANGED;			
		} else if (preference.getKey().equals("print_tray_type")) {
			trayType = getPrefsPrintTrayType(newValue.toString());
			messageID = COMBINE_MSG_TRAY_CHANGED;
		} else {
			// Other keys, including size and N-up, always pass this check.
			return true;
		}
		// Auto Tray doesn't support selected media types
		if (trayType == ePrintTrayType.Auto && (mediaType == ePrintMediaType._4_6inch
				|| mediaType == ePrintMediaType._2L || mediaType == ePrintMediaType._Hagaki)) {
			
			// Rejected only when the Auto tray meets one of the three listed media; e.g. choosing
			// _2L while the stored tray is Auto fails, but _2L with any other tray passes.
			String title = context.getString(R.string.err_title);				
			String changedType = null;
			String keptType = null;
			String mediaTypeString = getEntry("print_media_type",
					mediaType, R.array.list_media_type, context);
			String trayTypeString = getEntry("print_tray_type", 
					trayType, R.array.list_tray_type, context);
			switch (messageID) {
				case COMBINE_MSG_MEDIA_TYPE_CHANGED:
					changedType = ":" + mediaTypeString;
					String autoTrayString = getEntry("print_tray_type", 
							ePrintTrayType.Auto, R.array.list_tray_type, context);
					// Formatting "" and the Auto label with "%1$s:%2$s" yields ':' followed by the
					// label, the same shape as the other kept strings.
					keptType = String.format("%1$s:%2$s", "", autoTrayString);
					break;
				case COMBINE_MSG_TRAY_CHANGED:
					changedType = ":" + trayTypeString;
					keptType = ":" + mediaTypeString;
					break;
			}
			String fromat;
			fromat = "";
			String message = String.format(fromat, keptType, changedType);		
			
	        // The dialog's OK button has no handler; it only closes the dialog.
	        new AlertDialog.Builder(context)
			   .setTitle(title)
	           .setMessage(message)
	           .setPositiveButton(android.R.string.ok, null)
	           .show();			
		} else {
			ret = true; 
		}
		return ret;
	}
	
	private boolean isValidMediaSizeAndDuplexSimplex(Preference preference, Object newValue, Context context) {
		boolean ret = false;
		final int COMBINE_MSG_MEDIA_TYPE_CHANGED = 1;
		// In this method COMBINE_MSG_TRAY_CHANGED marks an edit of print_duplex_simplex.
		final int COMBINE_MSG_TRAY_CHANGED = 2;
		int messageID;
		// Same merge as the tray check, with the duplex setting in place of the tray.
		ePrintMediaType mediaType = getPrefsPrintMediaType(context);
		eDuplexSimplex duplexSimplex = getPrefsDuplexSimplex(context);
		if (preference.getKey().equals("print_media_type")) {
			mediaType = getPrefsPrintMediaType(newValue.toString());
			messageID = COMBINE_MSG_MEDIA_TYPE_CHANGED;			
		} else if (preference.getKey().equals("print_duplex_simplex")) {
			duplexSimplex = getPrefsDuplexSimplex(newValue.toString());
			messageID = COMBINE_MSG_TRAY_CHANGED;
		} else {
			return true;
		}
		// Duplex with any of the same three media is rejected; Simplex, or any other media type,
		// passes.
		if (duplexSimplex == eDuplexSimplex.Duplex && (mediaType == ePrintMediaType._4_6inch
				|| mediaType == ePrintMediaType._2L || mediaType == ePrintMediaType._Hagaki)) {
			
			String title = context.getString(R.string.err_title);				
			String changedType = null;
			String keptType = null;
			String mediaTypeString = getEntry("print_media_type",
					mediaType, R.array.list_media_type, context);
			String duplexSimplexString = getEntry("print_duplex_simplex", 
					duplexSimplex, R.array.list_duplex_simplex, context);
			// Whichever key was edited supplies changedType, and the other key's label becomes
			// keptType, both prefixed with ':'.
			switch (messageID) {
				case COMBINE_MSG_MEDIA_TYPE_CHANGED:
					changedType = ":" + mediaTypeString;
					keptType = ":" + duplexSimplexString; 
					break;
				case COMBINE_MSG_TRAY_CHANGED:
					changedType = ":" + duplexSimplexString;
					keptType = ":" + mediaTypeString;
					break;
			}
			String fromat;
			fromat = "";
			String message = String.format(fromat, keptType, changedType);		
			
	        new AlertDialog.Builder(context)
			   .setTitle(title)
	           .setMessage(message)
	           .setPositiveButton(android.R.string.ok, null)
	           .show();			
		} else {
			ret = true; 
		}
		// False only after the dialog is shown; true lets Android store newValue, provided the
		// earlier checks in the listener also passed.
		return ret;
	}

}

/*
 * Refreshes preference summaries and values on Android preference screens. updateSummary walks a
 * PreferenceGroup depth-first and calls setSummary on each child, nested groups included, so every
 * level of a screen shows its current value. updateAll copies stored strings from the default
 * SharedPreferences into the direct children that are list or text preferences.
 */
package com.selnenia.documenthub.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.selnenia.documenthub.R;

import java.util.Set;

public class MyPreferencesManager
{
	/**
	 * findPreference may return null; setSummary then does nothing, since each branch needs a
	 * non-null preference.
	 */
	public static void updateSummary( PreferenceScreen ps, String key, Context context ) {
        Preference pref = ps.findPreference(key);
        setSummary( pref, context );
    }

	/**
	 * Each group gets setSummary before its own children are visited.
	 */
	public static void updateSummary( PreferenceGroup pg, Context context )
    {
        for( int i=0;i<pg.getPreferenceCount();++i ) {
            Preference pref = pg.getPreference(i);
            setSummary( pref, context );
            if( pref instanceof PreferenceGroup ) {
                updateSummary( (PreferenceGroup)pref, context );
            }
        }
    }

    /**
     * Lists show the selected entry's label and text fields show their text; other types keep
     * their summary except for one key.
     */
    static private void setSummary( Preference pref, Context con )
    {
        if( pref instanceof ListPreference ) {
            pref.setSummary( ((ListPreference)pref).getEntry() );
        }
        else if( pref instanceof EditTextPreference ) {
            pref.setSummary( ((EditTextPreference)pref).getText() );
        }
        else if( pref instanceof MultiSelectListPreference ){
            CharSequence[] entries = ((MultiSelectListPreference) pref).getEntries();
            CharSequence[] entryValues = ((MultiSelectListPreference) pref).getEntryValues();
            Set<String> values = ((MultiSelectListPreference) pref).getValues();
            // Builds the local-path label followed by the selected entries in entryValues order,
            // not selection order: values {c,a} over entryValues {a,b,c} and entries {A,B,C} gives
            // label; A; C.
            StringBuffer sb = new StringBuffer();
            String delimeter = "; ";
            sb.append(con.getString(R.string.act_scan_msg_localPath));
            // without entries or values the initial summary is kept
            if(entries != null && entryValues != null && values != null){
                if (!values.isEmpty() && values.size() != 0) // some values selected
                {
                  for (CharSequence value : entryValues) {
                      if (values.contains(value)) {
                          // Values that findIndexOfValue can't place are skipped, so they never
                          // show in the summary.
                          int idx = ((MultiSelectListPreference) pref).findIndexOfValue(value.toString());
                          if (idx >= 0) {
                              sb.append(delimeter);
                              sb.append(entries[idx]);
                          }

                      }
                  }
                }
                // Reached only when entries, entryValues and values are all non-null; with nothing
                // selected the summary is the label alone.
                pref.setSummary(sb.toString());
            }
        }
        else if(pref != null){
            // For any other preference type, only this key gets a summary, read from a companion
            // stored string with a fixed default path.
            if("ScanSaveCSBCloud_Single".equals(pref.getKey())) {
                pref.setSummary(PreferenceManager.getDefaultSharedPreferences(con).getString("ScanSaveCSBCloud_Single_Summary", "/DellScans"));
            }
        }


    }


    /**
     * Not recursive: only direct children of pg are updated, and summaries are left untouched.
     */
    public static void updateAll( PreferenceGroup pg, Context con )
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);

        for( int i=0;i<pg.getPreferenceCount();++i )
        {
            Preference pref = pg.getPreference(i);

            // A null result means nothing is stored under that key, and the preference is left as
            // it is.
            String value = sp.getString( pref.getKey(), null );
            if( value != null )
            {
                if( pref instanceof ListPreference ) {
                    ((ListPreference)pref).setValue(value);
                }
                else if( pref instanceof EditTextPreference )
                    ((EditTextPreference)pref).setText(value);
            }
        }
    }
}

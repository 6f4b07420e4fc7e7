/*
 * Shows the print settings as a preference screen that is reloaded from XML on every resume, with
 * its values and consistency rules set by the document PreferenceModel. A shared-preference
 * listener, registered in onCreate and removed in onDestroy, normalises numeric text entries and
 * refreshes their summaries. Clicking the copies field places the cursor at the end of its text.
 */
package com.selnenia.documenthub.print;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.utility.PreferenceModel;
import com.selnenia.documenthub.print.utility.Util;

public class PrintSettingsActivity extends PreferenceActivity  {
	private static String TAG = "PrintSettingsActivity";
	
	public static String COPIES_PREFERENCE_KEY = "doc_print_page_copies";
	private PreferenceModel prefModel;
	private int MAX_COPIES_LENGTH = 2;

	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_print_settings);
	
        getActionBar().setIcon(R.drawable.ic_action);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The model is fetched once per activity instance and reused on every resume.
		if (prefModel==null){
			prefModel=PreferenceModel.getPreferenceModelInstanceForDoc();
		}
		
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(_onSharedPreferenceChangeListener);
        
	}
	@SuppressWarnings("deprecation")
    @Override
	protected void onResume(){
		super.onResume();
		// addPreferencesFromResource adds to the current screen, so clearing it first keeps each
		// resume from duplicating every item.
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.print_settings_activity);
		
		prefModel.setupPrefsValues(getPreferenceScreen());
		prefModel.setupCheckingConsistency(this,null);

		Util.syncronizeSummayWithValue(getPreferenceScreen());
		// The cast relies on the copies key being an EditTextPreference in the XML.
		EditTextPreference copiesPreference= (EditTextPreference)findPreference(COPIES_PREFERENCE_KEY);
		copiesPreference.setOnPreferenceClickListener(clicklistener);
		
		
	}


    private  Preference.OnPreferenceClickListener clicklistener  = new Preference.OnPreferenceClickListener(){

        @Override
        public boolean onPreferenceClick(Preference preference) {
            moveCursor((EditTextPreference)preference);
            return true;
        }
	};

	/**
	 * Placing the selection at the text length puts the cursor after the last character; for "12"
	 * the position is 2.
	 */
	private void moveCursor(EditTextPreference copiesPreference){
	    EditText et = copiesPreference.getEditText();
	    
	    //move cursor to end
	    et.setSelection(et.getText().toString().length());
	    
	}
	
	@SuppressWarnings("deprecation")
    @Override
	protected void onDestroy(){
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(_onSharedPreferenceChangeListener);
		super.onDestroy();
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		
		// Home finishes the activity and still returns false.
		if (android.R.id.home==item.getItemId()){
			finish();
			result=false;
		}else{
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}
	
	// Normalizes copies values: all zeros become "1", leading zeros are stripped
	private SharedPreferences.OnSharedPreferenceChangeListener _onSharedPreferenceChangeListener=new SharedPreferences.OnSharedPreferenceChangeListener(){
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference can return null for a key that is not on the screen, and the
            // instanceof test is then false.
            Preference preference = findPreference(key);
            if(preference instanceof EditTextPreference){
                // An empty or all-zero value becomes "1"; for example, "" or "000" gives "1".
                // setText saves the value and fires this listener again, but "1" matches neither
                // pattern, so the loop stops.
                if (((EditTextPreference) preference).getText().matches("^0*$") ){
                    ((EditTextPreference) preference).setText("1");   
                } else if (((EditTextPreference) preference).getText().matches("^0+[0-9]+")){
                    StringBuffer sb = new StringBuffer(((EditTextPreference) preference).getText());
                    while(sb.charAt(0) == '0'){
                        sb.deleteCharAt(0);
                    }
                    ((EditTextPreference) preference).setText(sb.toString());
                }
            }
            // The summary is refreshed after any normalisation, so it shows the final value.
            Util.syncronizeSummayWithValue(preference);
        }

	};
}

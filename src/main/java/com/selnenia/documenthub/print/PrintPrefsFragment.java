/*
 * Shows the document print settings screen and keeps its numeric text entries valid. The screen is
 * rebuilt from XML on each resume, filled from the document PreferenceModel and given summaries by
 * Util. A shared preference listener, registered in onCreate and removed in onDestroy, rewrites
 * empty or zero-padded numbers as they are saved.
 */
package com.selnenia.documenthub.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.utility.PreferenceModel;
import com.selnenia.documenthub.print.utility.Util;

public class PrintPrefsFragment extends PreferenceFragment {

	private Context context;
	private PreferenceModel prefModel;

	private final Preference.OnPreferenceClickListener clicklistener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			moveCursor((EditTextPreference) preference);
			return true;
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getActivity();
		// The theme is applied to the activity before super.onCreate.
		context.setTheme(android.R.style.Theme_Holo);
		super.onCreate(savedInstanceState);

		if (prefModel == null)
			prefModel = PreferenceModel.getPreferenceModelInstanceForDoc();
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(_onSharedPreferenceChangeListener);
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		// Clearing the screen first stops each resume from adding the resource's preferences a
		// second time.
		setPreferenceScreen(null);
		super.addPreferencesFromResource(R.xml.print_settings_activity);

		prefModel.setupPrefsValues(getPreferenceScreen());
		Util.syncronizeSummayWithValue(getPreferenceScreen());
		EditTextPreference copiesPreference = (EditTextPreference) findPreference(PrintSettingsActivity.COPIES_PREFERENCE_KEY);
		// Opening the copies editor puts the cursor after the existing text.
		copiesPreference.setOnPreferenceClickListener(clicklistener);

	}


	private void moveCursor(EditTextPreference copiesPreference) {
		final EditText et = copiesPreference.getEditText();
		et.setSelection(et.getText().toString().length());
	}


	private SharedPreferences.OnSharedPreferenceChangeListener _onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			Preference preference = PrintPrefsFragment.this.findPreference(key);
			if (preference instanceof EditTextPreference) {
				// Empty or all-zero text becomes "1", and leading zeros are stripped, so "007"
				// becomes "7". setText saves the new value, which fires this listener again, and
				// that second pass changes nothing.
				if (((EditTextPreference) preference).getText().matches("^0*$"))
					((EditTextPreference) preference).setText("1");
				else if (((EditTextPreference) preference).getText().matches("^0+[0-9]+")) {
					StringBuffer sb = new StringBuffer(((EditTextPreference) preference).getText());
					while (sb.charAt(0) == '0') {
						sb.deleteCharAt(0);
					}
					((EditTextPreference) preference).setText(sb.toString());
				}
			}
			// The summary is refreshed for every changed key, including those that are not text
			// fields.
			Util.syncronizeSummayWithValue(preference);
		}
	};


	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(_onSharedPreferenceChangeListener);
		super.onDestroy();
	}

}

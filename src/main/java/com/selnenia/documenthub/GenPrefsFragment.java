/*
 * Shows the general settings screen and watches its shared preferences, so that turning off the
 * remember-login option clears stored credentials unless the user is currently logged in.
 */
package com.selnenia.documenthub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.selnenia.documenthub.csb.CSBAccess;

public class GenPrefsFragment extends PreferenceFragment {
	private SharedPreferences sharedPrefs;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.general_setting_preference);
		sharedPrefs = getPreferenceScreen().getSharedPreferences();
		sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
		context = getActivity();
	}

	/**
	 * Kept in a field because shared preferences hold listeners only weakly; a listener held only
	 * in a local variable could be garbage collected and stop receiving changes.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			// Every preference change arrives here, so all keys other than remember-login are
			// ignored.
			if (key.equals(SettingActivity.PREF_SETTING_REMEMBER_LOGIN)) {
				CheckBoxPreference remCredPreference = (CheckBoxPreference) findPreference(SettingActivity.PREF_SETTING_REMEMBER_LOGIN);
				if (remCredPreference.isChecked()) {
					// Nothing to do here
				} else {
					// If user unchecks Remember User ID & Password,
					// Both User ID & Password are removed, if
					// they are not logged in
					if (!CSBAccess.checkCSBLogin(context)) {
						CSBAccess.clearAuthDatas(context);
					}
				}
			}
		}
	};
}

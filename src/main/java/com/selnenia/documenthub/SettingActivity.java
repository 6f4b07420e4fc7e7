package com.selnenia.documenthub;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's settings screen: hosts GenPrefsFragment (xml/general_setting_preference).
 */
public class SettingActivity extends Activity {
	/** Stored preference key of "remember user ID and password" (default true). */
	public static final String PREF_SETTING_REMEMBER_LOGIN = "SettingRememberLogin";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new GenPrefsFragment()).commit();
	}
}

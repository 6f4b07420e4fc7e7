package com.selnenia.documenthub.csb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CSBLoginActivityTest extends CloudTest {

	private CSBLoginActivity signIn(String id, String password) {
		// MainActivity starts it for a result, with no extras, after the licence is agreed.
		CSBLoginActivity login = Robolectric.buildActivity(CSBLoginActivity.class,
				new Intent(context, CSBLoginActivity.class)).setup().get();
		((EditText) login.findViewById(R.id.act_login_edt_email)).setText(id);
		((EditText) login.findViewById(R.id.act_login_edt_password)).setText(password);
		login.findViewById(R.id.act_login_btn_signin).performClick();
		return login;
	}

	@Test
	public void wrongPasswordShowsServerMessageRightOneLogsInLogoutLogsOut() throws Exception {
		final CSBLoginActivity wrong = signIn(USER, "guess");
		final TextView message = (TextView) wrong.findViewById(R.id.act_login_txt_massage);
		waitFor(() -> message.getText().length() > 0);
		assertEquals("The user ID or password is not valid.", message.getText().toString());
		assertFalse(wrong.isFinishing());
		assertFalse(CSBAccess.checkCSBLogin(context));

		final CSBLoginActivity right = signIn(USER, PASSWORD);
		waitFor(right::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
		assertTrue(CSBAccess.checkCSBLogin(context));
		assertEquals(USER, CSBAccess.getUserName(context));

		// Prefilled from the stored credentials next time.
		CSBLoginActivity again = Robolectric.buildActivity(CSBLoginActivity.class).setup().get();
		assertEquals(USER, ((EditText) again.findViewById(R.id.act_login_edt_email)).getText().toString());

		// MainActivity's Logout item.
		CSBAccess.logoutCSBwithPWClear(context);
		assertFalse(CSBAccess.checkCSBLogin(context));
		assertEquals("", CSBAccess.getUserPassword(context));
	}

	@Test
	public void untickingRememberWhileLoggedOutClearsStoredCredentials() throws Throwable {
		loggedIn();
		CSBAccess.logoutCSB(context);
		assertEquals(USER, CSBAccess.getUserName(context));

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
				.findFragmentById(android.R.id.content);
		CheckBoxPreference remember = (CheckBoxPreference) fragment
				.findPreference(SettingActivity.PREF_SETTING_REMEMBER_LOGIN);
		assertTrue(remember.isChecked());
		remember.setChecked(false);

		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString(CSBAccess.PREF_CSBID, null));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString(CSBAccess.PREF_CSBPW, null));
	}
}

/*
 * Drives the login flow through the real screens. Once the licence is recorded as agreed,
 * MainActivity starts the login screen for a result. A wrong password leaves that screen open with
 * an error, the right one finishes it, and the returned result switches MainActivity's menu
 * between login and logout. A second test checks that turning off the remember-login setting while
 * logged out wipes the stored user ID and password.
 */
package com.selnenia.documenthub.csb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.documenthub.LicenseActivity;
import com.selnenia.documenthub.MainActivity;
import com.selnenia.documenthub.R;
import com.selnenia.documenthub.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CSBLoginActivityTest extends CloudTest {

	/**
	 * Builds a fresh login screen from the given intent, fills in both fields and taps sign-in;
	 * callers wait with waitFor for the outcome, since the result is not immediate.
	 */
	private static CSBLoginActivity signIn(Intent intent, String id, String password) {
		CSBLoginActivity login = Robolectric.buildActivity(CSBLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.act_login_edt_email)).setText(id);
		((EditText) login.findViewById(R.id.act_login_edt_password)).setText(password);
		login.findViewById(R.id.act_login_btn_signin).performClick();
		return login;
	}

	@Test
	public void firstStartLogsInWithTheRightPasswordOnlyAndLogoutLogsOut() throws Exception {
		// The licence was agreed on an earlier start (stored as the licence screen stores it).
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LicenseActivity.LICENSE_VERSION, "1.0.0").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Kept so the login result can be delivered back to MainActivity later under the same
		// intent.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CSBLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(CSBLoginActivity.REQUEST_CODE, started.requestCode);

		final CSBLoginActivity wrong = signIn(started.intent, USER, "guess");
		final TextView message = (TextView) wrong.findViewById(R.id.act_login_txt_massage);
		waitFor(() -> message.getText().length() > 0);
		assertEquals("The user ID or password is not valid.", message.getText().toString());
		assertFalse(wrong.isFinishing());
		// A failed attempt must leave no login stored.
		assertFalse(CSBAccess.checkCSBLogin(context));

		final CSBLoginActivity right = signIn(started.intent, USER, PASSWORD);
		waitFor(right::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
		// Robolectric does not route the login screen's result back on its own, so it is delivered
		// to MainActivity here; the menu checks below depend on this.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		// menu rebuilds the options menu on each call, so it reflects the state after the result
		// arrived.
		assertTrue(menu(main).findItem(R.id.act_main_menu_logout).isVisible());
		assertFalse(menu(main).findItem(R.id.act_main_menu_login).isVisible());

		// Prefilled from the stored credentials next time.
		CSBLoginActivity again = Robolectric.buildActivity(CSBLoginActivity.class, started.intent).setup().get();
		assertEquals(USER, ((EditText) again.findViewById(R.id.act_login_edt_email)).getText().toString());

		shadowOf(main).clickMenuItem(R.id.act_main_menu_logout);
		assertFalse(CSBAccess.checkCSBLogin(context));
		// After logout the password is stored as an empty string.
		assertEquals("", CSBAccess.getUserPassword(context));
		assertTrue(menu(main).findItem(R.id.act_main_menu_login).isVisible());
	}

	@Test
	public void untickingRememberWhileLoggedOutClearsStoredCredentials() throws Throwable {
		loggedIn();
		CSBAccess.logoutCSB(context);
		// Logging out keeps the remembered user name, which the setting below is expected to
		// clear.
		assertEquals(USER, CSBAccess.getUserName(context));

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
				.findFragmentById(android.R.id.content);
		CheckBoxPreference remember = (CheckBoxPreference) fragment
				.findPreference(SettingActivity.PREF_SETTING_REMEMBER_LOGIN);
		assertTrue(remember.isChecked());
		remember.setChecked(false);

		// Both credentials end up stored as empty strings; a removed key would return the null
		// default instead.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString(CSBAccess.PREF_CSBID, null));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString(CSBAccess.PREF_CSBPW, null));
	}
}

/*
 * Shows the bundled license text and records which app version the user agreed to. isNewVersion
 * returns true when that stored version differs from the running version name. The agree and
 * disagree buttons report RESULT_OK or RESULT_CANCELED to the caller, and the Back key cannot
 * close the screen.
 */
package com.selnenia.documenthub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseActivity extends Activity {

	public static final String LICENSE_VERSION = "LicenseVersion";
	private static final String TAG = "PrintUtil.LicenseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ic_action);
		setContentView(R.layout.license_activity);

		setLicenseText();
	}

	private void setLicenseText() {
		Resources res = this.getResources();
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String str;
		try {
			InputStream is = res.openRawResource(R.raw.license);
			br = new BufferedReader(new InputStreamReader(is));
			// Each line is joined back with a newline; if reading fails partway, the text read so
			// far is still shown.
			while ((str = br.readLine()) != null) {
				sb.append(str + "\n");
			}
		} catch(IOException e) {
			Log.e(TAG, "getLicenseMessage failed. " + e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "getLicenseMessage failed. " + e);
			}
		}
		
		TextView textView = (TextView)findViewById(R.id.license_text);
		textView.setText(sb.toString());
	}

	static String getVersionName(Context con) {
		String nowVersion = "";

		PackageInfo packageInfo = null;
		try {
			packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
			if (packageInfo != null) {
				nowVersion = packageInfo.versionName;
			}
		} catch (Throwable e) {
			// Any failure, including a missing package, is logged and leaves the version name
			// empty.
			Log.e(TAG, "getPackageInfo failed. " + e);
		}

		return nowVersion;
	}

	public static Boolean isNewVersion(Context con) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(con);
		String agreedVerText =sharedPrefs.getString(LICENSE_VERSION, "");
		String nowVer = getVersionName(con);

		// True whenever the agreed version differs from the running one, for example after an
		// update changes the version name.
		if (agreedVerText.equals(nowVer)) {
			return false;

		} else {
			return true;
		}
	}

	public void onClickAgreeButton(View v) {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = sharedPrefs.edit();

		// Stores the running version name, so isNewVersion returns false until that name changes.
		prefEditor.putString(LICENSE_VERSION, getVersionName(this));
		prefEditor.commit();

		Intent i = new Intent();
		this.setResult(RESULT_OK, i);
		finish();
	}

	public void onClickDisagreeButton(View v) {

		Intent i = new Intent();
		this.setResult(RESULT_CANCELED, i);
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning without calling the base class skips its Back handling, so the screen can
			// be left only through the agree or disagree button.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}

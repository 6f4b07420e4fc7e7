/*
 * Fills the about screen's three text views once, in onCreate. They are the version line built
 * from the manifest's version name, the fixed rights text, and the license text read from a raw
 * resource through FAQActivity.readRaw.
 */
package com.selnenia.documenthub;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the version the manifest gives, the rights text and the license.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ic_action);
		getActionBar().setTitle(R.string.act_about_title_about);
		setContentView(R.layout.activity_about);

		((TextView) findViewById(R.id.act_about_msg_version)).setText(getString(R.string.act_about_msg_version,
				LicenseActivity.getVersionName(this)));
		((TextView) findViewById(R.id.act_about_msg_right)).setText(R.string.act_about_msg_rightInfo);
		((TextView) findViewById(R.id.act_about_msg_license)).setText(FAQActivity.readRaw(getResources(), R.raw.license));
	}
}

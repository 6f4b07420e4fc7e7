/*
 * Lets the user name a favorite and save it. On first creation both preference fragments are added
 * in one transaction. The save button runs CSBProfile.registFavorite on a worker thread behind a
 * spinner that cannot be cancelled. A main-thread Handler receives the result and closes the
 * screen on success. Otherwise it shows an error dialog for the limit or for a failure.
 */
package com.selnenia.documenthub.scan.favorite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBProfile;
import com.selnenia.documenthub.scan.ScanPrefsFragment;
import com.selnenia.documenthub.scan.StorePrefsFragment;

/**
 * Adds a favorite, or edits the one named by "Extra_Favorite_Title", from the current scan and
 * store settings (both preference fragments, without the file name) and registers it on the CSB
 * profile.
 */
public class EditFavoriteActivity extends Activity {
	private static final String EXTRA_FAVORITE_TITLE = "Extra_Favorite_Title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_favorite);
		getActionBar().setIcon(R.drawable.ic_action);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// When editing, the favorite's settings are already the current ones (setCurrentSetting).
		String name = getIntent().getStringExtra(EXTRA_FAVORITE_TITLE);
		// The presence of the name extra alone decides between add mode and edit mode.
		setTitle(name == null ? R.string.act_favorite_title_add : R.string.act_favorite_title_edit);
		((EditText) findViewById(R.id.EditTextTitle)).setText(name == null ? getString(R.string.act_editfavorite_name_default) : name);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.fragment, new ScanPrefsFragment())
					.replace(R.id.container, new StorePrefsFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClickSaveButton(View v) {
		final String name = ((EditText) findViewById(R.id.EditTextTitle)).getText().toString().trim();
		// A blank or whitespace-only name silently does nothing.
		if (name.length() == 0) {
			return;
		}
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.act_imageeffects_msg_savingdlg));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Without cancelling, the dialog stays up until the handler dismisses it.
		progress.setCancelable(false);
		progress.show();

		// registFavorite: 0 saved, 1 already 10 favorites, -1 error.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progress.dismiss();
				if (msg.arg1 == 0) {
					finish();
				} else {
					// A result of 1 shows the limit message; any other non-zero result shows the
					// failure message.
					new AlertDialog.Builder(EditFavoriteActivity.this)
							.setMessage(msg.arg1 == 1 ? R.string.err_favorite_maximum_registered : R.string.err_favorite_regist_failed)
							.setPositiveButton(android.R.string.ok, null).show();
				}
			}
		};
		// The profile is built on the main thread with this activity before the worker starts.
		final CSBProfile profile = new CSBProfile(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				// The worker only stores the return code; all UI work happens in handleMessage.
				msg.arg1 = profile.registFavorite(name);
				handler.sendMessage(msg);
			}
		}).start();
	}
}

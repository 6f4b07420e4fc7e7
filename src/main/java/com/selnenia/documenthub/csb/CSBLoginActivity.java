/*
 * The fields start out holding the stored credentials. Sign in validates them, swaps the form for
 * the progress view and checks them on a worker thread. The result comes back through a Handler on
 * the UI thread, which either saves the pair and finishes or shows an error in the message view.
 */
package com.selnenia.documenthub.csb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.documenthub.R;

/**
 * Sign-in to the cloud service. Checks the id and password with the service off the UI thread,
 * stores them on success and returns RESULT_OK; backing out returns RESULT_BACK_KEY, Skip
 * returns RESULT_CANCELED.
 */
public class CSBLoginActivity extends Activity {
	public static final int REQUEST_CODE = 100;
	/**
	 * RESULT_FIRST_USER is 1, so this is 2, which lets a caller tell Back apart from Skip
	 * (RESULT_CANCELED) and from a successful sign-in (RESULT_OK).
	 */
	public static final int RESULT_BACK_KEY = RESULT_FIRST_USER + 1;

	private EditText mEmailView;
	private EditText mPasswordView;
	private TextView mMessageView;
	private View mFormView;
	private View mStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csblogin);

		mEmailView = (EditText) findViewById(R.id.act_login_edt_email);
		mPasswordView = (EditText) findViewById(R.id.act_login_edt_password);
		mMessageView = (TextView) findViewById(R.id.act_login_txt_massage);
		mFormView = findViewById(R.id.act_login_scr_form);
		mStatusView = findViewById(R.id.act_login_linear_status);
		mEmailView.setText(CSBAccess.getUserName(this));
		mPasswordView.setText(CSBAccess.getUserPassword(this));

		findViewById(R.id.act_login_btn_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		findViewById(R.id.act_login_txt_Skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_BACK_KEY);
		finish();
	}

	/**
	 * An empty id or password sets an error on that field and stops before any network call; when
	 * both are empty only the id field is flagged.
	 */
	private void attemptLogin() {
		final String id = mEmailView.getText().toString();
		final String pwd = mPasswordView.getText().toString();
		if (id.length() == 0) {
			mEmailView.setError(getString(R.string.act_login_err_fieldrequired));
			return;
		}
		if (pwd.length() == 0) {
			mPasswordView.setError(getString(R.string.act_login_err_fieldrequired));
			return;
		}
		showProgress(true);

		// The Handler is created on the UI thread, so handleMessage runs there and may touch
		// views. The final id and pwd are captured, so the pair that gets saved is exactly the
		// pair that was checked.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showProgress(false);
				// msg.obj holds a CSBException when the check failed and Boolean.TRUE when the
				// service accepted the pair; any other value, such as false, is shown as a wrong
				// password.
				if (msg.obj instanceof CSBException) {
					CSBException e = (CSBException) msg.obj;
					mMessageView.setText(e.hasMessage() ? e.getMessage() : getString(R.string.err_other_msg_exception));
				} else if (Boolean.TRUE.equals(msg.obj)) {
					CSBAccess.saveAuthData(CSBLoginActivity.this, id, pwd);
					setResult(RESULT_OK);
					finish();
				} else {
					mMessageView.setText(R.string.act_login_err_incorrectpassword);
				}
			}
		};
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try {
					msg.obj = CSBAccess.checkAuthentication(id, pwd);
				} catch (CSBException e) {
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void showProgress(boolean show) {
		mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}
}

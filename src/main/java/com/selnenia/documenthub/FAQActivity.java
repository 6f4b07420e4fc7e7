/*
 * Loads the bundled FAQ HTML from a raw resource and shows it in a WebView. Its static readRaw is
 * also used by the about screen and turns any raw resource into a UTF-8 string.
 */
package com.selnenia.documenthub;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the FAQ page, an HTML text the app carries, in a WebView.
 */
public class FAQActivity extends Activity {

	private static final String TAG = "PrintUtil.FAQActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ic_action);
		getActionBar().setTitle(R.string.act_faq_title_faq);
		setContentView(R.layout.activity_faq);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadDataWithBaseURL(null, readRaw(getResources(), R.raw.faq), "text/html", "utf-8", null);
	}

	/**
	 * Copies the resource into memory in 4096-byte chunks until read returns -1, then decodes all
	 * the bytes as UTF-8. On an IOException it logs and returns whatever was read so far, which
	 * may be an empty string.
	 */
	static String readRaw(Resources res, int id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = res.openRawResource(id);
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "readRaw failed. " + e);
		}
		return new String(out.toByteArray(), java.nio.charset.Charset.forName("UTF-8"));
	}
}

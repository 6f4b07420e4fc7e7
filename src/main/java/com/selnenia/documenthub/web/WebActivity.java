/*
 * An in-app browser that hosts one WebView and turns the rendered page into page-sized JPEG files
 * for the print preview screen. The user can navigate by typing a URL, with the toolbar buttons,
 * from the options menu, from bookmarks or through the mail shortcuts. attachWebView builds the
 * WebView in onStart and detachWebView destroys it in onStop. Between those two calls the
 * WebView's history bundle is kept on the application object, so a later onStart can restore it. A
 * URL to open comes from the launching intent (Gmail flag, default URL or ACTION_SEND text), from
 * the bookmark screen's result or from the URL field. The WebViewClient keeps mLoading,
 * mCurrentURL and the button states in step with each page load.
 */
package com.selnenia.documenthub.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selnenia.documenthub.DocuHubApp;
import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.PrintPreviewActivity;
import com.selnenia.documenthub.print.utility.CGSize;
import com.selnenia.documenthub.print.utility.MediaSize;
import com.selnenia.documenthub.print.utility.PreferenceModel;
import com.selnenia.documenthub.print.utility.Util;
import com.selnenia.documenthub.print.utility.ePrintMediaType;
import com.selnenia.documenthub.print.utility.ePrintNUPType;

import java.io.FileOutputStream;
import java.io.IOException;

public class WebActivity extends Activity {
	private final String TAG = "PrintUtil.WebActivity";
	/**
	 * Request code that showBookmark passes to startActivityForResult and that onActivityResult
	 * matches.
	 */
	private final int REQUEST_BOOKMARK_ACTIVITY = 1;
	private final String SHARED_PREFERENCE_LAST_URL = "LastURL"; 
	private final boolean DISPLAY_BUTTON = true;
	/**
	 * Start page used by onCreate when the intent has no Gmail flag and the "web.default_url"
	 * system property is not set.
	 */
	private static final String DEFAULT_URL = "http://www.vendor.example/";
	
	/**
	 * Targets of the mail shortcut menu items, loaded through setUrl in onOptionsItemSelected.
	 */
	private static final String MAIL_URL_GMAIL = "https://mail.google.com/mail/?ui=html";
	private static final String MAIL_URL_OUTLOOK = "https://mail.live.com/";
	private static final String MAIL_URL_YAHOO = "https://mail.yahoo.com/";
	
	/**
	 * Item ids are offsets from Menu.FIRST. onCreateOptionsMenu adds items only for the bookmark
	 * and mail ids, while onOptionsItemSelected also handles the navigation ids.
	 */
	private static final int MENU_ID_BACK = Menu.FIRST;
	private static final int MENU_ID_FORWARD = Menu.FIRST + 1;
	private static final int MENU_ID_RELOAD = Menu.FIRST + 2;
	private static final int MENU_ID_STOP = Menu.FIRST + 3;
	private static final int MENU_ID_ADD_BOOKMARK = Menu.FIRST + 4;
	private static final int MENU_ID_BOOKMARK = Menu.FIRST + 5;
	/**
	 * The mail shortcut ids start at FIRST + 9, so they stay apart from the navigation and
	 * bookmark ids above.
	 */
	private static final int MENU_ID_GMAIL = Menu.FIRST + 9;
	private static final int MENU_ID_OUTLOOK = Menu.FIRST + 10;
	private static final int MENU_ID_YAHOO = Menu.FIRST + 11;

	// key to signal Intent to drive us to Gmail instead of the default page
	public static String KEY_IS_GMAIL_PRINT = "KEY_IS_GMAIL_PRINT";
	/**
	 * One-shot URL for the next onStart. onCreate and an ACTION_SEND intent set it, and onStart
	 * clears it after use.
	 */
	private String mRequestURL;
	
	/**
	 * Set once a valid shared URL arrives. Both saveWebViewState and restoreWebViewState then do
	 * nothing. No method in this class sets it back to false, so this holds for the rest of the
	 * activity instance.
	 */
	private boolean mInProcessingSENDAction;
	private ViewGroup mWebViewHolder;
	/**
	 * Null between onStop and the next onStart. The navigation helpers and the print path use it
	 * without a null check, so they rely on the activity being started.
	 */
	private WebView mWebView;
	private EditText mEditTextURL;
	private ImageButton mBackButton;
	private ImageButton mForwardButton;
	private ImageButton mStopButton;
	private ImageButton mReloadButton;
	private Button mPrintButton;
	private MenuItem mMenuBack;
	private MenuItem mMenuForward;
	private MenuItem mMenuStop;
	private MenuItem mMenuReload;
	private MenuItem mMenuAddBookmark;
	private MenuItem mMenuBookmark;
	/**
	 * True from the first onPageStarted of a load until onPageFinished. It stops redirects inside
	 * one load from resetting state, and it keeps the print button disabled while loading.
	 */
	private boolean mLoading;
	/**
	 * URL of the current load, recorded in onPageStarted. onLoadResource compares resource hosts
	 * against it.
	 */
	private String mCurrentURL;
	/**
	 * Error code reported by onReceivedError, reset to 0 when a new load starts.
	 */
	private int mError;
	private Context mContext;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * False after onCreate. The first onStart sets it true and skips restoring, so only an onStart
	 * that follows an onStop restores the saved WebView state.
	 */
	private Boolean mIsInitilized;
	
	// Back ボタンをクリックしたときの処理
	public void onClickBackButton(View v) {
		goBack();
	}

	// Forward ボタンをクリックしたときの処理
	public void onClickForwardButton(View v) {
		goForward();
	}

	// Reload ボタンをクリックしたときの処理
	public void onClickRealodButton(View v) {
		reload();
	}

	// Stop ボタンをクリックしたときの処理
	public void onClickStopLoadingButton(View v) {
		stopLoading();
	}

	// Add Bookmark ボタンをクリックしたときの処理
	public void onClickAddBookmarkButton(View v) {
		addBookmark();
	}

	// Print ボタンをクリックしたときの処理
	public void onClickPrintButton(View v) {
      	// A 16-up or 32-up image layout is forced back to 1-up in the default shared preferences
      	// before capturing. commit() writes the change synchronously, so it is stored before the
      	// capture and the preview launch.
      	PreferenceModel prefModel = PreferenceModel.getPreferenceModelInstanceForImage();
  		ePrintNUPType nup = prefModel.getPrefsPrintNUpType(this);
  		if(nup == ePrintNUPType._16UP || nup == ePrintNUPType._32UP)
  		{
  			SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
  			prefEditor.putString("print_nup_type", ePrintNUPType._1UP.toString());
  			prefEditor.commit();
  		}
		// Returns the directory holding 1.jpg, 2.jpg and so on, one file per page, or null if a
		// bitmap could not be made or a file could not be written.
		String filePath = getCaptures();
		if (filePath != null) {
			// スクリーンショットが正常な時プリントプレビュー画面へ遷移
			Intent intent = new Intent(mContext, PrintPreviewActivity.class);
			// The preview gets the capture directory as the document path and the page title as
			// the document name.
			intent.putExtra("DOCUMENT_SOURCE", 5);
			intent.putExtra("DOCUMENT_PATH", filePath);
			intent.putExtra("DOCUMENT_NAME", mWebView.getTitle());
			startActivity(intent);
		} else {
		   Toast.makeText(mContext, "Sorry, can't make captured image.", 
		         Toast.LENGTH_SHORT).show();
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	    	
	    // Mail shortcuts go in group 3 and bookmark items in group 2. Only the bookmark items get
	    // icons, and their MenuItem references are kept in fields.
	    boolean result = super.onCreateOptionsMenu(menu);

	    // Mail shortcuts
	    final int groupIDShortcutList = 3;
		menu.add(groupIDShortcutList, MENU_ID_GMAIL, 0, R.string.web_menu_gmail);
		menu.add(groupIDShortcutList, MENU_ID_OUTLOOK, 0, R.string.web_menu_outlook);
		menu.add(groupIDShortcutList, MENU_ID_YAHOO, 0, R.string.web_menu_yahoo);
		
		final int groupIDBookmark = 2;
		mMenuAddBookmark = menu.add(groupIDBookmark, MENU_ID_ADD_BOOKMARK, 0, R.string.web_menu_add_bookmark);
		mMenuBookmark = menu.add(groupIDBookmark, MENU_ID_BOOKMARK, 0, R.string.web_menu_bookmark);
		mMenuAddBookmark.setIcon(R.drawable.web_add_bookmark);
		mMenuBookmark.setIcon(R.drawable.web_bookmark);
	    return result;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        // Each time the menu is about to show, the toolbar buttons are refreshed from the WebView
        // history and mLoading. If super declines to show the menu, the buttons are left
        // unchanged.
        if (!super.onPrepareOptionsMenu(menu)) {
            result = false;
        } else {
			mBackButton.setEnabled(mWebView.canGoBack());
			mForwardButton.setEnabled(mWebView.canGoForward());
			mStopButton.setEnabled(mLoading);
			result = true;
        }
        return result;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled id returns true to consume the selection; any other id goes to super.
		boolean result = false;
		switch (item.getItemId()) {
		case MENU_ID_BACK:
			goBack();
			result = true;
			break;
		case MENU_ID_FORWARD:
			goForward();
			result = true;
			break;
		case MENU_ID_RELOAD:
			reload();
			result = true;
			break;
		case MENU_ID_STOP:
			stopLoading();
			result = true;
			break;
		case MENU_ID_ADD_BOOKMARK:
			addBookmark();
			result = true;
			break;
		case MENU_ID_BOOKMARK:
			showBookmark();
			result = true;
			break;

		case MENU_ID_GMAIL:
			setUrl(MAIL_URL_GMAIL);
			result = true;
			break;
		case MENU_ID_OUTLOOK:
			setUrl(MAIL_URL_OUTLOOK);
			result = true;
			break;
		case MENU_ID_YAHOO:
			setUrl(MAIL_URL_YAHOO);
			result = true;
			break;		
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Loads the URL directly. The URL field, mCurrentURL and the buttons are then updated by
	 * onPageStarted.
	 */
	private void setUrl(final String url) {
		mWebView.loadUrl(url);
	}

	// On old platforms, focus the web view when it is touched and show zoom controls otherwise.
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
    	// Runs only before Honeycomb. A touch inside the WebView's on-screen rectangle (raw
    	// coordinates, right and bottom edges exclusive) gives it focus, and a touch elsewhere
    	// while it has focus opens the zoom picker. The event is always passed on to super
    	// afterwards.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    	    if (mWebView != null) {
    	      int[] location = new int[2];
    	      mWebView.getLocationOnScreen(location);
    	      if (location[0] <= event.getRawX() &&
    	          event.getRawX() < location[0] + mWebView.getWidth() && 
    	          location[1] <= event.getRawY() && 
    	          event.getRawY() < location[1] + mWebView.getHeight()) {
    	        mWebView.requestFocus();
    	      } else if (mWebView.hasFocus()) {
            	mWebView.invokeZoomPicker();
    	      }
    	    }
        }
    	return super.dispatchTouchEvent(event);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be called before any WebView exists. On Lollipop and later it lets mWebView.draw in
        // getCaptures render the whole document instead of only the visible part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	WebView.enableSlowWholeDocumentDraw();
        }
		
        
		// Window features must be requested before setContentView. The progress feature is what
		// setProgress in onProgressChanged drives.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_web);
		
		getActionBar().setIcon(R.drawable.ic_action);
		
		mWebViewHolder = (ViewGroup)findViewById(R.id.WebViewHolder);
		mContext = getApplicationContext();
		mEditTextURL = (EditText)findViewById(R.id.EditTextURL);
		mEditTextURL.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				switch(keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					String urlString = mEditTextURL.getEditableText().toString();
					Uri uri = Uri.parse(urlString);
					if (uri.getScheme() == null) {
						urlString = "http://" + urlString;
						mEditTextURL.setText(urlString);
					}
					mWebView.loadUrl(urlString);
					InputMethodManager imMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					result = true;
					break;
				}
				return result;
			}
		});
		mBackButton = (ImageButton)findViewById(R.id.ButtonBack);
		mForwardButton = (ImageButton)findViewById(R.id.ButtonForward);
		mStopButton  = (ImageButton)findViewById(R.id.ButtonStop);
		mReloadButton  = (ImageButton)findViewById(R.id.ButtonReload);
		mPrintButton = (Button)findViewById(R.id.ButtonPrint);

		// The Gmail flag selects a string resource URL; otherwise the system property is used,
		// with DEFAULT_URL as its fallback.
		Boolean isGmailPrint = getIntent().getBooleanExtra(KEY_IS_GMAIL_PRINT, false);
		if(isGmailPrint)
		{
			// Bring the user to his Gmail page
			mRequestURL = getString(R.string.Gmail_URL); 
		}
		else
		{
			// Bring the user to the default page (the setting web.default_url points it elsewhere)
			mRequestURL = System.getProperty("web.default_url", DEFAULT_URL);
		}

		//ActionBarBack button
		getActionBar().setDisplayHomeAsUpEnabled(true); 		
		// Left false so that the first onStart loads mRequestURL without trying to restore
		// anything.
		mIsInitilized = false;
	}
	
	//  ActionBar back button press event
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {  
        // The action bar's up arrow acts like the back key.
        if(android.R.id.home == item.getItemId())
        {
        	onBackPressed();
            return false;
        }
        else
        {
        	return super.onMenuItemSelected(featureId, item);
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Must come first, because everything below uses mWebView.
		attachWebView();
		
		// Check if print is triggered by other application
		Intent intent = getIntent();
		// getIntent returns the launching intent on every onStart, so a shared URL is read again
		// each time the activity restarts. Text that is empty or not a web URL, such as a mailto
		// link, clears mRequestURL and so also cancels the default page set in onCreate.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			// get URL from intent
			mRequestURL = intent.getStringExtra(Intent.EXTRA_TEXT);

			// cancel load URL last time.
			if (mRequestURL != null && mRequestURL.length() > 0 && isWebUrl(mRequestURL)) {
				mInProcessingSENDAction = true;
			} else {
				mRequestURL = null;
			}
		}
		
		// Restore is tried only from the second start on. It returns false when it is skipped,
		// when nothing was saved or when restoring fails.
		boolean isRestored = false;
		if(mIsInitilized)
		{
			isRestored = restoreWebViewState();
		}
		else
		{
			// Will not restore anything at the first time activity live.
			mIsInitilized = true;
		}
		 
		// Check URL is set by others.
		if (mRequestURL != null && mRequestURL.length() > 0) {
			mWebView.loadUrl(mRequestURL);
		}
		// Otherwise let the user type a URL.
		else if(!isRestored)
		{
			mEditTextURL.requestFocus(); 
		}
		// Clearing the field makes it one-shot: a later restart, such as a return from the print
		// preview, restores history instead of reloading the start page.
		mRequestURL = null;
	}
	
		@Override
		protected void onStop() {
			// The WebView is saved and destroyed before super.onStop, and onStart rebuilds it.
			detachWebView();
			super.onStop();
		}

	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url.trim()).getScheme();
		return scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

		@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked: any returned data for the bookmark request is loaded as
        // the URL.
        if (requestCode == REQUEST_BOOKMARK_ACTIVITY && data != null) {
            // onStart has run by now: load the chosen bookmark here
            mWebView.loadUrl(data.getDataString());
        } else {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }

	@SuppressWarnings("deprecation")
	private void attachWebView() {
		// Builds a WebView only when none exists, which is the case after onCreate and after each
		// detachWebView.
		if (mWebView == null) {
			final WebView webView = new WebView(this);
			webView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mWebViewHolder.addView(webView);
			mWebView = webView;

			mWebView.setWebViewClient(new WebViewClient() {
				// Cookie string last read for a resource on the same host as the current page,
				// together with that host. onPageFinished writes it back when the finished page's
				// host matches.
				private String loginCookie;
				private String loginCookieHost;

			@Override
			public void onLoadResource(WebView view, String url) {
				// Hosts are compared case-insensitively and resources from other hosts are
				// ignored. A null cookie from getCookie disables the write-back in onPageFinished.
				CookieManager cookieManager = CookieManager.getInstance();
				String resourceHost = Uri.parse(url).getHost();
				if (mCurrentURL != null && resourceHost != null
						&& resourceHost.equalsIgnoreCase(Uri.parse(mCurrentURL).getHost())) {
					loginCookie = cookieManager.getCookie(url);
					loginCookieHost = resourceHost;
				}
			}
			
			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
				// Refreshes the back and forward buttons after every history change, including
				// history changes that happen while mLoading is true.
				if (mBackButton != null) {
					mBackButton.setEnabled(view.canGoBack());
				}
				if (mForwardButton != null) {
					mForwardButton.setEnabled(view.canGoForward());
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// onPageStarted can fire several times in one load, for example on redirects. Only
				// the first call resets the URL field, mCurrentURL and mError and disables
				// printing until a new picture arrives after the load.
				if (!mLoading) {
					if (mBackButton != null) {
						mBackButton.setEnabled(view.canGoBack());
					}
					if (mForwardButton != null) {
						mForwardButton.setEnabled(view.canGoForward());
					}
					if (mStopButton != null) {
						mStopButton.setEnabled(true);
					}
					mPrintButton.setEnabled(false);
					mEditTextURL.setText(url);
					mCurrentURL = url;
					mError = 0;
					mLoading = true;
				}
			}
			
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mError = errorCode;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The title is the last "-" separated part of the app title, prefixed by the page
				// title when there is one. For example, app title "Hub-Web" and page "News" give
				// "News - Web".
				mLoading = false;
				if (mMenuStop != null) {
					mMenuStop.setEnabled(mLoading);
				}
				if (mStopButton != null) {
					mStopButton.setEnabled(mLoading);
				}
                String[] strs = getString(DocuHubApp.applicationTitleResID()).split("-");
                String title = strs[strs.length - 1];
				if (view.getTitle() != null) {
					title = view.getTitle() + " - " + title;
				}
				setTitle(title);

				// Set again the cookie read while loading resources.
				CookieManager cookieManager = CookieManager.getInstance();
				String pageHost = Uri.parse(url).getHost();
				if (loginCookie != null && pageHost != null && pageHost.equalsIgnoreCase(loginCookieHost)) {
					cookieManager.setCookie(url, loginCookie);
				}
			}			
			

			@Override
			public void onReceivedSslError(
					final WebView view, final SslErrorHandler handler,
                    final SslError error) {
				// Continue calls proceed and cancel calls cancel on the SSL handler. The
				// information button shows the certificate, and its OK button calls this method
				// again, so the same choice reappears for the same handler.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.web_ssl_scure_alert)
				.setMessage(R.string.web_ssl_secure_message)
				.setPositiveButton(R.string.web_ssl_secure_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				})
				.setNeutralButton(R.string.web_ssl_secure_information, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Builds the text from the subject's and issuer's common, organization and
						// unit names, followed by the validity end and start strings.
						SslCertificate cert = error.getCertificate();
						SslCertificate.DName issuedBy = cert.getIssuedBy();
						SslCertificate.DName issuedTo = cert.getIssuedTo();
						String msg = "";

						msg += WebActivity.this.getString(R.string.web_ssl_certificate_issuedto) + "\n\n";
						msg += WebActivity.this.getString(R.string.web_ssl_certificate_cname) + "\n" + issuedTo.getCName() + "\n\n";
						msg += WebActivity.this.getString(R.string.web_ssl_certificate_oname) + "\n" + issuedTo.getOName() + "\n\n";
						msg += WebActivity.this.getString(R.string.web_ssl_certificate_uname) + "\n" + issuedTo.getUName() + "\n\n";

						msg += WebActivity.this.getString(R.string.web_ssl_certificate_issuedby) + "\n\n";
						msg += WebActivity.this.getString(R.string.web_ssl_certificate_cname) + "\n" + issuedBy.getCName() + "\n\n";
						msg += WebActivity.this.getString(R.string.web_ssl_certificate_oname) + "\n" + issuedBy.getOName() + "\n\n";
						msg += WebActivity.this.getString(R.string.web_ssl_certificate_uname) + "\n" + issuedBy.getUName() + "\n\n";
						msg += WebActivity.this.getString(R.string.web_ssl_certificate_validity) + "\n\n";
						msg += WebActivity.this.getString(R.string.web_ssl_certificate_notafter) + "\n" + cert.getValidNotAfter() + "\n\n";
						msg += WebActivity.this.getString(R.string.web_ssl_certificate_notbefore) + "\n" + cert.getValidNotBefore() + "\n\n";
						AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(view.getContext())
						.setTitle(R.string.web_ssl_certificate_information)
						.setMessage(msg)
						.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onReceivedSslError(view, handler, error);
							}
						})
						.setCancelable(true);
						infoDialogBuilder.show();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				})
				.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			
			@Override
			public void onReceivedHttpAuthRequest(
					final WebView view, final HttpAuthHandler handler,
					final String host, final String realm) {
				// Stored credentials are used only when the handler allows it and the WebView
				// returns exactly a name and a password. Otherwise a dialog asks for them; OK
				// stores them on the WebView for this host and realm and proceeds, while Cancel
				// cancels the request.
				String userName = null;
				String userPass = null;
				if (handler.useHttpAuthUsernamePassword() && view != null) {
					final String[] up = view.getHttpAuthUsernamePassword(host, realm);
					if(up != null && up.length == 2){
						userName = up[0];
						userPass = up[1];
					}
				}
				if (userName!= null && userPass!= null) {
					handler.proceed(userName, userPass);
				} else if (view != null) {
					Log.d("sample", "Could not find username/password for domain: " + 
							host+" with realm = "+realm );
					
					final View textEntryView = LayoutInflater.from(view.getContext()).inflate(R.layout.authentication_dialog, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext())
					.setTitle(R.string.web_auth_title)
					.setView(textEntryView)
					;
					alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText etUserName = (EditText)textEntryView.findViewById(R.id.username_edit);
							String userName = etUserName.getText().toString();
							EditText etUserPass = (EditText)textEntryView.findViewById(R.id.password_edit);
							String userPass = etUserPass.getText().toString();
							view.setHttpAuthUsernamePassword(host, realm, userName, userPass);
							handler.proceed(userName, userPass);
						}
					});
					alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
	    });
		    

                // Each new picture enables printing once no load is in progress. This pairs with
                // onPageStarted, which disables the button.
                mWebView.setPictureListener(new WebView.PictureListener(){
					@Override
					public void onNewPicture(WebView view,
							final Picture picture) {
						if (!mLoading) {
							mPrintButton.setEnabled(true);
						}
						
					}
                });
					WebChromeClient webChromeClient = new WebChromeClient() {
						@Override
						public void onProgressChanged(WebView view, int newProgress) {
							// WebView progress runs from 0 to 100 and the window progress bar from
							// 0 to 10000, so 50 becomes 5000.
							WebActivity.this.setProgress(newProgress * 100);
						}
					};
					mWebView.setWebChromeClient(webChromeClient);
			        // Zoom controls, JavaScript and a wide viewport are turned on. The on-demand
			        // plugin state, overview mode and DOM storage are set by method name through
			        // Util.invokeMethod, with the enum value looked up through Util.getFieldValue.
			        WebSettings settings = mWebView.getSettings();
			        settings.setBuiltInZoomControls(true);
			        settings.setJavaScriptEnabled(true);
			        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			        settings.setUseWideViewPort(true);
			        settings.setPluginState(WebSettings.PluginState.ON);
			        Util.invokeMethod(settings, "setPluginState", Util.getFieldValue("android.webkit.WebSettings$PluginState", "ON_DEMAND"));
			        Util.invokeMethod(settings, "setLoadWithOverviewMode", Boolean.valueOf(true));
			        Util.invokeMethod(settings, "setDomStorageEnabled", Boolean.valueOf(true));

			        mWebView.requestFocus();
		}
	}

	/**
	 * Order matters: loading is stopped and state saved while the WebView still exists; it is then
	 * removed from the holder, destroyed and cleared so the next onStart builds a new one.
	 */
	private void detachWebView() {
		if (mWebView != null) {
			stopLoading();
			saveWebViewState();		
			mWebViewHolder.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
	}

	/**
	 * State is kept on the application object, not in the activity's bundle, so it outlives this
	 * WebView. A failed save stores null, which drops any older saved state.
	 */
	private void saveWebViewState() {
		if (!mInProcessingSENDAction) {
			Bundle outState = new Bundle();
			if (mWebView.saveState(outState) == null) {
				Log.e(TAG, "detachWebView: mWebView.saveState() failed.");
				outState = null;
			}
			((DocuHubApp)getApplication()).setSavedWebViewState(outState);			
		}
	}

	/**
	 * The stored bundle is cleared before restoring, so a saved state is applied at most once even
	 * if restoring fails.
	 */
	private boolean restoreWebViewState() {
		boolean isRestoringSuccess = false;
		if (!mInProcessingSENDAction) {
			Bundle savedInstanceState = ((DocuHubApp)getApplication()).getSavedWebViewState();
			if (savedInstanceState != null) {
				((DocuHubApp)getApplication()).setSavedWebViewState(null);
				if (mWebView.restoreState(savedInstanceState) != null) {
					isRestoringSuccess = true;
				} else {
					Log.e(TAG, "mWebView.restoreState() failed.");
				}
			}
		}		
		return isRestoringSuccess;
	}
	
	/**
	 * The navigation helpers need mWebView to be non-null, that is, the activity must be between
	 * onStart and onStop.
	 */
	private void goBack() {
		mWebView.goBack();
	}
	
	private void goForward() {
		mWebView.goForward();
	}
	
	private void reload() {
		mWebView.reload();
	}
	
	private void stopLoading() {
		mWebView.stopLoading();
	}
	
	/**
	 * Passes the current title and URL to the add-bookmark screen.
	 */
	private void addBookmark() {
		Intent intent = new Intent(this, AddBookmarkActivity.class);
		intent.putExtra("title", mWebView.getTitle());
		intent.putExtra("url", mWebView.getUrl());
		startActivity(intent);
	}

	/**
	 * A bookmark the user picks comes back as the result data and is loaded in onActivityResult.
	 */
	private void showBookmark() {
		Intent intent = new Intent(this, BookmarkActivity.class);
		startActivityForResult(intent, REQUEST_BOOKMARK_ACTIVITY);
	}
	
	/**
	 * Upper limit for the saved image width; wider captures are scaled down to this width.
	 */
	private static final float MAX_IMAGE_WIDTH = 2550;
	/**
	 * Writes the page as JPEG slices into a new timestamped directory under the external cache.
	 * The full bitmap height is rounded up to whole pages. For example, page height 1500 and
	 * content height 3200 give a height of 4500, sliced at 0, 1500 and 3000 into 1.jpg to 3.jpg,
	 * with the unused area left white.
	 */
	private String getCaptures(){
		String FilePath = mContext.getExternalCacheDir().getPath() + "/web" + com.selnenia.documenthub.utils.Util.getCurrentTimeString() + "/"; 
		com.selnenia.documenthub.utils.Util.mkdir(FilePath);
		
		Picture pic = mWebView.capturePicture();
		int contentsHeight = pic.getHeight();
		int contentsWidth = pic.getWidth();
		int contents1PageHeight = calculate1PageHeight(contentsWidth);
		float scale = 1.0f;
		try {
			// Before KitKat the captured size is multiplied by the WebView zoom scale; from KitKat
			// on the scale stays 1.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
				scale = mWebView.getScale();
			}
			int srcBitmapHeight = (int)Math.floor(contentsHeight * scale);
			int srcBitmapWidth = (int)Math.floor(contentsWidth * scale);
			int bitmap1pageHeight = (int)Math.floor(contents1PageHeight * scale);
			// Limit the image width to MAX_IMAGE_WIDTH.
			float writescale = 1.0f;
			// For example, a width of 5100 gives writescale 0.5: all three sizes are halved, and
			// the canvas is scaled by the same factor so the drawing fits.
			if (srcBitmapWidth > MAX_IMAGE_WIDTH) {
				writescale = MAX_IMAGE_WIDTH /  srcBitmapWidth;
				srcBitmapWidth = (int) Math.floor(srcBitmapWidth * writescale);
				srcBitmapHeight = (int)Math.floor(srcBitmapHeight * writescale);
				bitmap1pageHeight = (int)Math.floor(bitmap1pageHeight * writescale);
			}			
			int index = 0;
			int forBitmapHeight = 0;
			while(forBitmapHeight < srcBitmapHeight) {
				forBitmapHeight = forBitmapHeight + bitmap1pageHeight; 
				index++;
			}
			Bitmap bitmap = Bitmap.createBitmap(srcBitmapWidth, forBitmapHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.scale(writescale, writescale);
			
			// Draw the view itself rather than the captured picture.
			mWebView.draw(canvas);
			int startBitmapHeight = 0;
			int printPageNum = 0;
			while(startBitmapHeight != forBitmapHeight){
				int saveBitmapHeight = 0;
				printPageNum++;
				// Each slice is one page high except the last, which takes what remains. Because
				// the total height is a whole number of pages, the loop ends exactly on
				// forBitmapHeight.
				if(forBitmapHeight - startBitmapHeight > bitmap1pageHeight){
					saveBitmapHeight = bitmap1pageHeight;
				}else{
					saveBitmapHeight = forBitmapHeight - startBitmapHeight;
				}
				Bitmap pageBitmap = Bitmap.createBitmap(bitmap, 0, startBitmapHeight, srcBitmapWidth, saveBitmapHeight);
				boolean saved = createJpegImage(pageBitmap, FilePath + String.valueOf(printPageNum) + ".jpg");
				pageBitmap.recycle();
				// If any page fails to save, the full bitmap is freed and null is returned, so the
				// preview is never started.
				if (!saved) {
					bitmap.recycle();
					return null;
				}
				startBitmapHeight += saveBitmapHeight;
			}
			bitmap.recycle();
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError");
			try {
				int index = 0;
				int forBitmapHeight = 0;
				while(forBitmapHeight < contentsHeight) {
					forBitmapHeight = forBitmapHeight + contents1PageHeight;
					index++;
				}
				Bitmap bitmap = Bitmap.createBitmap(contentsWidth, forBitmapHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				
				pic.draw(canvas);
				
				int startBitmapHeight = 0;
				int printPageNum = 0;
				while(startBitmapHeight != forBitmapHeight){
					int saveBitmapHeight = 0;
					printPageNum++;
					if(forBitmapHeight - startBitmapHeight > contents1PageHeight){
						saveBitmapHeight = contents1PageHeight;
					}else{
						saveBitmapHeight = forBitmapHeight - startBitmapHeight;
					}
					Bitmap pageBitmap = Bitmap.createBitmap(bitmap, 0, startBitmapHeight, contentsWidth, saveBitmapHeight);
					boolean saved = createJpegImage(pageBitmap, FilePath + String.valueOf(printPageNum) + ".jpg");
					pageBitmap.recycle();
					if (!saved) {
						bitmap.recycle();
						return null;
					}
					startBitmapHeight += saveBitmapHeight;
				}
				bitmap.recycle();
			} catch (OutOfMemoryError e1) {
				Log.e(TAG, "OutOfMemoryError");
				return null;
			} catch (IllegalArgumentException e1) {
				Log.e(TAG, "IllegalArgumentException");
				return null;
			}
		}
		// Returns the directory path with its trailing slash; the page files are named from 1
		// upward inside it.
		return FilePath;
	}
	
	/**
	 * Page height in pixels keeps the aspect of the paper chosen in the document preferences. For
	 * example, a width of 1000 on paper sized 2 wide by 3 high gives 1500.
	 */
	private int calculate1PageHeight(int Width) {
		PreferenceModel docPrefModel = PreferenceModel.getPreferenceModelInstanceForDoc();
		ePrintMediaType paperType = docPrefModel.getPrefsPrintMediaType(mContext);
		CGSize size = MediaSize.getSize(paperType);
		return (int)(Math.floor(Width * size.height / size.width));
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 100. It returns the compress result, or false if
	 * opening, writing or closing the stream throws. The finally block closes the stream a second
	 * time, and an IOException there also gives false.
	 */
	private Boolean createJpegImage(Bitmap bitmap, String FilePath){

		FileOutputStream fos = null;
		Boolean isSaved=true;
	   try {
	     fos = new FileOutputStream(FilePath);
	     isSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	     fos.close();
	   }
	   catch (Exception e) {
		   isSaved=false;
	     e.printStackTrace();
	   }
	   finally{
		   try {
			if(fos!=null)
				fos.close();
			} catch (IOException e) {
				isSaved=false;
				
			}
	   }
		return isSaved;
	}
}

/*
 * Shows a printer status screen filled from an SNMP query. onCreate picks the saved IPv4 address,
 * or else the IPv6 one in brackets, starts AsyncGetRequest and shows a spinner. When the task
 * calls onSNMPCompleted, a reply without an SNMP exception is stored in snmpStatus, and
 * loadProcess fills in the status, model, type, address, service tag, toner bars, order link and
 * name. snmptask serves as the guard that allows one request at a time; it is cleared on
 * completion and cancelled in onDestroy. The user can also rename the printer, which saves the
 * name to default shared preferences and redraws the screen. Other actions open the manual or the
 * printer's web page, or send a bundled test image to the print flow; the temporary copy of that
 * image is deleted when the printing screen returns.
 */
package com.selnenia.documenthub.snmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.SelectPrinterInfo;
import com.selnenia.documenthub.print.PrintSettingsActivity;
import com.selnenia.documenthub.print.utility.InPrintingActivity;
import com.selnenia.documenthub.print.utility.PreferenceModel;
import com.selnenia.documenthub.print.utility.PrintAccsessor;
import com.selnenia.documenthub.print.utility.PrintImage;
import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SNMPActivity extends Activity implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
		SnmpCompleteListener {
	private final double LAYOUT_HEIGHT_RATE = 0.08;

	/**
	 * Fractions of the usable width given to each toner row's name, bar and percent columns. They
	 * add up to 1.0, so a 1080-pixel width gives columns of 216, 648 and 216 pixels.
	 */
	private final double NAME_RATE = 0.2;
	private final double GRAPH_RATE = 0.6;
	private final double PERCENT_RATE = 0.2;
	/**
	 * Fixed pixel height used for each toner row and for all three of its children.
	 */
	private final int GRAPH_HEIGHT = 80;
	/**
	 * On tablet layouts the graph uses this fraction of the display width, so 1280 pixels becomes
	 * 768 before the column rates are applied.
	 */
	private final double TABLET_RATE_SNMP = 0.6;
	/**
	 * Request code for InPrintingActivity; onActivityResult matches it to delete the temporary
	 * test image.
	 */
	private static final int REQUEST_CODE = 1;
	/**
	 * Used both as the asset name and as the file name inside the external cache directory.
	 */
	private static final String testImageFilename = "testimage.png";

	private Context mContext;

	/**
	 * Address used for SNMP and for the web page. An IPv6 value is wrapped in brackets so it can
	 * sit in a URL, while displayedIp keeps the bare form shown on screen.
	 */
	private String ip = null;
	private String displayedIp = null;
	private String community;
	private LinearLayout tonerLayout;
	/**
	 * Last reply without an SNMP exception. It stays null until the first good reply, and
	 * checkSnmpError uses that to choose between closing the screen and only warning.
	 */
	private SnmpStatus snmpStatus = null;
	private ProgressDialog progressDialog = null;
	private EditText nameEdit;
	private String printerName;
	private String TAG = "SNMPActivity";
	/**
	 * Non-null while a request is in flight; snmpConnect ignores new requests until
	 * onSNMPCompleted or onDestroy clears it.
	 */
	private AsyncGetRequest snmptask = null;
	/**
	 * Filled by analyzeUrl with the parts of a URL before and after its last slash.
	 */
	private String directory;
	private String filename;
	private boolean mIsTabletStyle = false;

	private View view;

	private List<PrintImage> mImages = null;

	/**
	 * Prefixes that analyzeUrl strips, in this order, before splitting the remaining path.
	 */
	private static final String URL_SCHEME = "ftp://";
	private static final String URL_HOST = "ftp.vendor.example";
	/**
	 * Set by goToTestPrint before setDocPreferenceToImagePref reads from it.
	 */
	protected PreferenceModel _docPrefModel;
	protected PreferenceModel _imagePrefModel;
	private Thread thread;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snmp);
		getActionBar().setIcon(R.drawable.ic_action);
		mIsTabletStyle = getResources().getBoolean(R.bool.is_tablet);

		String ipv4 = SelectPrinterInfo.getPrinterIPv4Address(this);
		String ipv6 = SelectPrinterInfo.getPrinterIPv6Address(this);

		// Stores "public" as the community name each time the screen opens, before the name is
		// read back for the request.
		SelectPrinterInfo.saveSnmpCommunityName("public",this);

		community = SelectPrinterInfo.getSnmpCommunityName(this);

		// display dell support
		TextView supportTextView = (TextView) findViewById(R.id.dellSupport);
		if (supportTextView != null) {
			MovementMethod mm = LinkMovementMethod.getInstance();
			supportTextView.setMovementMethod(mm);
			String s = "<a href=\""
					+ getString(R.string.act_snmp_msg_dellSupportUrl) + "\">"
					+ getString(R.string.act_snmp_msg_dellSupport) + "</a>";
			CharSequence cs = Html.fromHtml(s);
			supportTextView.setText(cs);
		}

		// IPv4 wins when both are stored; IPv6 is tried only if no IPv4 address is set.
		if (ipv4 != null && ipv4.length() != 0) {
			ip = ipv4;
			displayedIp = ipv4;
		}
		if (ip == null) {
			// IPv6 specifications
			// [::]
			// [::FFFF:FFFF:FFFF:FFFF:FFFF:FFFF:FFFF]
			// FFFF:FFFF:FFFF:FFFF:FFFF:FFFF:FFFF
			if (ipv6 != null && ipv6.length() != 0) {
				// The brackets let the address go into the http URL built by onClickedIPAddress,
				// while displayedIp keeps the plain form for the label.
				ip = "[" + ipv6 + "]";
				displayedIp = ipv6;
			}
		}

		// The spinner is shown with finishOnCanceled true, so backing out of the wait closes the
		// screen.
		if (ip != null) {
			snmpConnect(ip, this, community);
			showProgressDialog(true);
		} else {
			// With no address there is nothing to query, and showAlert finishes the activity when
			// OK is pressed.
			Log.d("SNMPActivity", "IP is null");
			String message = getString(R.string.act_snmp_error_snmpError);
			showAlert(this, message);
		}
	}

	/**
	 * Reads the user-set printer name from default shared preferences. A missing key yields an
	 * empty string, which the title and name field then show.
	 */
	public void loadNameFromPref() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		printerName = prefs.getString(
				SelectPrinterInfo.KEY_PRINTER_USB_MDL, "");
	}

	/**
	 * Click handler that opens the rename dialog; the OK result arrives in onClick further down.
	 */
	public void changeName(View v) {
		String message = getString(R.string.dlg_addprinter_edt_printername);
		showChangeDialog(this, message);
	}

	public void goToGuide(View v) {
		openManual();
	}

	/**
	 * The print settings item is hidden on tablet layouts. printerName may still be null here,
	 * because it is loaded only after the SNMP reply; loadProcess sets the title again then.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_snmp_menu, menu);
		if (mIsTabletStyle) {
			MenuItem printsettingItem = menu.findItem(R.id.print_setting);
			printsettingItem.setVisible(false);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(printerName);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.print_setting:
			Intent intent2 = new Intent(this, PrintSettingsActivity.class);
			startActivity(intent2);
			break;
		// Reload reuses the stored address and community. snmpConnect does nothing while a request
		// is still running, and showProgressDialog does nothing if a spinner is already up.
		case R.id.reload:
			snmpConnect(ip, this, community);
			showProgressDialog(true);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Needs a non-null snmpStatus, because the setters below dereference it. The old toner rows
	 * are removed first so a reload does not append duplicates. tonerLayout is null before the first
	 * drawGraph.
	 */
	public void loadProcess() {
		if (tonerLayout != null) {
			tonerLayout.removeAllViews();
		}
		// The name is read again on each pass, so a rename saved by setPrinterNameAndReload
		// appears in both the name field and the title.
		loadNameFromPref();
		setDeviceStatus();
		setModelNumber();
		setType();
		setIpAddress();
		setServiceTag();
		drawGraph(this);
		setLink();
		setName();
		getActionBar().setTitle(printerName);
	}

	/**
	 * Starts AsyncGetRequest with the address and community as its two arguments and this activity
	 * as the completion listener. The null check keeps this to one request at a time.
	 */
	public void snmpConnect(String ip, Context con, String community) {
		if (snmptask == null) {
			snmptask = new AsyncGetRequest(this, this);
			snmptask.owner = this;
			snmptask.execute(ip, community);
		}
	}

	/**
	 * Maps the printer's status code to an icon and message. Error states and unknown codes get
	 * the error icon, normal states get the ready icon, and warnings get the in-use icon. The raw
	 * code is saved first, so it is stored even when it has no mapping.
	 */
	public void setDeviceStatus() {
		ImageView statusBarImage = (ImageView) findViewById(R.id.printerStatusImage);
		TextView statusText = (TextView) findViewById(R.id.printerStatus);
		int status = snmpStatus.getPrinter().getDeviceStatus();
		SelectPrinterInfo.saveSnmpStatusNo(status, this);
		switch (status) {
		case Constant.STATUS_NO_SEARCH:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_Unknown));
			break;
		case Constant.STATUS_UNKNOWN:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_Unknown));
			break;
		case Constant.STATUS_E_COVEROPEN:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_E_CoverOpen));
			break;
		case Constant.STATUS_E_DOWN:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_E_Down));
			break;
		case Constant.STATUS_E_JAMMED:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_E_Jammed));
			break;
		case Constant.STATUS_E_NOPAPER:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_E_NoPaper));
			break;
		case Constant.STATUS_E_NOTONER:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_E_NoToner));
			break;
		case Constant.STATUS_E_OFFLINE:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_E_Offline));
			break;
		case Constant.STATUS_E_SVCREQ:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_E_SvcReq));
			break;
		case Constant.STATUS_N_IDLE:
			statusBarImage.setImageResource(R.drawable.printer_ready);
			statusText.setText(getString(R.string.act_snmp_msg_N_Idle));
			break;
		case Constant.STATUS_N_PRINTING:
			statusBarImage.setImageResource(R.drawable.printer_ready);
			statusText.setText(getString(R.string.act_snmp_msg_N_Printing));
			break;
		case Constant.STATUS_N_STANDBY:
			statusBarImage.setImageResource(R.drawable.printer_ready);
			statusText.setText(getString(R.string.act_snmp_msg_N_StandBy));
			break;
		case Constant.STATUS_N_WARMUP:
			statusBarImage.setImageResource(R.drawable.printer_ready);
			statusText.setText(getString(R.string.act_snmp_msg_N_WarmUp));
			break;
		case Constant.STATUS_W_LOWPAPER:
			statusBarImage.setImageResource(R.drawable.printer_in_use);
			statusText.setText(getString(R.string.act_snmp_msg_W_LawPaper));
			break;
		case Constant.STATUS_W_LOWTONER:
			statusBarImage.setImageResource(R.drawable.printer_in_use);
			statusText.setText(getString(R.string.act_snmp_msg_W_LowToner));
			break;
		case Constant.STATUS_W_SVCREQ:
			statusBarImage.setImageResource(R.drawable.printer_in_use);
			statusText.setText(getString(R.string.act_snmp_msg_W_SvcReq));
			break;
		default:
			statusBarImage.setImageResource(R.drawable.printer_error);
			statusText.setText(getString(R.string.act_snmp_msg_Unknown));
			break;
		}
	}

	/**
	 * Builds an HTML anchor to the order URL; LinkMovementMethod makes the link tappable inside
	 * the TextView.
	 */
	public void setLink() {
		TextView dellLink = (TextView) findViewById(R.id.dellLink);
		MovementMethod mm = LinkMovementMethod.getInstance();
		dellLink.setMovementMethod(mm);
		String s = "<a href=\"" + SelectPrinterInfo.getOrderURL(this) + "\">"
				+ getString(R.string.act_snmp_msg_dellLink) + "</a>";
		CharSequence cs = Html.fromHtml(s);
		dellLink.setText(cs);
	}

	public void setModelNumber() {
		TextView modelNumberText = (TextView) findViewById(R.id.modelNumber);
		String modelNumber = snmpStatus.getPrinter().getModelName();
		modelNumberText.setText(modelNumber);
	}

	/**
	 * Joins two saved flags with a space, so a colour multifunction printer shows the colour
	 * string followed by the MFP string.
	 */
	public void setType() {
		TextView typeText = (TextView) findViewById(R.id.type);
		String color;
		if (SelectPrinterInfo.getColor(this)) {
			color = SNMPActivity.this.getString(R.string.act_snmp_msg_color);
		} else {
			color = SNMPActivity.this.getString(R.string.act_snmp_msg_mono);
		}

		String mfp;
		if (SelectPrinterInfo.getMFP(this)) {
			mfp = SNMPActivity.this.getString(R.string.act_snmp_msg_mfp);
		} else {
			mfp = SNMPActivity.this.getString(R.string.act_snmp_msg_sfp);

		}
		typeText.setText(color + " " + mfp);
	}

	public void setIpAddress() {
		TextView ipAddressText = (TextView) findViewById(R.id.ipAdress);
		ipAddressText.setText(displayedIp);
	}

	public void setServiceTag() {
		TextView serviceTagText = (TextView) findViewById(R.id.serviceTag);
		String serviceTag = snmpStatus.getPrinter().getServiceTag();
		// A null or empty tag falls back to the localised unknown text.
		if (TextUtils.isEmpty(serviceTag)) {
			serviceTag = SNMPActivity.this
					.getString(R.string.act_snmp_msg_unknown);
		}
		serviceTagText.setText(serviceTag);
	}

	/**
	 * Adds one horizontal row per toner under tonerLinearList, holding a name, a RectView bar and
	 * a percent label. Widths come from the display width, scaled by TABLET_RATE_SNMP on tablets
	 * and split 20/60/20.
	 */
	public void drawGraph(Context con) {
		WindowManager wm = (WindowManager) con
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Integer width = null;
		if (!mIsTabletStyle) {
			width = disp.getWidth();
		} else {
			width = (int) (disp.getWidth() * TABLET_RATE_SNMP);
		}

		ArrayList<Toner> tonerList = snmpStatus.getTonerList();
		// An empty toner list adds no rows, which leaves the container empty.
		int tonerNum = tonerList.size();

		tonerLayout = (LinearLayout) findViewById(R.id.tonerLinearList);
		tonerLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout[] rows = new LinearLayout[tonerNum];
		TextView[] tonerNameViews = new TextView[tonerNum];
		RectView[] levelBars = new RectView[tonerNum];
		TextView[] levelTextViews = new TextView[tonerNum];

		for (int i = 0; i < tonerNum; i++) {
			rows[i] = new LinearLayout(this);
			rows[i].setOrientation(LinearLayout.HORIZONTAL);
			tonerLayout.addView(rows[i], new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					GRAPH_HEIGHT));

			tonerNameViews[i] = new TextView(this);
			tonerNameViews[i].setGravity(Gravity.CENTER_VERTICAL);
			tonerNameViews[i].setGravity(Gravity.LEFT);
			tonerNameViews[i].setTextColor(Color.GRAY);

			levelBars[i] = new RectView(this);

			levelTextViews[i] = new TextView(this);
			levelTextViews[i].setGravity(Gravity.CENTER_VERTICAL);
			levelTextViews[i].setGravity(Gravity.CENTER_HORIZONTAL);
			levelTextViews[i].setTextColor(Color.GRAY);

			tonerNameViews[i].setText(tonerList.get(i).getTonerName());
			levelBars[i].setMyColor(tonerList.get(i).getTonerColor());

			Integer rate = tonerList.get(i).getTonerLevel();
			String text;
			// A negative level counts as unknown, so the bar is drawn empty and the label is a
			// dash. For example, 45 gives a bar rate of 0.45 and the label " 45%", while -2 gives
			// 0 and "-".
			if (rate < 0) {
				rate = 0;
				text = "-";
			} else {
				text = " " + rate.toString() + "%";
			}
			// Dividing by 100.0 keeps the fraction; integer division would give 0 for any level
			// below 100.
			float x = (float) (rate / 100.0);
			levelBars[i].setRate(x);
			levelTextViews[i].setText(text);

			rows[i].addView(tonerNameViews[i], new LinearLayout.LayoutParams(
					(int) (width * NAME_RATE),
					GRAPH_HEIGHT));
			rows[i].addView(levelBars[i], new LinearLayout.LayoutParams(
					(int) (width * GRAPH_RATE),
					GRAPH_HEIGHT));
			rows[i].addView(levelTextViews[i], new LinearLayout.LayoutParams(
					(int) (width * PERCENT_RATE),
					GRAPH_HEIGHT));
		}
	}

	public void setName() {

		TextView nameView = (TextView) findViewById(R.id.changeName);
		nameView.setText(printerName);

	}

	/**
	 * Returns true when the reply flags an SNMP exception. If there was no earlier good result,
	 * the alert closes the screen. After a good result, as on reload, it only warns and the old
	 * data stays on screen.
	 */
	public boolean checkSnmpError(String ip, Context con,
			SnmpStatus _snmpStatus) {
		if (_snmpStatus.isSnmpException()) {
			String message = getString(R.string.act_snmp_error_snmpError);
			if (snmpStatus == null) {
				showAlert(con, message);
			} else {
				showAlertNoFinish(con, null, message);
			}
			return true;
		}
		return false;
	}

	/**
	 * Copies the document print preferences into the image keys, writes the bundled test image to
	 * the external cache and wraps its path in a file URI. It then creates a print job and opens
	 * the printing screen. If reading or writing the image fails, it returns early; the helper has
	 * already shown an alert when it caught an exception.
	 */
	public void goToTestPrint(View v) {
		mContext = getApplicationContext();
		mImages = new ArrayList<PrintImage>();

		_docPrefModel = PreferenceModel.getPreferenceModelInstanceForDoc();
		setDocPreferenceToImagePref();
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("file");

		Bitmap testImage = readImageFromAsset(testImageFilename);
		if (testImage != null) {
			String writtenPath = writeImageToStrage(testImage);
			if (writtenPath != null) {
				builder.path(writtenPath);
			} else {
				return;
			}
		} else {
			return;
		}

		Uri uri = builder.build();

		// Set images into intent

		if (mImages.size() != 0) {
			mImages.clear();
		}
		// The list holds just the test image, given as a file URI.
		mImages.add(new PrintImage(uri, getApplication()));

		// The returned job id is passed to InPrintingActivity so it can follow this job.
		int printJobID = PrintAccsessor.createPrintJob(
				getApplicationContext(), mImages, false);
		// show printing screen
		Intent intent = new Intent(this, InPrintingActivity.class);
		intent.putExtra("printJobID", printJobID);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// When the printing screen returns, deletes the temporary copy written by
		// writeImageToStrage.
		case REQUEST_CODE: {
			// Delete the test image from the external cache directory
			String path2 = getExternalCacheDir().getAbsolutePath() + "/"
					+ testImageFilename;
			File f2 = new File(path2);
			f2.delete();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Writes the document model's copies, colour space, collate, duplex, media and n-up values as
	 * strings under fixed keys in default shared preferences; collate becomes "On" or "Off". Needs
	 * mContext and _docPrefModel set first, as goToTestPrint does.
	 */
	private void setDocPreferenceToImagePref() {
		_imagePrefModel = PreferenceModel.getPreferenceModelInstanceForDoc();

		String key_page_copies = "print_page_copies";
		String key_color_space = "print_colorspace_type";
		String key_collate = "print_collate_onoff";
		String key_duplex = "print_duplex_simplex";
		String key_media = "print_media_type";
		String key_nup = "print_nup_type";

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key_page_copies, String
				.valueOf(_docPrefModel.getPrefsPrintPageCopies(mContext)));
		editor.putString(key_color_space, _docPrefModel
				.getPrefsPrintColorSpaceType(mContext).toString());
		if (_docPrefModel.getPrefsCollateOnOff(mContext)) {
			editor.putString(key_collate, "On");
		} else {
			editor.putString(key_collate, "Off");
		}

		editor.putString(key_duplex, _docPrefModel
				.getPrefsDuplexSimplex(mContext).toString());
		editor.putString(key_media, _docPrefModel
				.getPrefsPrintMediaType(mContext).toString());
		editor.putString(key_nup, _docPrefModel.getPrefsPrintNUpType(mContext)
				.toString());
		// commit writes synchronously, so the values are stored before createPrintJob runs.
		editor.commit();
	}

	/**
	 * Decodes an asset into a Bitmap. On IOException it shows an alert and returns null;
	 * decodeStream also returns null for data it cannot decode, and the caller stops in both
	 * cases.
	 */
	public Bitmap readImageFromAsset(String assetFilename) {
		Bitmap bitmap = null;
		InputStream is = null;

		try {
			is = getResources().getAssets().open(assetFilename);
			bitmap = BitmapFactory.decodeStream(is);

		} catch (IOException e) {
			showAlertNoFinish(this, getString(R.string.err_print_title_print),
					getString(R.string.err_edit_msg_editerror));
			Log.e("ReadImageError", "" + e.toString());
			bitmap = null;
		} finally {
			Util.close(is);
		}

		return bitmap;

	}

	/**
	 * Saves the bitmap as a PNG under the fixed test name in the external cache, replacing any old
	 * copy, and returns its path. Any exception, including one from a null cache directory, shows
	 * an alert and returns null.
	 */
	public String writeImageToStrage(Bitmap bitmap) {
		String filePath = null;
		String path;
		try {
			path = getExternalCacheDir().getAbsolutePath();
			File f = new File(path + "/" + testImageFilename);
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();

			filePath = path + "/" + testImageFilename;

		} catch (Exception e) {
			showAlertNoFinish(this, getString(R.string.err_print_title_print),
					getString(R.string.err_edit_msg_editerror));
			Log.e("WriteImageError", "" + e.toString());
			filePath = null;
		}

		return filePath;

	}

	/**
	 * Opens the manual URL with any app that handles VIEW; if none can, an alert is shown instead.
	 */
	public void openManual() {
		try {
			Uri uri = Uri.parse(SelectPrinterInfo.getManualURL(this));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {

			showAlertNoFinish(this,
					getString(R.string.err_snmp_title_intent),
					getString(R.string.err_snmp_msg_intent));

		}
	}

	/**
	 * Removes everything up to and including URL_SCHEME, then up to and including URL_HOST, and
	 * splits the rest at the last slash. For example, scheme + host + "/a/b/file.bin" gives the
	 * directory "/a/b" and the filename "file.bin". The remainder must contain a slash, since a
	 * lastIndexOf result of -1 makes substring throw.
	 */
	public void analyzeUrl(String url) {
		String withoutScheme;
		StringBuffer urlBuffer = new StringBuffer(url);
		if (urlBuffer.indexOf(URL_SCHEME) != -1) {
			withoutScheme = urlBuffer.substring(urlBuffer.indexOf(URL_SCHEME)
					+ URL_SCHEME.length(), urlBuffer.length());
		} else {
			withoutScheme = urlBuffer.toString();
		}
		Log.d(TAG, "URL1 : " + withoutScheme);

		String path;
		StringBuffer withoutSchemeBuffer = new StringBuffer(withoutScheme);
		if (withoutSchemeBuffer.indexOf(URL_HOST) != -1) {
			path = withoutSchemeBuffer.substring(
					withoutSchemeBuffer.indexOf(URL_HOST) + URL_HOST.length(), withoutSchemeBuffer
							.length());
		} else {
			path = withoutSchemeBuffer.toString();
		}
		Log.d(TAG, "URL2 : " + path);

		directory = path.substring(0, path.lastIndexOf("/"));
		Log.d(TAG, "Directory : " + directory);
		filename = path.substring(path.lastIndexOf("/") + 1, path.length());
		Log.d(TAG, "Filename : " + filename);

	}

	/**
	 * Pressing OK cancels the dialog and then finishes the activity, so this suits errors that
	 * leave the screen with nothing to show.
	 */
	public void showAlert(Context con, String message) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(con);
		dlg.setMessage(message);
		dlg.setPositiveButton(this.getString(R.string.searchtext_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						finish();
					}
				});
		dlg.show();
	}

	/**
	 * Passing null as the title gives a dialog with only a message; OK just closes it.
	 */
	public void showAlertNoFinish(Context con, String title, String message) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(con);
		if (title != null) {
			dlg.setTitle(title);
		}
		dlg.setMessage(message);
		dlg.setPositiveButton(getString(R.string.searchtext_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		dlg.show();
	}

	/**
	 * Rename dialog with an EditText limited to 64 characters and prefilled with the current name;
	 * OK is disabled while the field is empty. Both buttons go to this activity's onClick, which
	 * reads nameEdit.
	 */
	public void showChangeDialog(Context con, String message) {
		final AlertDialog dlg;
		InputFilter[] inputFilter = new InputFilter[] { new InputFilter.LengthFilter(
				64) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message);
		builder.setNegativeButton(getString(R.string.searchtext_cancel), this);
		builder.setPositiveButton(getString(R.string.searchtext_ok), this);
		builder.setCancelable(true);
		// The dialog is created first so the watcher can reach its OK button, and it is declared
		// final so the anonymous class can capture it.
		dlg = builder.create();
		nameEdit = new EditText(this);
		// The initial text is set before the watcher is added, so it does not fire the callback
		// before the dialog is shown and its buttons exist.
		nameEdit.setText(printerName);
		nameEdit.setFilters(inputFilter);
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		nameEdit.addTextChangedListener(new TextWatcher() {
			// 文字列を変更する直前に呼び出される
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// 文字列が変更された直後に呼び出される
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// 文字列が変更された後に呼び出される
			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() == 0) {
					dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							false);
				} else {
					dlg.getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(true);
				}
			}
		});
		dlg.setView(nameEdit);
		dlg.show();

	}

	/**
	 * Cancelling a dialog needs no extra action here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Handles the rename dialog's buttons: Cancel closes it, and OK saves the typed text and
	 * redraws the screen.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.cancel();
		}
		if (which == DialogInterface.BUTTON_POSITIVE) {
			setPrinterNameAndReload(nameEdit.getText().toString());
		}
	}

	/**
	 * Saves the name under the key that loadNameFromPref reads, then redraws from the stored
	 * snmpStatus without a new SNMP request.
	 */
	public void setPrinterNameAndReload(String name) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SelectPrinterInfo.KEY_PRINTER_USB_MDL, name);
		editor.commit();
		loadProcess();
	}

	// ----------
	// for async
	// ----------

	@Override
	public void onSNMPCompleted(SnmpStatus _snmpStatus) {
		// A reply replaces snmpStatus and triggers a redraw only when it has no error. The task
		// reference and spinner are cleared either way, so a later reload can start a new request.
		if (!checkSnmpError(ip, this, _snmpStatus)) {
			snmpStatus = _snmpStatus;
			loadProcess();
		}
		snmptask = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * Shows at most one spinner at a time. Touches outside do not dismiss it, and with
	 * finishOnCanceled a cancel, such as the back key, finishes the activity.
	 */
	public void showProgressDialog(boolean finishOnCanceled) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.dlg_addprinter_msg_progress));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
			if (finishOnCanceled) {
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
			}
			progressDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an in-flight request and dismisses the spinner so neither outlives the activity.
		if (snmptask != null) {
			snmptask.cancel(true);
			snmptask = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public void onClickedIPAddress(View v) {
		String ipAddress = "http://" + ip + "/";
		Uri uri = Uri.parse(ipAddress);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
}

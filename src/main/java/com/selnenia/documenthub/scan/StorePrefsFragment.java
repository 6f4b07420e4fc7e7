/*
 * Builds the scan storage settings screen from an XML preference resource, then fills its
 * cloud-service and OCR output-type lists from a JSON reply that AsyncGetCSBAndOCRRequest delivers
 * through onServiceCompleted. That callback, or a direct loadProcess(null) when no fetch is made,
 * drives loadProcess. loadProcess parses the reply into the *FromCSB lists, rebuilds the list
 * entries, prunes stale selections, registers listeners and dismisses the progress dialog. After
 * that, the change listeners keep the OCR type, the chosen services and the dependent OCR options
 * consistent, and reject an OCR type with no service selected. onPause and onResume remove and
 * re-add the shared-preference listener, and restart the fetch if it was interrupted before it
 * finished.
 */
package com.selnenia.documenthub.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.csb.CSBLoginActivity;
import com.selnenia.documenthub.csb.CSBScan;
import com.selnenia.documenthub.csb.CSBServicesActivity;
import com.selnenia.documenthub.scan.favorite.EditFavoriteActivity;
import com.selnenia.documenthub.utils.MyPreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is retained, so task, the parsed lists and the finished flag survive configuration
 * changes. context is cleared in onPause and onDestroyView and restored in onResume.
 */
public class StorePrefsFragment extends PreferenceFragment implements ServiceCompleteListener {

	/**
	 * Maximum number of characters in the file name field, counted after the character filter in
	 * setDocNameFilter has run.
	 */
	final int MAX_NAME_LENGTH = 32;

	/**
	 * Shared-preference keys. Several methods also use the same keys as string literals, so a
	 * renamed key must be changed in both places.
	 */
	public final String PREF_SCAN_OCR_FILE_TYPE = "ScanOCRFileType";
	public final String PREF_SCAN_LANGUAGE = "ScanOCRLanguage";
	public final String PREF_SCAN_BLANK_PAGE_REMOVABLE = "ScanBlankPageRemovable";
	public final String PREF_SCAN_ENHANCEMENT = "ScanImageEnhancement";
	public final String PREF_SCAN_FILE_NAME = "ScanFileName";
	/**
	 * Field names read from each entry of the "services" array and the "ocr" object's output
	 * array.
	 */
	public final String CSB_JSON_INDEX_NAME = "name";
	public final String CSB_JSON_INDEX_ID = "id";
	public final String OCR_JSON_INDEX_MEDIA_TYPE = "mediaType";
	public final String OCR_JSON_INDEX_DISPLAY_NAME = "displayName";
	public final String KEY_OCR_TYPES_OUTPUT = "output";
	/**
	 * At most one spinner exists at a time; the field is null whenever none is showing.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * The running fetch, or null. getCSBAndOCREntry starts a new one only when this is null, and
	 * loadProcess, onPause and onDestroy reset it.
	 */
	private AsyncGetCSBAndOCRRequest task = null;
	/**
	 * Labels and stored values for the OCR type list, kept index-aligned. Index 0 is always the
	 * "off" choice from setDefaultFileType, followed by the types from the reply.
	 */
	private ArrayList<String> fileTypeNameList = new ArrayList<String>();
	private ArrayList<String> fileTypeFormatList = new ArrayList<String>();
	/**
	 * Parsed from the reply. Null means the key was missing, the reply was null or parsing failed,
	 * and loadProcess treats that differently from an empty list.
	 */
	private ArrayList<String> fileTypeNameListFromCSB = new ArrayList<String>();
	private ArrayList<String> fileTypeFormatListFromCSB = new ArrayList<String>();
	private ArrayList<String> csbNameListFromCSB = new ArrayList<String>();
	private ArrayList<String> csbIdListFromCSB = new ArrayList<String>();	
	/**
	 * Set at the end of loadProcess. While it is false, onResume restarts the fetch and onPause
	 * cancels it instead of removing the listener.
	 */
	private boolean isCSBInfoCollectionFinished = false;
	/**
	 * Set when onPause removes the shared-preference listener, so that onResume registers it
	 * again.
	 */
	private boolean isUnregistered = false;
	private Context context;
	private SharedPreferences sharedPrefs;
	private PreferenceScreen root;

	/**
	 * Holds the single-mode save preference while it is detached because the user is not logged
	 * in, so that loadProcess can add it back after login.
	 */
	Preference saveto = null;
	/**
	 * The last reply, reused by the shared-preference listener to re-run loadProcess when the
	 * service selection changes.
	 */
	private JSONObject csbJsonObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getActivity();
		context.setTheme(android.R.style.Theme_Holo);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.store_setting_preference);

		// Retaining the instance keeps task and the parsed lists across configuration changes, so
		// this onCreate is not repeated then.
		setRetainInstance(true);

		root = getPreferenceScreen();
		sharedPrefs = getPreferenceScreen().getSharedPreferences();
		// Seeds the type lists with "off" so the list has an entry before any reply arrives.
		setDefaultFileType();

		// In single-service mode, the multi-select preference is replaced by a plain preference at
		// the same position. Clicking it opens CSBServicesActivity with REQUEST_CODE 2.
		if (!CSBScan.SAVE_TO_CSB_MULTIPLE) {
			Preference saveToCSB = findPreference("ScanSaveCSBCloud");
			int order = saveToCSB.getOrder();
			root.removePreference(saveToCSB);

			Preference selectCSB = new Preference(context);
			selectCSB.setKey("ScanSaveCSBCloud_Single");
			selectCSB.setTitle(R.string.frg_scan_title_saveToCSB);
			selectCSB.setOrder(order);
			root.addPreference(selectCSB);
			selectCSB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent nextActivity = new Intent(getActivity(), CSBServicesActivity.class);
					nextActivity.putExtra("REQUEST_CODE", 2);
					startActivity(nextActivity);
					return true;
				}
			});
		}

		// isFromCamera is read here, so it must be set before onCreate runs. From the camera on a
		// release before KitKat, no fetch is made and loadProcess runs at once with null, which
		// leaves only the "off" type.
		if (!isFromCamera || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getCSBAndOCREntry((Activity) context);
			showProgressDialog();
		}else{
			loadProcess(null);
		}
		// The file name field is removed when the host is EditFavoriteActivity.
		if(context instanceof EditFavoriteActivity) {
			Preference filename = findPreference(PREF_SCAN_FILE_NAME);
			root.removePreference(filename);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so the fragment keeps no activity reference once its view is gone.
		context = null;
	}

	/**
	 * The character filter runs before the length filter, so the limit of MAX_NAME_LENGTH counts
	 * only the characters that survive.
	 */
	public void setDocNameFilter() {
		EditTextPreference editTextPreference = (EditTextPreference) findPreference(PREF_SCAN_FILE_NAME);
		if (editTextPreference != null) {
			EditText et = editTextPreference.getEditText();
			InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_NAME_LENGTH);
			InputFilter inputFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

					int exceptionChar[] = { 0x22, 0x2a, 0x2f, 0x3a, 0x3c, 0x3e, 0x3f, 0x5c, 0x7c };
					StringBuilder filteredStringBuilder = new StringBuilder();

					// Keeps only characters from 0x20 through 0x7e that are not in exceptionChar.
					// For example, "café" becomes "caf".
					for (int i = start; i < end; i++) {
						char currentChar = source.charAt(i);
						if (currentChar < 0x20) {
							continue;
						} else if (currentChar > 0x7e) {
							continue;
						} else if (isContainChar(exceptionChar, currentChar)) {
							continue;
						}
						filteredStringBuilder.append(currentChar);
					}

					String s = filteredStringBuilder.toString();
					CharSequence sequence = s;
					// For styled input, the source spans are copied onto the filtered text.
					if (source instanceof Spanned || source instanceof Spannable) {
						SpannableString filteredSpannableString = new SpannableString(sequence);
						TextUtils.copySpansFrom((Spanned) source, start, s.length(), null, filteredSpannableString, 0);
						sequence = filteredSpannableString;
					}
					return sequence;
				}
			};
			et.setFilters(new InputFilter[] { inputFilter, lengthFilter });
		}
	}

	/**
	 *
	 * <dl>
	 * <dt>isContainChar</dt>
	 * <dd>check char contain.</dd>
	 * </dl>
	 */
	public static boolean isContainChar(int[] chars, char target) {
		// Each int is cast to char before the comparison, so entries are matched as single UTF-16
		// code units.
		for (int i = 0; i < chars.length; i++) {
			if ((char) chars[i] == target) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends rather than replaces, so callers that rebuild the list clear it first, as
	 * loadProcess does. Pairs are taken up to the length of the shorter array.
	 */
	public void setDefaultFileType() {
		String FILENAME_OFF = getString(R.string.frg_scan_msg_ocr_off);
		String[] defaultFileName = { FILENAME_OFF };
		String[] defaultFileType = { "off" };
		for (int i = 0; i < Math.min(defaultFileName.length, defaultFileType.length); i++) {
			fileTypeNameList.add(defaultFileName[i]);
			fileTypeFormatList.add(defaultFileType[i]);
		}
	}

	/**
	 *
	 * <dl>
	 * <dt>getCSBAndOCREntry</dt>
	 * <dd>This method starts task of api request.</dd>
	 * </dl>
	 */
	public void getCSBAndOCREntry(Activity activity) {
		// Prevents a second concurrent fetch. The reply comes back through onServiceCompleted
		// because this fragment is passed as the listener.
		if (task == null) {
			task = new AsyncGetCSBAndOCRRequest(activity, this);
			task.owner = activity;
			task.execute("");
		}
	}

	/**
	 * The reply is cached before loadProcess, so later changes to the service selection can
	 * rebuild the screen without a new fetch.
	 */
	@Override
	public void onServiceCompleted(JSONObject ret) {
		csbJsonObject = ret;
		loadProcess(ret);
	}

	/**
	 * Applies a reply, or null, to the screen. The shared-preference listener calls it again, so
	 * each step has to work on a screen that is already configured.
	 */
	public void loadProcess(JSONObject ret) {
		// Clearing task lets a later onResume start a new fetch if one is needed.
		task = null;
		setService(ret);

		MultiSelectListPreference saveCSBPreference = (MultiSelectListPreference) findPreference("ScanSaveCSBCloud");
		// In multi mode, null lists remove the selector. An empty "services" array keeps the
		// selector with no entries.
		if (CSBScan.SAVE_TO_CSB_MULTIPLE) {
			if (csbNameListFromCSB != null && csbIdListFromCSB != null) {
				saveCSBPreference.setEntries(csbNameListFromCSB.toArray(new String[0]));
				saveCSBPreference.setEntryValues(csbIdListFromCSB.toArray(new String[0]));
			} else {
				root.removePreference(findPreference("ScanSaveCSBCloud"));
				saveCSBPreference = null;
			}
		} else {
			// In single mode without login, the preference is detached and kept in saveto.
			// saveCSBPreference is nulled so the pruning and OCR checks below are skipped.
			if (!CSBAccess.checkCSBLogin(context)) {
				Preference pref = findPreference("ScanSaveCSBCloud_Single");
				if (pref != null) {
					root.removePreference(pref);
					saveto = pref;
				}
				saveCSBPreference = null;
			} else {
				if (saveto != null) {
					root.addPreference(saveto);
				}
			}
		}

		// Rebuilds the list as "off" followed by the reply's types. With null lists, only "off"
		// remains.
		fileTypeNameList.clear();
		fileTypeFormatList.clear();
		setDefaultFileType();
		if (fileTypeNameListFromCSB != null && fileTypeFormatListFromCSB != null) {
			fileTypeNameList.addAll(fileTypeNameListFromCSB);
			fileTypeFormatList.addAll(fileTypeFormatListFromCSB);
		}

		ListPreference fileTypePreference = (ListPreference) findPreference("ScanOCRFileType");
		String[] ocrentries = fileTypeNameList.toArray(new String[fileTypeNameList.size()]);
		String[] ocrentryValues = fileTypeFormatList.toArray(new String[fileTypeFormatList.size()]);
		fileTypePreference.setEntries(ocrentries);
		fileTypePreference.setEntryValues(ocrentryValues);
		fileTypePreference.setDefaultValue("off");
		// A stored type that the new entries no longer offer falls back to "off".
		if (!Arrays.asList(fileTypePreference.getEntryValues()).contains(fileTypePreference.getValue())) {
			fileTypePreference.setValue("off");
		}

		setDocNameFilter();

		// Drop selected services that are no longer offered
		if (saveCSBPreference != null) {
			// Example: with {a, b} selected and offered ids [a, c], the selection becomes {a}.
			// With no values or no entries, the selection becomes empty.
			String[] entryValues = (String[]) saveCSBPreference.getEntryValues();
			Set<String> currentService = saveCSBPreference.getValues();
			HashSet<String> newValues = new HashSet<String>();
			if (currentService != null && entryValues != null) {
				for (String current : currentService) {
					if (isContained(current, entryValues)) {
						newValues.add(current);
					}
				}
			}
			saveCSBPreference.setValues(newValues);
		}

		// If the stored type is an OCR format while no service is selected, fileTypeChangeAction
		// shows the alert and returns false. The selection is then cleared and the three OCR
		// options are disabled.
		if (saveCSBPreference != null && !fileTypeChangeAction(sharedPrefs.getString(PREF_SCAN_OCR_FILE_TYPE, "off"))) {
			saveCSBPreference.setValues(new HashSet<String>());
			ListPreference ocrLangPreference = (ListPreference) findPreference(PREF_SCAN_LANGUAGE);
			CheckBoxPreference imageEnhancePreference = (CheckBoxPreference) findPreference(PREF_SCAN_ENHANCEMENT);
			CheckBoxPreference removeBlankPreference = (CheckBoxPreference) findPreference("ScanRemoveBlankPage");
			if (ocrLangPreference != null) {
				ocrLangPreference.setEnabled(false);
			}
			if (imageEnhancePreference != null) {
				imageEnhancePreference.setEnabled(false);
			}
			if (removeBlankPreference != null) {
				removeBlankPreference.setEnabled(false);
			}
		}

		// Same camera-before-KitKat condition under which onCreate skips the fetch.
		if (isFromCamera && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// camera settings((OCR_FileType, OCR_Language,
			// EnhancePicture, RemoveBlankPage )
			Preference pref = root.findPreference("ScanOCRFileType");
			if (pref != null) {
				root.removePreference(pref);
			}
			pref = root.findPreference("ScanOCRLanguage");
			if (pref != null) {
				root.removePreference(pref);
			}
			pref = root.findPreference("ScanImageEnhancement");
			if (pref != null) {
				root.removePreference(pref);
			}
			pref = root.findPreference("ScanRemoveBlankPage");
			if (pref != null) {
				root.removePreference(pref);
			}
		}

		// Summaries are refreshed after the entries change, so they show labels for the current
		// values.
		MyPreferencesManager.updateSummary(getPreferenceScreen(), context);
		setListener();
		// Set only after the listeners are attached, which tells onPause to remove the listener
		// rather than cancel the fetch.
		isCSBInfoCollectionFinished = true;

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 *
	 * <dl>
	 * <dt>isContained</dt>
	 * <dd>array or list contained　check.</dd>
	 * </dl>
	 */
	public boolean isContained(String value, String[] list) {
		// Linear search by equals. Every element of list must be non-null; a null value gives
		// false.
		boolean result = false;
		for (String elem : list) {
			if (elem.equals(value)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * A null reply or a JSONException sets all four lists to null. A failure in setOCRService
	 * therefore also discards service lists that were already parsed.
	 */
	public void setService(JSONObject ret) {
		try {
			if (ret != null) {
				setCSBService(ret);
				setOCRService(ret);
			} else {
				Log.d("ScanPrefsFragment", "CSB and FileType = null");
				csbNameListFromCSB = null;
				csbIdListFromCSB = null;
				fileTypeNameListFromCSB = null;
				fileTypeFormatListFromCSB = null;
			}
		} catch (JSONException e) {
			Log.d("ScanPrefsFragment", "JSONException");
			csbNameListFromCSB = null;
			csbIdListFromCSB = null;
			fileTypeNameListFromCSB = null;
			fileTypeFormatListFromCSB = null;
		}
	}

	/**
	 *
	 * <dl>
	 * <dt>setCSBService</dt>
	 * <dd>This method parse response JSON then set data to "csbNameListFromCSB"
	 * and "csbIdListFromCSB".</dd>
	 * </dl>
	 */
	public void setCSBService(JSONObject ret) throws JSONException {
		// Fresh lists on each call, so a reply replaces earlier data rather than extending it. A
		// missing "services" key sets both lists to null.
		csbNameListFromCSB = new ArrayList<String>();
		csbIdListFromCSB = new ArrayList<String>();

		if (ret.has("services")) {
			JSONArray csbJsonArray = ret.getJSONArray("services");
			for (int i = 0; i < csbJsonArray.length(); i++) {
				// Name and id are appended together, so index i refers to the same service in both
				// lists. A missing field throws JSONException, which setService handles.
				csbNameListFromCSB.add(csbJsonArray.getJSONObject(i).getString(CSB_JSON_INDEX_NAME));
				csbIdListFromCSB.add(csbJsonArray.getJSONObject(i).getString(CSB_JSON_INDEX_ID));
			}
		} else {
			// if not exists
			Log.d("ScanPrefsFragment", "CSB = null : Key is not exist");
			csbNameListFromCSB = null;
			csbIdListFromCSB = null;
		}
	}

	/**
	 *
	 * <dl>
	 * <dt>setOCRService</dt>
	 * <dd>This method parse response JSON then set data to
	 * "fileTypeNameFromCSB" and "fileTypeFormatListFromCSB".</dd>
	 * </dl>
	 */
	public void setOCRService(JSONObject ret) throws JSONException {
		// Keeps only output types whose mediaType CSBScan.acceptableFormat accepts. displayName
		// becomes the label and mediaType the stored value.
		fileTypeNameListFromCSB = new ArrayList<String>();
		fileTypeFormatListFromCSB = new ArrayList<String>();

		JSONObject fileTypeJsonObject;
		JSONArray fileTypeJsonArray;

		// A missing "ocr" object or output array sets both lists to null.
		if (ret.has("ocr")) {
			fileTypeJsonObject = ret.getJSONObject("ocr");
			if (fileTypeJsonObject.has(KEY_OCR_TYPES_OUTPUT)) {
				fileTypeJsonArray = fileTypeJsonObject.getJSONArray(KEY_OCR_TYPES_OUTPUT);
				for (int i = 0; i < fileTypeJsonArray.length(); i++) {
					if (CSBScan.acceptableFormat(fileTypeJsonArray.getJSONObject(i).getString(OCR_JSON_INDEX_MEDIA_TYPE))) {
						fileTypeNameListFromCSB.add(fileTypeJsonArray.getJSONObject(i).getString(OCR_JSON_INDEX_DISPLAY_NAME));
						fileTypeFormatListFromCSB.add(fileTypeJsonArray.getJSONObject(i).getString(OCR_JSON_INDEX_MEDIA_TYPE));
					}
				}
			} else {
				// if not exists
				fileTypeNameListFromCSB = null;
				fileTypeFormatListFromCSB = null;
				Log.d("ScanPrefsFragment", "FileType = null : Key is not exist");
			}
		} else {
			// if not exists
			fileTypeNameListFromCSB = null;
			fileTypeFormatListFromCSB = null;
			Log.d("ScanPrefsFragment", "FileType = null : Key is not exist");
		}
	}

	/**
	 * Set by the host before onCreate. Together with the release check, it decides whether the
	 * fetch runs and whether the OCR preferences are removed.
	 */
	public boolean isFromCamera = false;

	/**
	 * Cancels an unfinished fetch and closes the spinner so that neither outlives the fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			task.cancel(true);
		}
		task = null;

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * context is restored here because onPause clears it. A fetch that onPause cancelled before it
	 * finished is restarted under the same condition as in onCreate.
	 */
	@Override
	public void onResume() {
		super.onResume();
		context = getActivity();
		if (!isCSBInfoCollectionFinished) {
			if (!isFromCamera || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getCSBAndOCREntry((Activity) context);
				showProgressDialog();
			}
		}

		// onPause removes the listener only after loading has finished, so it is re-registered
		// only in that case.
		if (isUnregistered) {
			if (isCSBInfoCollectionFinished) {
				setListener();
			}
		}
		checkOCRFileType();
		MyPreferencesManager.updateSummary(getPreferenceScreen(), context);
	}

	/**
	 * When the stored type is "off" but the list preference still holds another value, the
	 * preference is forced to "off" and its summary is updated to match storage.
	 */
	private void checkOCRFileType() {
		boolean isOCROff = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SCAN_OCR_FILE_TYPE, "off").equals("off");
		if (isOCROff) {
			ListPreference ocrFileType = (ListPreference) root.findPreference(PREF_SCAN_OCR_FILE_TYPE);
			if (ocrFileType != null) {
				String val = ocrFileType.getValue();
				if (val != null && !val.equals("off")) {
					ocrFileType.setValue("off");
					ocrFileType.setSummary(ocrFileType.getEntry());
				}
			}
		}
	}

	/**
	 * Before loading finishes, the fetch is cancelled and the flag stays false, so onResume starts
	 * it again. After loading, only the shared-preference listener is removed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isCSBInfoCollectionFinished) {
			unsetListener();
			isUnregistered = true;
		} else {
			if (task != null) {
				task.cancel(true);
			}
			task = null;

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		// Open dialogs are closed before context is released.
		dialogCancel();
		context = null;
	}

	/**
	 *
	 * <dl>
	 * <dt>dialogCancel</dt>
	 * <dd>Dismisses open preference dialogs so that no dialog window
	 * leaks while the fragment is paused.</dd>
	 * </dl>
	 */
	public void dialogCancel() {
		// Only direct children of root are checked, and each is looked up again by its key.
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			String key = root.getPreference(i).getKey();
			Preference pref = findPreference(key);
			if (pref instanceof DialogPreference) {
				Dialog dialog = ((DialogPreference) pref).getDialog();
				if (dialog != null) {
					dialog.dismiss();
					dialog.cancel();
				}
			}
		}
	}

	/**
	 *
	 * <dl>
	 * <dt>setListener</dt>
	 * <dd>This method set listener to each preference.</dd>
	 * </dl>
	 */
	public void setListener() {
		// Called from loadProcess, which can run more than once, and from onResume after the
		// listener was removed.
		sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
		Preference pref = findPreference(PREF_SCAN_FILE_NAME);
		if (pref != null) {
			pref.setOnPreferenceChangeListener(preflisterer);
			pref.setOnPreferenceClickListener(clicklistener);
		}
		if (findPreference("ScanSaveCSBCloud") != null) {
			findPreference("ScanSaveCSBCloud").setOnPreferenceChangeListener(preflisterer);
		}
		pref = findPreference(PREF_SCAN_OCR_FILE_TYPE);
		if (pref != null) {
			pref.setOnPreferenceClickListener(ocrClickListener);
			// Rejects an OCR type in three cases. Before KitKat outside camera mode, when
			// "ScanFormatType" (default "image/jpeg") is not "application/pdf". From KitKat on
			// outside camera mode, when the format is "image/png". Or when fileTypeChangeAction
			// fails. Returning false keeps the stored value, and choosing "off" disables the OCR
			// options.
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean result = false;
					if (!newValue.equals("off")) {
						String fType = PreferenceManager.getDefaultSharedPreferences(context).getString("ScanFormatType", "image/jpeg");
						if (!isFromCamera && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !fType.equals("application/pdf")) {
							showPDFAlert(context);
							return result;
						} else if (!isFromCamera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fType.equals("image/png")) {
							String msg = context.getString(R.string.err_ocr_langtype);
							showAlert(context, context.getString(R.string.err_ocr_langtype_title), msg);
							return result;
						} else {
							if (!fileTypeChangeAction((String) newValue)) {
								return result;
							}
							setEnableOCRPreferences(true);
						}
					} else {
						setEnableOCRPreferences(false);
					}
					return true;
				}
			});
		}

		// With OCR off, the dependent options start disabled, unless the user is not logged in
		// (see setEnableOCRPreferences).
		boolean isOCROff = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SCAN_OCR_FILE_TYPE, "off").equals("off");
		if (isOCROff) {
			setEnableOCRPreferences(false);
		}

		// Clicks on the OCR options go through the login check in ocrClickListener.
		pref = findPreference(PREF_SCAN_LANGUAGE);
		if (pref != null)
			pref.setOnPreferenceClickListener(ocrClickListener);

		pref = findPreference("ScanRemoveBlankPage");
		if (pref != null)
			pref.setOnPreferenceClickListener(ocrClickListener);

		pref = findPreference(PREF_SCAN_ENHANCEMENT);
		if (pref != null)
			pref.setOnPreferenceClickListener(ocrClickListener);
	}

	/**
	 * Without login, all three options stay enabled whatever enabled says, so a click reaches
	 * ocrClickListener and opens the login screen. With login, they follow enabled.
	 */
	private void setEnableOCRPreferences(boolean enabled) {
		Preference ocrLang = findPreference(PREF_SCAN_LANGUAGE);
		Preference removeBP = findPreference("ScanRemoveBlankPage");
		Preference imageEnh = findPreference(PREF_SCAN_ENHANCEMENT);
		if (!CSBAccess.checkCSBLogin(context)) {
			// 未ログイン時
			if (ocrLang != null) {
				ocrLang.setEnabled(true);
			}
			if (removeBP != null) {
				removeBP.setEnabled(true);
			}
			if (imageEnh != null) {
				imageEnh.setEnabled(true);
			}
		} else {
			// ログイン時
			if (ocrLang != null) {
				ocrLang.setEnabled(enabled);
			}
			if (removeBP != null) {
				removeBP.setEnabled(enabled);
			}
			if (imageEnh != null) {
				imageEnh.setEnabled(enabled);
			}
		}
	}

	/**
	 * Only the shared-preference listener is removed. Listeners set on individual preferences stay
	 * attached.
	 */
	public void unsetListener() {
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Refreshes the summary for each changed key. A change to the service selection re-runs
	 * loadProcess with the cached reply to re-check the OCR settings.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			MyPreferencesManager.updateSummary(getPreferenceScreen(), key, context);
			if (key.equals("ScanSaveCSBCloud")) {
				loadProcess(csbJsonObject);
			}
		}
	};

	/**
	 * Dispatches by key, and any other key is accepted. newValue is cast to a String for the type
	 * and name keys and to a Set for the services key.
	 */
	private Preference.OnPreferenceChangeListener preflisterer = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return preference.getKey().equals(PREF_SCAN_OCR_FILE_TYPE) ? fileTypeChangeAction((String) newValue)
					: preference.getKey().equals("ScanSaveCSBCloud") ? saveToCSBChangeAction((Set<String>) newValue)
							: preference.getKey().equals(PREF_SCAN_FILE_NAME) ? filenameChangeAction((String) newValue) : true;
		}

	};

	/**
	 * Moves the caret to the end of the current file name.
	 */
	private Preference.OnPreferenceClickListener clicklistener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// move the caret to the end of the text
			moveCursor((EditTextPreference) preference);
			return true;
		}
	};

	/**
	 * Without login, starts CSBLoginActivity on the host activity for a result with
	 * REQUEST_CSB_LOGIN and returns false. With login, it returns true.
	 */
	private Preference.OnPreferenceClickListener ocrClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (!CSBAccess.checkCSBLogin(context)) {
				Intent intent = new Intent(context, CSBLoginActivity.class);
				((Activity) context).startActivityForResult(intent, REQUEST_CSB_LOGIN);
				return false;
			}
			return true;
		}
	};

	/**
	 * Request code for the login screen, whose result goes to the host activity.
	 */
	static final int REQUEST_CSB_LOGIN = 10;

	private void moveCursor(EditTextPreference copiesPreference) {
		EditText et = copiesPreference.getEditText();
		et.setSelection(et.getText().toString().length());
	}

	/**
	 *
	 * <dl>
	 * <dt>fileTypeChangeAction</dt>
	 * <dd>This method check fileType is selected by user.</dd>
	 * </dl>
	 */
	public boolean fileTypeChangeAction(String newValue) {
		// Returns false only when newValue is an OCR type, the multi-select preference exists and
		// nothing is selected, after showing the alert. Otherwise, when that preference exists,
		// the three OCR options are enabled for OCR types and disabled for others. A null value or
		// an absent preference changes nothing and returns true.
		boolean result = true;

		if (newValue != null) {
			MultiSelectListPreference saveCSBPreference = (MultiSelectListPreference) findPreference("ScanSaveCSBCloud");
			ListPreference ocrLangPreference = (ListPreference) findPreference(PREF_SCAN_LANGUAGE);
			CheckBoxPreference imageEnhancePreference = (CheckBoxPreference) findPreference(PREF_SCAN_ENHANCEMENT);
			CheckBoxPreference removeBlankPreference = (CheckBoxPreference) findPreference("ScanRemoveBlankPage");

			if (saveCSBPreference != null) {
				if (CSBScan.isOCR(newValue)) {
					if (saveCSBPreference.getValues().size() == 0 || saveCSBPreference.getValues().isEmpty()) {
						showAlert(context);
						result = false;
					} else {
						if (ocrLangPreference != null) {
							ocrLangPreference.setEnabled(true);
							imageEnhancePreference.setEnabled(true);
							removeBlankPreference.setEnabled(true);
						}
					}
				} else {
					if (ocrLangPreference != null) {
						ocrLangPreference.setEnabled(false);
						imageEnhancePreference.setEnabled(false);
						removeBlankPreference.setEnabled(false);
					}
				}
			}
		}
		return result;
	}

	/**
	 *
	 * <dl>
	 * <dt>saveToCSBChangeAction</dt>
	 * <dd>This method check save to CSB is selected by user.</dd>
	 * </dl>
	 */
	public boolean saveToCSBChangeAction(Set<String> newValue) {
		// Example: if the stored type is an OCR format and newValue is empty, the alert is shown
		// and false keeps the old selection.
		boolean result = true;

		ListPreference fileTypePreference = (ListPreference) findPreference("ScanOCRFileType");
		if (CSBScan.isOCR(fileTypePreference.getValue()) && (newValue.isEmpty() || newValue.size() == 0)) {
			showAlert(context);
			result = false;
		}
		return result;
	}

	/**
	 *
	 * <dl>
	 * <dt>filenameChangeAction</dt>
	 * <dd>This method rejects a file name made only of white space.</dd>
	 * </dl>
	 */
	public boolean filenameChangeAction(String newValue) {
		boolean result = true;

		// Rejects only values made entirely of whitespace. "   " fails, while "" and " a" pass,
		// because the pattern needs at least one character and allows only whitespace.
		if (newValue.matches("^\\s+$")) {
			showAlert(context, "", getString(R.string.err_scan_msg_param));
			result = false;
		}
		return result;
	}

	/**
	 * Alert for an OCR type chosen while no service is selected.
	 */
	public void showAlert(Context con) {
		// OCR関連設定

		showAlert(con, con.getString(R.string.err_scan_title_filetypeAlert), con.getString(R.string.act_scan_msg_fileTypeAlert));
	}

	/**
	 * Alert for OCR chosen before KitKat while the scan format is not PDF.
	 */
	private void showPDFAlert(Context con) {
		showAlert(con, con.getString(R.string.err_ocr_langtype_title), con.getString(R.string.err_ocr_langtype_pdf));
	}

	public void showAlert(Context con, String title, String message) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(con);
		dlg.setMessage(message);
		// A title with zero length is omitted, as in the call from filenameChangeAction.
		if (title.length() != 0) {
			dlg.setTitle(title);
		}
		// The OK button only closes the alert.
		dlg.setPositiveButton(getString(R.string.searchtext_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dlg.show();
	}

	public void showProgressDialog() {
		// Only one spinner at a time. Touching outside does not cancel it, but cancelling it by
		// other means finishes the host activity.
		if (this.progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.frg_scan_msg_progress));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});
			progressDialog.show();
		}
	}
}

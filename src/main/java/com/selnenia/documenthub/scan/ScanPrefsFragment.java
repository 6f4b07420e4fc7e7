/*
 * Builds a scan-settings screen from an XML preference resource and keeps its summaries in step
 * with stored values. In onCreate, the document-name field is limited to 32 printable ASCII
 * characters, with characters such as slash, colon and quote removed; when hosted by
 * EditFavoriteActivity, that entry is removed instead. onResume refreshes the screen through
 * MyPreferencesManager and registers listeners. onPause unregisters the shared-preference
 * listener, closes open preference dialogs and drops the activity reference. Picking PNG, or JPEG
 * below KitKat, while CSBAccess reports a login, writes "off" to the OCR setting in the default
 * shared preferences.
 */
package com.selnenia.documenthub.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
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
import com.selnenia.documenthub.scan.favorite.EditFavoriteActivity;
import com.selnenia.documenthub.utils.MyPreferencesManager;

public class ScanPrefsFragment extends PreferenceFragment {

    private static final String TAG = "ScanPrefsFragment";

    /**
     * Host activity, set in onCreate and onResume and cleared in onPause and onDestroyView; the
     * alert, progress and format-change code reads it, so it is only usable while the fragment is
     * resumed.
     */
    private Context context;

    private PreferenceScreen root;

    private SharedPreferences sharedPrefs;

    /**
     * Applied by a length filter that runs after the character filter, so removed characters do
     * not count toward the limit.
     */
    final int MAX_NAME_LENGTH = 32;

    public final String PREF_SCAN_COLOR_SPACE = "ScanColorSpaceType";

    public final String PREF_SCAN_RESOLUTION = "ScanResolution";

    public final String PREF_SCAN_SOURCE_TYPE = "ScanSourceType";

    public final String PREF_SCAN_SIZE = "ScanSize";

    /**
     * Same key as the literal "ScanFileName" read in setDocNameFilter.
     */
    public final String PREF_SCAN_DOC_NAME = "ScanFileName";

    /**
     * Created lazily by showProgressDialog and dismissed in onDestroy.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set in onPause, so the next onResume knows the shared-preference listener was taken off.
     */
    private boolean isUnregistered = false;

    /**
     * The Holo theme is set on the host activity before super.onCreate and before the preferences
     * are added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Activity
        context = getActivity();
        // Theme
        context.setTheme(android.R.style.Theme_Holo);

        super.onCreate(savedInstanceState);

        // Create Preference, from XML file
        addPreferencesFromResource(R.xml.scan_setting_preference);

        // The fragment is not kept across configuration changes, so each new instance runs
        // onCreate and rebuilds the screen.
        this.setRetainInstance(false);

        // PreferenceScreen
        root = getPreferenceScreen();

        // Backs the change listener that refreshes summaries; the format listener reads the
        // default shared preferences instead.
        sharedPrefs = getPreferenceScreen().getSharedPreferences();

        // Filter FileName
        setDocNameFilter();

        // お気に入りの場合、ファイル名を非表示にする
        if (context instanceof EditFavoriteActivity) {
            Preference filename = findPreference(PREF_SCAN_DOC_NAME);
            // After removal, findPreference no longer finds this key, which is why setListener
            // skips the name listeners for the same host.
            root.removePreference(filename);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Release the activity reference
        context = null;
    }

    /**
     * Looks up the entry by literal key, so it must run while the name preference is still on the
     * screen, as onCreate does before any removal.
     */
    public void setDocNameFilter() {
        EditTextPreference editTextPreference = (EditTextPreference) findPreference("ScanFileName");
        EditText et = editTextPreference.getEditText();
        // 文字数制限
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_NAME_LENGTH);
        // 半角英数字記号1byte文字のみ入力可能
        InputFilter inputFilter = new InputFilter() {
            // Builds a replacement for the typed or pasted range, keeping only characters from
            // space (32) to tilde (126) that are not in the exclusion list. For example, pasting
            // "a/b?c" yields "abc", and a character outside that range such as "é" is dropped.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                int[] exceptionChar = new int[] {
                        34, // "
                        42, // *
                        47, // /
                        58, // :
                        60, // <
                        62, // >
                        63, // ?
                        92, // \
                        124 // |
                };
                final StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (currentChar >= ' ' && currentChar <= '~'
                            && !isContainChar(exceptionChar, currentChar)) {
                        filteredStringBuilder.append(currentChar);
                    }
                }
                final String destString = filteredStringBuilder.toString();
                CharSequence filteredSpannableString = destString;
                // When the input carries spans, spans from the source are copied onto the filtered
                // text starting at offset 0, so styling is not simply lost.
                if ((source instanceof Spanned) || (source instanceof Spannable)) {
                    SpannableString filteredSpannableStringBuilder = new SpannableString(
                            filteredSpannableString);
                    TextUtils.copySpansFrom((Spanned) source, start, destString.length(), null,
                            filteredSpannableStringBuilder, 0);
                    filteredSpannableString = filteredSpannableStringBuilder;
                }
                return filteredSpannableString;
            }
        };
        // setting
        InputFilter[] fillters = new InputFilter[] {
                inputFilter, lengthFilter
        };
        et.setFilters(fillters);
    }

    /**
     * Linear scan that casts each int to a char before comparing, so 47 matches '/'. Returns false
     * for an empty array.
     */
    public static boolean isContainChar(int[] sourceArray, char targetChar) {
        for (int i = 0; i < sourceArray.length; i++) {
            if ((char) sourceArray[i] == targetChar) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dismisses any progress dialog still showing, so its window does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-fetched because onPause cleared it, and the summary updates and setListener below
        // need a live context.
        context = getActivity();
        MyPreferencesManager.updateAll(getPreferenceScreen(), context);
        MyPreferencesManager.updateSummary(getPreferenceScreen(), context);
        setListener();

        // 一度unsetListenerしていたらsetListenerする
        if (isUnregistered) {
            setListener();
            isUnregistered = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed before dialogs are closed and the context is dropped, so no
        // summary update runs against a null context.
        unsetListener();
        isUnregistered = true;
        dialogCancel();
        // Release the activity reference
        context = null;
    }

    /**
     * Walks only the direct children of the root screen and resolves each by its key. Any open
     * DialogPreference dialog is dismissed and cancelled, so none stays attached to a paused
     * activity.
     */
    public void dialogCancel() {
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            String key = root.getPreference(i).getKey();
            Preference p = findPreference(key);
            if (p instanceof DialogPreference) {
                Dialog dialog = ((DialogPreference) p).getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            }
        }
    }

    public void setListener() {

        // Summaries are refreshed before registration, so values changed while paused show up even
        // though no change event arrives for them.
        MyPreferencesManager.updateSummary(getPreferenceScreen(), context);
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener);

        // formatを変更したときの処理
        findPreference("ScanFormatType")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the newly chosen format, which happens only when writing
                // the OCR setting fails.
                boolean result = true;

                final SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(ScanPrefsFragment.this.context);
                final String type = sp.getString("ScanOCRFileType", "off");

                // newValue is compared with MIME-type strings. OCR is only touched when CSB
                // reports a login and OCR is not already "off".
                if (newValue.equals("image/png") && CSBAccess.checkCSBLogin(context)
                        && !type.equals("off")) {
                    // OCRを切る
                    result = changeOCROff(sp);
                } else if (newValue.equals("image/jpeg") && CSBAccess.checkCSBLogin(context)
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !type.equals("off")) {
                    result = changeOCROff(sp);
                }
                return result;
            }
        });

        // The name listeners are skipped for favourites because onCreate removed that entry there.
        if (!(context instanceof EditFavoriteActivity)) {
            // filenameを変更したときの処理(変更後の文字列の空白判定
            findPreference(PREF_SCAN_DOC_NAME).setOnPreferenceChangeListener(preflisterer);

            // ドキュメント名をクリックしたときカーソルをMAXに移動するためのリスナ登録
            findPreference(PREF_SCAN_DOC_NAME).setOnPreferenceClickListener(clicklistener);
        }

    }

    /**
     * commit writes synchronously and reports success, so the format listener can veto its change
     * when the write fails.
     */
    private boolean changeOCROff(SharedPreferences sp) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("ScanOCRFileType", "off");
        if (edit.commit()) {
            return true;
        } else {
            Log.e(TAG, "Cannot change OCRFileType.");
            return false;
        }
    }

    public void unsetListener() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Puts the caret after the last character of the current name.
     */
    private void moveCursor(EditTextPreference copiesPreference) {
        EditText et = copiesPreference.getEditText();
        et.setSelection(et.getText().toString().length());
    }

    /**
     * The pattern matches only strings made entirely of one or more whitespace characters. "   "
     * shows an alert and is rejected, while "" does not match and is accepted.
     */
    public boolean filenameChangeAction(String newParam) {
        boolean filterResult = true;
        // 空欄であるかどうか
        if (newParam.matches("^\\s+$")) {
            // 空欄の場合アラート出す
            showAlert(context, "", getString(R.string.err_scan_msg_param));
            filterResult = false;
        }
        return filterResult;
    }

    /**
     * Shows the file-type alert, with its title and message taken from string resources.
     */
    public void showAlert(Context con) {
        showAlert(con, con.getString(R.string.err_scan_title_filetypeAlert),
                con.getString(R.string.act_scan_msg_fileTypeAlert));
    }

    /**
     * An empty title leaves the dialog without a title bar. The OK button only cancels the dialog.
     */
    public void showAlert(Context con, String title, String alertMessage) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(con);
        dlg.setMessage(alertMessage);
        if (title.length() != 0)
            dlg.setTitle(title);
        dlg.setPositiveButton(getString(R.string.searchtext_ok),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dlg.show();
    }

    /**
     * At most one dialog exists at a time, because later calls do nothing while the field is set.
     * Touching outside does not cancel it, but cancelling it, for example with Back, finishes the
     * host activity. It relies on context being set, so it belongs between onResume and onPause.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.frg_scan_msg_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ((Activity) context).finish();
                }
            });
            progressDialog.show();
        }
    }

    // preflisterer
    private Preference.OnPreferenceChangeListener preflisterer = new Preference.OnPreferenceChangeListener() {
        // Only the document-name key is checked; any other preference change is accepted
        // unchanged.
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().equals(PREF_SCAN_DOC_NAME)) {
                String newParam = (String) newValue;
                return filenameChangeAction(newParam);
            }
            return true;
        }
    };

    // click listener
    private Preference.OnPreferenceClickListener clicklistener = new Preference.OnPreferenceClickListener() {
        // Runs when the name entry is tapped, moving the caret in its edit text to the end of the
        // stored name.
        public boolean onPreferenceClick(Preference preference) {
            moveCursor((EditTextPreference) preference);
            return true;
        }
    };

    // sharedprefrence listener
    private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Refreshes the summary of just the changed key, using the context that is current at that
        // moment.
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            MyPreferencesManager.updateSummary(getPreferenceScreen(), key, context);
        }
    };
}

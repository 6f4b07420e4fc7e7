/*
 * Builds the print preview side panel: a one-row list showing the printer stored in
 * SelectPrinterInfo, a one-row print range summary whose dialog writes the range to the default
 * shared preferences, an NFC icon, and a print button. Printing starts in onClickPrint. It shows a
 * cancelable progress dialog and hands off through a worker thread to a Handler, which collects
 * the page images, trims them to the saved range, creates a job with PrintAccsessor and opens
 * InPrintingActivity. The file paths and host activity are static, so every instance shares them.
 * The host must implement ListFragmentListener, and orientation stays locked while either dialog
 * is open.
 */
package com.selnenia.documenthub.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.PrinterInfo;
import com.selnenia.documenthub.devices.SelectPrinterActivity;
import com.selnenia.documenthub.devices.SelectPrinterAdapter;
import com.selnenia.documenthub.devices.SelectPrinterInfo;
import com.selnenia.documenthub.print.utility.InPrintingActivity;
import com.selnenia.documenthub.print.utility.PreferenceModel;
import com.selnenia.documenthub.print.utility.PrintAccsessor;
import com.selnenia.documenthub.print.utility.PrintImage;
import com.selnenia.documenthub.print.utility.ePrintRangeType;
import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PreviewListFragment extends Fragment {

    /**
     * Static, so every instance and every recreation of this fragment sees the same values;
     * onCreate resets both paths to null before reading arguments, while mIsReferenceDirectory
     * keeps its earlier value when no arguments are given.
     */
    private static String             mPrintFilePath       = null;
    private static String             mPreviewFolderPath   = null;
    private static boolean            mIsReferenceDirectory= false;
    /**
     * Set in onAttach and cleared in onDetach only when the activity is finishing, so across a
     * rotation it still points at the old activity until the next onAttach replaces it; dialogs,
     * intents and orientation locking all go through it.
     */
    private static Activity           mActivity            = null;

    protected PreferenceModel _imagePrefModel, _docPrefModel;
    private ArrayList<PrintImage>     mImages     = null;
    private ListFragmentListener      mListener   = null;
    private Context                   mApplicationContext = null;
    /**
     * Taken from the arguments; when true and a preview folder path is known, onCreateView
     * restarts the print that was held back.
     */
    private boolean                   mIsPrintSuspended = false;
    private boolean                   mIsTablet         = false;
    /**
     * A new dialog is created by every onClickPrint call; it is dismissed by the Handler once the
     * images are collected, or in onDestroyView.
     */
    private ProgressDialog            pdfPrintLockProgress = null;
    /**
     * Backs the single print range row; onDestroyView nulls it, after which updatePrintRange falls
     * back to the listener.
     */
    private SimpleAdapter             PrintRangeAdapter = null;



    /**
     * Runs the same print flow as the button; onClickPrint never reads its view argument, so null
     * is accepted.
     */
    public void onConnected() {
        onClickPrint(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so onCreate runs once while
        // onAttach, onCreateView and onDestroyView repeat for each new activity.
        setRetainInstance(true);

        mPrintFilePath        = null;
        mPreviewFolderPath    = null;
        mImages               = new ArrayList<PrintImage>();

        Bundle bundle = getArguments();
        if( bundle != null ){
            mPrintFilePath        = bundle.getString("bundle_key_print_file_path");
            mPreviewFolderPath    = bundle.getString("bundle_key_preview_folder_path");
            mIsReferenceDirectory = bundle.getBoolean("bundle_key_is_reference_dir");
            mIsPrintSuspended     = bundle.getBoolean("bundle_button_pushed_flag");
        }
        // Assigned whether or not arguments are supplied; the range row and printing both read it.
        _docPrefModel         = PreferenceModel.getPreferenceModelInstanceForDoc();
        // Used for resources, preferences, adapters and PrintImage construction, while dialogs and
        // intents use mActivity.
        mApplicationContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // On tablets this selects the dark text theme and the plain NFC icon; otherwise it selects
        // the light theme and the blue icon.
        mIsTablet = mApplicationContext.getResources().getBoolean(R.bool.is_tablet);
        View mRootView;
        mRootView = inflater.inflate(R.layout.fragment_print_preview_list, container, false);

        setView(mRootView, container);

        // Resumes a print that was held back because the preview folder was not yet known: once
        // the arguments bring a folder path together with the suspended flag, printing starts with
        // no tap, and the flag is cleared both here and on the listener.
        if( mIsReferenceDirectory ){
            if( mPreviewFolderPath != null ) {
                unlockOrientation();
                if (mIsPrintSuspended) {
                    onClickPrint(mRootView.findViewById(R.id.act_preview_btn_print));
                    mIsPrintSuspended = false;
                    mListener.onPrintSuspending(false);
                }
            }
        }
        return mRootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // The progress dialog belongs to the window being torn down, so it is dismissed here; a
        // print suspended with the dialog still up gets a new dialog when onCreateView restarts
        // it. Orientation is unlocked in case a range or progress dialog had locked it.
        if( pdfPrintLockProgress != null ) {
            pdfPrintLockProgress.dismiss();
            pdfPrintLockProgress = null;
        }
        if( PrintRangeAdapter != null ){
            PrintRangeAdapter = null;
        }
        unlockOrientation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the printer row shows a choice made in SelectPrinterActivity
        // and the NFC icon follows the adapter being switched on or off meanwhile; getView is null
        // when no view was created.
        ContextThemeWrapper mContextThemeWrapper;
        if( mIsTablet == true ){
            mContextThemeWrapper = new ContextThemeWrapper(mApplicationContext, R.style.HoloDarkText );
        } else {
            mContextThemeWrapper = new ContextThemeWrapper(mApplicationContext, R.style.HoloLightText );
        }

        View mRootView = getView();
        if( mRootView != null ){
            setConnectPrinterList(mRootView, mContextThemeWrapper);
            setNfcImageView(mRootView);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // During a configuration change the activity is not finishing, so the static reference is
        // kept until onAttach stores the new one.
        if (mActivity != null && mActivity.isFinishing()) {
            mActivity = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // If the activity does not implement ListFragmentListener, the stack trace is printed and
        // mListener keeps its earlier value, yet later listener calls expect it to be set.
        try {
            mListener = ( ListFragmentListener ) activity;
        }
        catch( ClassCastException e ){
            e.printStackTrace();
        }
    }

    private void setView(View mRootView, ViewGroup container) {
        ContextThemeWrapper mContextThemeWrapper;
        if( mIsTablet == true ){
            mContextThemeWrapper = new ContextThemeWrapper(mApplicationContext, R.style.HoloDarkText );
        } else {
            mContextThemeWrapper = new ContextThemeWrapper(mApplicationContext, R.style.HoloLightText );
        }
        setConnectPrinterList(mRootView, mContextThemeWrapper);
        setPrintRangeList(mRootView, container, mContextThemeWrapper);
        setNfcImageView(mRootView);
    }

    private void setConnectPrinterList(View mRootView, ContextThemeWrapper mContextThemeWrapper) {
        ListView ConectedDeviceListView = (ListView)mRootView.findViewById(R.id.act_preview_lst_conectprinter);
        ConectedDeviceListView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );

        // onConnectedPrinterChanged fills the adapter with exactly one PrinterInfo, so the
        // getItem(0) call below always finds an item.
        SelectPrinterAdapter mConectedAdapter = new SelectPrinterAdapter(mContextThemeWrapper, R.layout.raw_preview_printer);
        ConectedDeviceListView.setAdapter(mConectedAdapter);
        onConnectedPrinterChanged(mApplicationContext, mConectedAdapter);
        // Tapping the row only opens the printer picker; the new choice appears when onResume
        // rebuilds this list.
        ConectedDeviceListView.setOnItemClickListener( new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Intent intent = new Intent(mActivity, SelectPrinterActivity.class);
                startActivity(intent);
            }
        });

        Button mPrintButton = (Button)mRootView.findViewById(R.id.act_preview_btn_print);
        boolean deviceSelected = true;
        // An empty model name means no printer has been chosen, so the print button is disabled
        // until one is.
        if(mConectedAdapter.getItem(0).getmodelName().equalsIgnoreCase("")){
        	deviceSelected = false;
        }

        if( mPrintButton != null ) {
        	if (deviceSelected) {
	        	mPrintButton.setEnabled(true);
			} else {
	        	mPrintButton.setEnabled(false);
			}
            mPrintButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPrint(v);
                }
            });
        }
    }

    /**
     * Builds a one-row list whose "main" text is the range title and whose "sub" text is the
     * current range; the dialog captures this list so its OK button can rewrite the same row.
     */
    private void setPrintRangeList(View mRootView, final ViewGroup parentViewGroup, ContextThemeWrapper mContextThemeWrapper) {
        final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        ListView PrintRangeListView = (ListView)mRootView.findViewById(R.id.act_preview_lst_printrange);

        PrintRangeAdapter = new SimpleAdapter(
                mContextThemeWrapper,
                list,
                android.R.layout.simple_list_item_2,
                new String[]{ "main", "sub" },
                new int[]{ android.R.id.text1, android.R.id.text2 } );
        PrintRangeListView.setAdapter(PrintRangeAdapter);

        updatePrintRange(list, PrintRangeAdapter);

        // Setup range selection dialog.
        PrintRangeListView.setOnItemClickListener(
                new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( mActivity );
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View layout = inflater.inflate(R.layout.dialog_set_print_range, parentViewGroup, false);

                        final EditText edtStartInput = (EditText)layout.findViewById(R.id.dlg_printrange_edt_start);
                        edtStartInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                        final EditText edtEndInput = (EditText)layout.findViewById(R.id.dlg_printrange_edt_end);
                        edtEndInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                        final TextView txtStart = (TextView)layout.findViewById(R.id.dlg_printrange_txt_start);
                        final TextView txtEnd = (TextView)layout.findViewById(R.id.dlg_printrange_txt_end);

                        final RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.dlg_printrange_rdg_range);
                        // "Specify" enables the start and end fields and labels, while "All" greys
                        // them out, though their text is still read when OK is pressed.
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if (checkedId == R.id.dlg_printrange_rdb_all) {
                                    edtStartInput.setEnabled(false);
                                    edtEndInput.setEnabled(false);
                                    txtStart.setEnabled(false);
                                    txtEnd.setEnabled(false);

                                } else if (checkedId == R.id.dlg_printrange_rdb_spcify) {
                                    edtStartInput.setEnabled(true);
                                    edtEndInput.setEnabled(true);
                                    txtStart.setEnabled(true);
                                    txtEnd.setEnabled(true);

                                }
                            }
                        });

                        // The listener above is set first, so checking the saved range type here
                        // also sets the fields' enabled state; the fields start from the saved
                        // numbers.
                        if( _docPrefModel.getPrefsPrintRangeType(mApplicationContext).equals(ePrintRangeType._All) ) {
                            radioGroup.check(R.id.dlg_printrange_rdb_all);
                        }else{
                            radioGroup.check(R.id.dlg_printrange_rdb_spcify);
                        }
                        edtStartInput.setText(String.valueOf(_docPrefModel.getPrefsPrintRangeStart(mApplicationContext)));
                        edtEndInput.setText(String.valueOf(_docPrefModel.getPrefsPrintRangeEnd(mApplicationContext)));

                        dialogBuilder.setTitle(getString(R.string.act_preview_msg_printRange));
                        dialogBuilder.setView(layout);
                        dialogBuilder.setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String start = edtStartInput.getText().toString();
                                        String end = edtEndInput.getText().toString();
                                        // "0*" also matches an empty field, so blank or all-zero
                                        // input becomes page 1; for example, start "" and end "00"
                                        // are saved as "1" and "1". Other values, including a
                                        // start greater than the end, are saved as typed.
                                        if (start.matches("0*")) {
                                            start = "1";
                                        }
                                        if (end.matches("0*")) {
                                            end = "1";
                                        }

                                        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
                                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                                        // Choosing "All" writes only the type and leaves the
                                        // earlier start and end in place for the next time the
                                        // dialog opens; commit stores the values synchronously
                                        // before the row is rebuilt.
                                        if( radioGroup.getCheckedRadioButtonId() == R.id.dlg_printrange_rdb_all ) {
                                            mEditor.putString("doc_print_range_type",
                                                    ePrintRangeType._All.toString());

                                        }
                                        else if( radioGroup.getCheckedRadioButtonId() == R.id.dlg_printrange_rdb_spcify ) {
                                            mEditor.putString("doc_print_range_type",
                                                    ePrintRangeType._SpecifyPages.toString());
                                            mEditor.putString("doc_print_range_start", start);
                                            mEditor.putString("doc_print_range_end", end);
                                        }
                                        mEditor.commit();

                                        // PrintRangeAdapter is read when OK is pressed, so if the
                                        // view has been destroyed meanwhile it is null and
                                        // updatePrintRange asks the listener to refresh instead.
                                        updatePrintRange(list, PrintRangeAdapter);
                                        unlockOrientation();
                                    }
                                }
                        );
                        dialogBuilder.setNegativeButton(getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        unlockOrientation();
                                    }
                                }
                        );
                        // Cancelling the dialog without pressing either button also has to unlock
                        // the orientation.
                        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                unlockOrientation();
                            }
                        });
                        dialogBuilder.create();
                        // Orientation stays locked while the dialog is open; the OK, Cancel and
                        // cancel paths each unlock it.
                        lockOrientation();
                        dialogBuilder.show();
                    }
                }
        );

        PrintRangeListView.setAdapter(PrintRangeAdapter);
        PrintRangeAdapter.notifyDataSetChanged();
    }

    private void setNfcImageView( View mRootView ) {
        // The icon is visible only when the device has an NFC adapter and that adapter is enabled;
        // INVISIBLE rather than GONE keeps its space in the layout.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        ImageView nfcView = (ImageView)mRootView.findViewById(R.id.act_preview_image_nfc);

        if( mIsTablet == true ){
            nfcView.setImageResource(R.drawable.ic_image_nfc);
        } else {
            nfcView.setImageResource(R.drawable.ic_image_nfc_blue);
        }

        if (nfcAdapter == null) {
            nfcView.setVisibility(View.INVISIBLE);
        } else {
            if (nfcAdapter.isEnabled()) {
                nfcView.setVisibility(View.VISIBLE);
            } else {
                nfcView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds the summary row in place. "All" shows the first entry of list_doc_page_ranges,
     * while specified pages show the start, the end-field label in lower case, then the end, for
     * example start 2 and end 5 give "2 <label> 5". With a null adapter the list is only emptied
     * and the listener's updateListFagment is called.
     */
    private void updatePrintRange(List<Map<String, String>> list, SimpleAdapter adapter ) {
        if( !list.isEmpty() ){
            list.clear();
        }

        if( adapter == null ){
            mListener.updateListFagment();
        }else {
            Map<String, String> map = new HashMap<String, String>();
            map.put("main", mApplicationContext.getString(R.string.act_preview_msg_printRange));
            String[] items = mApplicationContext.getResources().getStringArray(R.array.list_doc_page_ranges);
            if (_docPrefModel.getPrefsPrintRangeType(mApplicationContext).equals(ePrintRangeType._All)) {
                map.put("sub", items[0]);
            } else {
                int start = _docPrefModel.getPrefsPrintRangeStart(mApplicationContext);
                int end = _docPrefModel.getPrefsPrintRangeEnd(mApplicationContext);
                String range = String.valueOf(start) + " " + mApplicationContext.getString(R.string.dlg_printrange_txt_end).toLowerCase(Locale.getDefault()) + " " + String.valueOf(end);
                map.put("sub", range);
            }
            list.add(map);
            adapter.notifyDataSetChanged();
        }

    }
    /**
     * Shows a progress dialog, then a worker thread decides whether printing can go ahead. For a
     * reference directory with no preview folder yet, the thread only reports suspension to the
     * listener and sends nothing, so the dialog stays up. Otherwise it posts arg1 0 to the
     * Handler, which builds and submits the job.
     */
    public void onClickPrint(View v) {
        pdfPrintLockProgress = new ProgressDialog(mActivity);
        // Built with no looper argument, the Handler runs on the thread that called onClickPrint,
        // the main thread for the button. An arg1 of 0 means proceed and 1 means cancelled;
        // isCanceled belongs to this call's Handler alone, so a cancel handled before the proceed
        // message makes it skip the job while still dismissing and unlocking.
        final Handler handler = new Handler() {
            boolean isCanceled = false;
            @Override
            public void handleMessage(Message msg) {
                int ret = msg.arg1;
                if (ret == 0) {
                    if ( pdfPrintLockProgress != null ){
                        pdfPrintLockProgress.dismiss();
                    }
                    unlockOrientation();
                    if (!isCanceled && mActivity != null) {
                        if (mImages.size() != 0) {
                            // Emptied first so a second print does not add to the images from the
                            // first.
                            mImages.clear();
                        }
                        Util.setDocPreferenceToImagePref(mApplicationContext);
                        if (!mIsReferenceDirectory) {
                            // The print path is either a folder whose files each become one page
                            // (in page order) or a single file.
                            File printFile = new File(mPrintFilePath);
                            // Each file in the directory becomes one page.
                            if(printFile.isDirectory()){ //a print file is directory.
                                // listFiles gives no set order, so the pages are sorted with
                                // PreviewImageFragment.PAGE_ORDER; a null result yields no pages.
                                File[] images = new File(mPrintFilePath).listFiles();
                                if (images != null) {
                                    Arrays.sort(images, PreviewImageFragment.PAGE_ORDER);
                                    for (int i = 0; i < images.length; i++) {
                                        Uri.Builder builder = new Uri.Builder();
                                        builder.scheme("file");
                                        builder.path(images[i].getPath());
                                        Uri uri = builder.build();
                                        mImages.add(new PrintImage(uri, mApplicationContext));
                                    }
                                }

                            }else{ //a print file is not directory.
                                Uri.Builder builder = new Uri.Builder();
                                builder.scheme("file");
                                builder.path(mPrintFilePath);
                                Uri uri = builder.build();
                                mImages.add(new PrintImage(uri, mApplicationContext));
                            }

                        } else {
                            // Only the number of entries is used, because pages are addressed as
                            // 1.jpg, 2.jpg and so on; a folder with three entries gives 1.jpg,
                            // 2.jpg and 3.jpg whatever the files are actually named.
                            String[] fileList = new File(mPreviewFolderPath).list();
                            if (fileList != null) {
                                for (int i = 0; i < fileList.length; i++) {
                                    Uri.Builder builder = new Uri.Builder();
                                    builder.scheme("file");
                                    builder.path(mPreviewFolderPath + "/" + (i + 1) + ".jpg");
                                    Uri uri = builder.build();
                                    mImages.add(new PrintImage(uri, mApplicationContext));
                                }
                            }
                        }

                        int printJobID;
                        if( _docPrefModel.getPrefsPrintRangeType(mApplicationContext).equals(ePrintRangeType._SpecifyPages) ){

                            int start = _docPrefModel.getPrefsPrintRangeStart(mApplicationContext);
                            int end = _docPrefModel.getPrefsPrintRangeEnd(mApplicationContext);
                            int PageNum = mImages.size();
                            // Trims a copy so mImages keeps every page.
                            List<PrintImage> printImages = new ArrayList<PrintImage>(mImages);
                            // A start past the end or past the last page sends the job an empty
                            // list.
                            if( start > end || start > PageNum ){
                                printImages.clear();
                            }
                            else{
                                // Walks from the last page down, so each removal leaves the lower
                                // indexes still to be checked unchanged. Page i (1-based) is
                                // dropped when it lies before start or after end, and the start >
                                // end check above rules out both tests holding at once. With 5
                                // pages, start 2 and end 3, pages 5 and 4 go because i > end and
                                // page 1 because i <= 1, leaving pages 2 and 3; an end past the
                                // page count drops nothing at the top.
                                for( int i = PageNum; i>0; i-- ){
                                    if( i <= start - 1 ){
                                        printImages.remove(i-1);
                                    }
                                    if( i > end ){
                                        printImages.remove(i-1);
                                    }
                                }
                            }
                            printJobID = PrintAccsessor.createPrintJob( mApplicationContext, printImages, false );
                        } else {
                            printJobID = PrintAccsessor.createPrintJob( mApplicationContext, mImages, false );
                        }

                        Intent intent = new Intent(mActivity, InPrintingActivity.class);
                        intent.putExtra("printJobID", printJobID);
                        // Started from the activity rather than the fragment, so request code 51
                        // and its result arrive in the activity's onActivityResult.
                        mActivity.startActivityForResult(intent, 51);
                    }
                } else if (ret == 1) {
                    isCanceled = true;
                }
            }
        };
        // The worker thread only calls the listener and posts a message; all view and file work
        // happens in the Handler.
        new Thread(new Runnable() {
            public void run() {
                if( mIsReferenceDirectory ) {
                    if (mPreviewFolderPath == null) {
                        mListener.onPrintSuspending(true);
                    } else {
                        mListener.onPrintSuspending(false);
                        Message msg = Message.obtain();
                        msg.arg1 = 0;
                        handler.sendMessage(msg);
                    }
                } else {
                    mListener.onPrintSuspending(false);
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                }
            }
        }).start();
        // The dialog is set up after the thread starts; when this runs on the main thread, the
        // proceed message cannot be handled until this method returns, so show() comes before
        // dismiss().
        pdfPrintLockProgress.setMessage(mActivity.getString(R.string.err_preview_msg_processing));
        pdfPrintLockProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The back key cancels the dialog but taps outside it do not.
        pdfPrintLockProgress.setCancelable(true);
        pdfPrintLockProgress.setCanceledOnTouchOutside(false);
        pdfPrintLockProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, mActivity.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dialog.cancel() fires the cancel listener below, which does the real
                        // work.
                        dialog.cancel();
                        unlockOrientation();
                    }
                });
        pdfPrintLockProgress.setOnCancelListener(
                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The listener is told printing is no longer suspended, and arg1 1 is
                        // queued so that a proceed message still pending finds isCanceled set.
                        dialog.cancel();
                        unlockOrientation();
                        Message msg = Message.obtain();
                        msg.arg1 = 1;
                        mListener.onPrintSuspending(false);
                        handler.sendMessage(msg);
                    }
                });
        lockOrientation();
        pdfPrintLockProgress.show();
    }

    /**
     * Replaces the adapter's contents with one PrinterInfo built from the stored Bonjour name,
     * IPv4 and IPv6 addresses, port and USB model, with its status taken from the stored SNMP
     * status number; being public and static, it can refresh any such adapter.
     */
    public static void onConnectedPrinterChanged(Context context, SelectPrinterAdapter mConectedAdapter){
    	PrinterInfo printerInfo = new PrinterInfo(
                SelectPrinterInfo.getPrinterBonjour(context),
                SelectPrinterInfo.getPrinterIPv4Address(context),
                SelectPrinterInfo.getPrinterIPv6Address(context),
                SelectPrinterInfo.getPrinterPortNoString(context),
                SelectPrinterInfo.getUSB_MDL(context));
		printerInfo.setmStatus(SelectPrinterInfo.getSnmpStatusNo(context));

		mConectedAdapter.clear();
		mConectedAdapter.add(printerInfo);
		mConectedAdapter.notifyDataSetChanged();
    }

    /**
     * Both lock helpers do nothing while no activity is attached.
     */
    private void lockOrientation(){
        if( mActivity != null) {
            Util.lockScreenOrientation(mActivity, true);
        }
    }
    private void unlockOrientation(){
        if( mActivity != null ) {
            Util.lockScreenOrientation(mActivity, false);
        }
    }
}

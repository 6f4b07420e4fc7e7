/*
 * Registers one printer by asking it over SNMP for its name, status and system OID and
 * description, then saving the result through SelectPrinterInfo. Each register overload records
 * how the printer was chosen and starts the asynchronous requests. Each completion callback stores
 * its value, sets its own flag and calls postAsyncProcess, which acts only once all three flags
 * are set. That method checks the answers, maps the OID to model data, saves the selection and
 * reports a RESULT_ code through the overridable onPrinterRegistrationFinished.
 */
package com.selnenia.documenthub.devices;

import android.app.Activity;
import android.util.Log;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.snmp.AsyncGetPrinterNameRequest;
import com.selnenia.documenthub.snmp.AsyncGetStatusRequest;
import com.selnenia.documenthub.snmp.AsyncGetSysOidRequest;
import com.selnenia.documenthub.snmp.Constant;
import com.selnenia.documenthub.snmp.ModelDiscoverer;
import com.selnenia.documenthub.snmp.NameCompleteListener;
import com.selnenia.documenthub.snmp.StatusCompleteListener;
import com.selnenia.documenthub.snmp.SysOidCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterRegister implements StatusCompleteListener, NameCompleteListener, SysOidCompleteListener {
    private String TAG = "PrinterRegister";

    /**
     * These are the codes passed to onPrinterRegistrationFinished; this class itself reports only
     * SUCCESS and PRINTER_NOT_FOUND.
     */
    public static int RESULT_SUCCESS = 0;
    public static int RESULT_INVALID_ARG = 1; // target Argument is invalid.
    public static int RESULT_ERROR_PRINTER_NOT_FOUND = 2; // printer search is finished but target printer is not found.
    public static int RESULT_ERROR_PRINTER_NOT_SUPPORTED = 3; // target printer is not supported.
    public static int RESULT_ERROR_UNKNOWN = 4; // Unknown error

    private PrinterInfo selectedPrinterInfo;
    /**
     * Holds the string form of a Printer_SelectBy value, which postAsyncProcess compares to pick
     * the matching save call.
     */
    private String SelectedBy;
    private int PrinterStatus;
    private String IPv4;
    private String IPv6;
    private String PrinterName = "";
    /**
     * Each completion flag is set by its callback, or directly when no lookup is needed;
     * postAsyncProcess continues only when all three are true.
     */
    private boolean nameCompleteFlag = false;
    protected Activity mActivity = null;

    private boolean modelInfoCompleteFlag = false;
    private AsyncGetSysOidRequest sysoidtask = null;
    private AsyncGetPrinterNameRequest nametask = null;
    private AsyncGetStatusRequest statustask = null;
    private String SysOid = "";
    private String SysDesc = "";
    private boolean statusCompleteFlag = false;
    /**
     * When true, the next status result is saved through saveSnmpStatusNo instead of advancing
     * registration.
     */
    private boolean isOnResumeRequest = false;

    public PrinterRegister(Activity activity) {
        this.mActivity = activity;
        IPv4 = "";
        IPv6 = "";
    }

    /* ex. IPAddress */
    public void register(String address, String name) {
        // For manual entry, anything isIPv4Address rejects is stored as the IPv6 address.
        SelectedBy = SelectPrinterInfo.Printer_SelectBy.By_IPAddress.toString();
        if (SelectPrinterInfo.isIPv4Address(address)) {
            IPv4 = address;
            IPv6 = "";
            Log.d(TAG, "IPv4 input");
        } else {
            IPv4 = "";
            IPv6 = address;
            Log.d(TAG, "IPv6 input");
        }

        // Get printer name
        if (name.length() == 0) {
            PrinterName = "";
            getPrinterNameWithSNMP(address);
        } else {
            PrinterName = name;
            nameCompleteFlag = true;
        }

        // Get status
        getPrinterStatusWithSNMP(address);

        // SysOid
        getModelInfoWithSNMP(address);
    }

    /* ex. Bonjour */
    public void register(PrinterInfo _selectedPrinterInfo) {
        // The name comes from getmodelName, so this overload makes no SNMP name query.
        SelectedBy = SelectPrinterInfo.Printer_SelectBy.By_Bonjour.toString();
        PrinterName = _selectedPrinterInfo.getmodelName();;
        selectedPrinterInfo = _selectedPrinterInfo;

        // Get status
        boolean proceessFlag = false;
        // IPv4 is preferred. IPv6 is used only when there is no IPv4 address, and it is bracketed,
        // so "fe80::1" is queried as "[fe80::1]".
        if (selectedPrinterInfo.getinet4Address() != null && selectedPrinterInfo.getinet4Address().length() != 0) {
            getPrinterStatusWithSNMP(selectedPrinterInfo.getinet4Address());
            getModelInfoWithSNMP(selectedPrinterInfo.getinet4Address());
            proceessFlag = true;
            Log.d(TAG, "Get status with IPv4");
        }
        if (!proceessFlag && selectedPrinterInfo.getinet6Address() != null && selectedPrinterInfo.getinet6Address().length() != 0) {
            getPrinterStatusWithSNMP("[" + selectedPrinterInfo.getinet6Address() + "]");
            getModelInfoWithSNMP("[" + selectedPrinterInfo.getinet6Address() + "]");
            proceessFlag = true;
            Log.d(TAG, "Get status with IPv6");
        }

        // With an address, the name is already known and its flag is set here. With neither
        // address, registration ends at once with PRINTER_NOT_FOUND.
        if (proceessFlag) {
            nameCompleteFlag = true;
        } else {
            Log.d(TAG, "RESULT_ERROR_PRINTER_NOT_FOUND");
            this.onPrinterRegistrationFinished(RESULT_ERROR_PRINTER_NOT_FOUND, PrinterName);
        }
    }

    /**
     * Empty hook that receives the final code and printer name; PrinterRegisterNFC overrides it.
     */
    protected void onPrinterRegistrationFinished(int result, String PrinterName) {

    }

    private void getModelInfoWithSNMP(String IP) {
        // Clearing the flag and values first makes postAsyncProcess wait for this new answer.
        modelInfoCompleteFlag = false;
        SysOid = "";
        SysDesc = "";

        // An earlier request is cancelled and dropped, so one OID request is held at a time.
        if (sysoidtask != null) {
            sysoidtask.cancel(true);
            sysoidtask = null;
        }

        sysoidtask = new AsyncGetSysOidRequest(this);
        sysoidtask.owner = mActivity;
        // The address and the literal "public" are the request arguments; the name and status
        // requests use the same pair.
        sysoidtask.execute(IP, "public");
    }

    private void getPrinterNameWithSNMP(String IP) {
        nameCompleteFlag = false;
        PrinterName = "";

        if (nametask != null) {
            nametask.cancel(true);
            nametask = null;
        }

        nametask = new AsyncGetPrinterNameRequest(this, mActivity);
        nametask.owner = mActivity;
        nametask.execute(IP, "public");
    }

    private void getPrinterStatusWithSNMP(String IP) {
        statusCompleteFlag = false;
        PrinterStatus = Constant.STATUS_UNDEFINED;

        if (statustask != null) {
            statustask.cancel(true);
            statustask = null;
        }

        statustask = new AsyncGetStatusRequest(this);
        statustask.execute(IP, "public");
    }

    @Override
    public void onSysOidCompleted(String[] _sysInfo) {
        // Expects at least two elements: index 0 holds the OID and index 1 the description.
        SysOid = _sysInfo[0];
        SysDesc = _sysInfo[1];

        modelInfoCompleteFlag = true;
        sysoidtask = null;

        postAsyncProcess();
    }

    @Override
    public void onNameCompleted(String _name) {
        PrinterName = _name;
        nameCompleteFlag = true;
        nametask = null;

        postAsyncProcess();
    }

    @Override
    public void onStatusCompleted(int _status) {
        statustask = null;
        statusCompleteFlag = true;

        // An on-resume status check only saves the status number and never reaches
        // postAsyncProcess.
        if (isOnResumeRequest){
            SelectPrinterInfo.saveSnmpStatusNo(_status, mActivity);
            isOnResumeRequest = false;
        } else {
            PrinterStatus = _status;
            postAsyncProcess();
        }
    }

    private void postAsyncProcess() {
        if (nameCompleteFlag && statusCompleteFlag && modelInfoCompleteFlag) {
            // Any missing answer fails registration: an empty name, a status of
            // STATUS_OBTAIN_ERROR, or an empty OID.
            if (PrinterName.length() == 0 || PrinterStatus == Constant.STATUS_OBTAIN_ERROR || SysOid.length() == 0) {
                Log.d(TAG, "RESULT_ERROR_PRINTER_NOT_FOUND");
                this.onPrinterRegistrationFinished(RESULT_ERROR_PRINTER_NOT_FOUND, PrinterName);
            } else {
                // An OID and description that ModelDiscoverer cannot map give null, which is also
                // reported as not found.
                JSONObject model = ModelDiscoverer.getJsonModelInfo(mActivity, SysOid, SysDesc);
                if (model == null) {
                    Log.d(TAG, "RESULT_ERROR_PRINTER_NOT_FOUND");
                    this.onPrinterRegistrationFinished(RESULT_ERROR_PRINTER_NOT_FOUND, PrinterName);
                } else {
                    // modelName stays null when there is no "model" key or reading it throws
                    // JSONException; the save still goes ahead.
                    String modelName = null;
                    if (model.has("model")) {
                        try {
                            modelName = model.getString("model");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d(TAG, PrinterName);
                    Log.d(TAG, SysOid);
                    Log.d(TAG, SysDesc);
                    Log.d(TAG, Integer.valueOf(PrinterStatus).toString());

                    // Manual entries are saved with the fixed port 515 and the
                    // raw_selprinter_msg_lprnum and raw_selprinter_msg_manual strings.
                    if (SelectedBy.equals(SelectPrinterInfo.Printer_SelectBy.By_IPAddress.toString())) {
                        SelectPrinterInfo.saveSelectPrinterInfo(
                                IPv4, IPv6, mActivity.getString(R.string.raw_selprinter_msg_lprnum),
                                515, 1, "", SelectedBy, mActivity.getString(R.string.raw_selprinter_msg_manual),
                                PrinterName, PrinterStatus, SysOid, modelName,
                                mActivity);
                    } else if (SelectedBy.equals(SelectPrinterInfo.Printer_SelectBy.By_Bonjour.toString())) {
                        // By_Bonjour entries use the discovered port both as text and as an int.
                        // getport must hold a decimal integer: "631" gives "631" and 631, and
                        // anything else makes Integer.valueOf throw NumberFormatException.
                        SelectPrinterInfo.saveSelectPrinterInfo(
                                selectedPrinterInfo.getinet4Address(), selectedPrinterInfo.getinet6Address(),
                                Integer.valueOf(selectedPrinterInfo.getport()).toString(),
                                Integer.valueOf(selectedPrinterInfo.getport()), 1, "",
                                SelectedBy, selectedPrinterInfo.getserviceName(),
                                PrinterName, PrinterStatus, SysOid, modelName,
                                mActivity);
                    }

                    // The OID and description are stored after the selection is saved, and success
                    // is reported last.
                    SelectPrinterInfo.setPrinterInfo(SysOid, SysDesc, mActivity);
                    Log.d(TAG, "RESULT_SUCCESS");

                    this.onPrinterRegistrationFinished(RESULT_SUCCESS, PrinterName);
                }
            }
        }
    }

    /**
     * Cancels any request in flight and clears all three flags, so postAsyncProcess cannot report
     * until fresh lookups all complete. The stored name, status and addresses are kept.
     */
    public void cancel() {
        if (nametask != null) {
            nametask.cancel(true);
        }
        if (statustask != null) {
            statustask.cancel(true);
        }
        if (sysoidtask != null) {
            sysoidtask.cancel(true);
        }
        sysoidtask = null;
        nametask = null;
        statustask = null;

        nameCompleteFlag = false;
        statusCompleteFlag = false;
        modelInfoCompleteFlag = false;

        isOnResumeRequest = false;
    }
}

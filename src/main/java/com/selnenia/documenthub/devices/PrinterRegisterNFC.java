/*
 * Registers a printer from NFC tag data, with at most one fallback to a direct Wi-Fi connection.
 * registerByNFC reads a string array through NFCUtil. An address at index 0 goes to a wrapped
 * PrinterRegister, while values at indexes 2 and 3 go to connectWifi, which joins through
 * WiFiConnector and then registers the gateway address. The anonymous PrinterRegister subclass
 * maps its results to this class's codes and reports them through the overridable
 * onPrinterRegistrationNFCFinished.
 */
package com.selnenia.documenthub.devices;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selnenia.documenthub.print.utility.Util;
import com.selnenia.documenthub.utils.NFCUtil;

public class PrinterRegisterNFC {
    private String TAG = "PrinterRegisterNFC";

    public static int RESULT_SUCCESS = 0;
    public static int RESULT_INVALID_ARG = 1; // target Argument is invalid.
    public static int RESULT_ERROR_PRINTER_NOT_FOUND = 2; // printer search is finished but target printer is not found.
    public static int RESULT_ERROR_PRINTER_NOT_SUPPORTED = 3; // target printer is not supported.
    public static int RESULT_ERROR_UNKNOWN = 4; // Unknown error


    /**
     * Set once a Wi-Fi attempt has started, so any later PRINTER_NOT_FOUND is reported instead of
     * retried.
     */
    protected boolean isTryingDirectConnection = false;
    /**
     * Holds the array from the last NFC read. Indexes 0, 2 and 3 are used, so the array needs at
     * least four elements when the Wi-Fi branch is reached.
     */
    String[] printerInfo = null;
    Activity mActivity = null;

    private PrinterRegister register = null;

    public PrinterRegisterNFC(Activity activity) {
        this.mActivity = activity;

        register = new PrinterRegister(mActivity){
            @Override
            protected void onPrinterRegistrationFinished(int result, String PrinterName) {
                super.onPrinterRegistrationFinished(result, PrinterName);
                if (result == PrinterRegister.RESULT_SUCCESS) {
                    Log.d(TAG, "RESULT_SUCCESS:" + PrinterName);
                    PrinterRegisterNFC.this.onPrinterRegistrationNFCFinished(PrinterRegisterNFC.RESULT_SUCCESS, PrinterName);
                } else if (result == PrinterRegister.RESULT_ERROR_PRINTER_NOT_SUPPORTED) {
                    Log.d(TAG, "RESULT_ERROR_PRINTER_NOT_SUPPORTED:" + PrinterName);
                    PrinterRegisterNFC.this.onPrinterRegistrationNFCFinished(PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_SUPPORTED, PrinterName);
                } else if (result == PrinterRegister.RESULT_ERROR_PRINTER_NOT_FOUND) {
                    // On the first failure, for example a tag address that gets no valid SNMP
                    // answers, connectWifi runs when Wi-Fi data exists. Otherwise NOT_FOUND is
                    // reported with an empty name.
                    if (!isTryingDirectConnection) {
                        isTryingDirectConnection = true;
                        if (printerInfo != null && !"".equals(printerInfo[2]) && !"".equals(printerInfo[3])) {
                            connectWifi(printerInfo[2], printerInfo[3]);
                        } else {
                            Log.d(TAG, "RESULT_ERROR_PRINTER_NOT_FOUND");
                            PrinterRegisterNFC.this.onPrinterRegistrationNFCFinished(PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_FOUND, "");
                        }
                    } else {
                        Log.d(TAG, "RESULT_ERROR_PRINTER_NOT_FOUND");
                        PrinterRegisterNFC.this.onPrinterRegistrationNFCFinished(PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_FOUND, "");
                    }
                }
            }
        };
    }

    protected void onPrinterRegistrationNFCFinished(int result, String printerName) {

    }

    public void registerByNFC(Intent intent) {
        Log.d(TAG, "registerByNFC start.");

        boolean isInfoFound = false;
        printerInfo = NFCUtil.getPrinterInfoFromNFC(intent);
        if (printerInfo != null) {
            // An address at index 0 takes priority over the Wi-Fi data; an empty string falls
            // through to the Wi-Fi branch.
            if (!"".equals(printerInfo[0])) {
                // select target printer
                isInfoFound = true;
                register.register(printerInfo[0], "");
            } else if (!"".equals(printerInfo[2]) && !"".equals(printerInfo[3])) {
                // WiFi Direct Connection
                isInfoFound = true;
                // The flag is set before connecting, so a failure after this direct connection is
                // reported with no further attempt.
                isTryingDirectConnection = true;
                connectWifi(printerInfo[2], printerInfo[3]);
            }
        }

        // A null array, or one with an empty address and empty Wi-Fi fields, ends with
        // RESULT_INVALID_ARG.
        if(!isInfoFound){
            Log.d(TAG, "RESULT_INVALID_ARG");
            this.onPrinterRegistrationNFCFinished(RESULT_INVALID_ARG, "");
        }

    }

    public void cancel() {
        register.cancel();
    }

    private void connectWifi(String macAddress, String password) {
        Log.d(TAG, "connecting Wi-Fi...");
        WiFiConnector connector = new WiFiConnector(mActivity){
            @Override
            public void onWiFiConnectionFinished(int result, String mIpAddress, String mGatewayAddress) {
                super.onWiFiConnectionFinished(result, mIpAddress, mGatewayAddress);
                if (result == WiFiConnector.RESULT_SUCCESS) {
                    // After a successful connection, this pauses through Util.sleep(1500) and then
                    // registers the gateway address. The name is empty, so PrinterRegister queries
                    // the name over SNMP.
                    Util.sleep(1500);
                    PrinterRegisterNFC.this.register.register(mGatewayAddress, "");
                } else {
                    Log.d(PrinterRegisterNFC.this.TAG, "RESULT_ERROR_PRINTER_NOT_FOUND");
                    PrinterRegisterNFC.this.onPrinterRegistrationNFCFinished(PrinterRegisterNFC.RESULT_ERROR_PRINTER_NOT_FOUND, "");
                }
            }
        };
        connector.connect(macAddress, password);
    }
}

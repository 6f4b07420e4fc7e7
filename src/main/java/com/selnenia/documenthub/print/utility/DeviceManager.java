/*
 * Reads the selected printer from stored preferences for the print and scan code.
 * isPrinterSelected decides whether a printer has been chosen from how it was selected.
 * resolvePrinter turns the stored IPv4 or scoped IPv6 address, together with the stored port, into
 * a socket address and adds the stored PDL. resolvePrinterAddress returns just that socket
 * address, or null when it cannot be resolved.
 */
package com.selnenia.documenthub.print.utility;

import android.app.Application;
import android.util.Log;

import com.selnenia.documenthub.devices.SelectPrinterInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class DeviceManager implements PrintController.PrinterManager, ScanTask.ScannerManager {
    private static final String TAG = "PrintUtil.DeviceManager";

    private static boolean isKarin = false;
    private static ePrintLanguageType printLanguageType = ePrintLanguageType.PCL;

    private Application _application;

    private final static String[] mdl_HBPL_AIO = new String[0];

    private final static String[] mdl_HBPL_SFP = new String[0];

    public DeviceManager(Application application) {
        _application = application;
    }

    @Override
    public boolean isPrinterSelected() {
        boolean result = false;

        // An IP-address selection with at least one stored address falls through into the Bonjour
        // case, and both then count as selected; No_Select, or an IP selection with no address,
        // stays false.
        switch (SelectPrinterInfo.getPrefsPrinterSelectBy(_application)) {
        case By_IPAddress:
            if (SelectPrinterInfo.getPrinterIPv4Address(_application).length() == 0
                    && SelectPrinterInfo.getPrinterIPv6Address(_application).length() == 0) {
                break;
            }

        case By_Bonjour:
            result = true;
            break;

        case No_Select:
            break;
        }

        return result;
    }

    @Override
    public InetSocketAddress resolvePrinterAddress() {
        PrintController.PrinterInfo info = resolvePrinter();

        return (info == null) ? null : info.address;
    }

    @Override
    public PrintController.PrinterInfo resolvePrinter() {
        PrintController.PrinterInfo printerInfo = new PrintController.PrinterInfo();
        try {

            // prefer the IPv4 address, fall back to IPv6 with scope
            String addr = SelectPrinterInfo.getPrinterIPv4Address(_application);
            if (addr.length() == 0) {
                addr = SelectPrinterInfo.getPrinterIPv6AddressWithScope(_application);
                if (addr.length()==0) {
                    Log.e(TAG, "SelectPrinterInfo.getPrinterIPAddress() failed.");
                    return null;
                }
            }
            // A literal IP address is parsed without a DNS lookup; a malformed one throws
            // UnknownHostException, which is turned into null below.
            InetAddress n = InetAddress.getByName(addr);
            if (n == null) {
                Log.e(TAG, "InetAddress.getByName(" + addr + ") failed.");
                return null;
            }

            int port = SelectPrinterInfo.getPrinterPortNo(_application);
            printerInfo.address = new InetSocketAddress(n, port);

        } catch (UnknownHostException e) {
            return null;
        }

        // The PDL is added only after an address has resolved, since every failure path has
        // already returned null.
        printerInfo.pdl = SelectPrinterInfo.getPdl(_application);
        return printerInfo;
    }
}

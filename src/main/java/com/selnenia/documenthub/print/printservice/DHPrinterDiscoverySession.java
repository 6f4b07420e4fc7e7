/*
 * Reports one printer to the print framework, standing for the printer chosen in the app's own
 * settings. When discovery starts, it reads the stored model name. If that name is empty, it shows
 * the printer as unavailable under a not-selected label. It attaches fixed capabilities: four
 * paper sizes, one 300 by 300 resolution, and colour or monochrome output. The media ids are
 * public so that DHServiceJob can map the chosen size back to its own media types. The other
 * session callbacks only log.
 */
package com.selnenia.documenthub.print.printservice;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.SelectPrinterInfo;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class DHPrinterDiscoverySession  extends PrinterDiscoverySession{
    private static String TAG = "DHPrinterDescoverySession";
    /**
     * Local id passed to generatePrinterId. It never changes, so every discovery run reports the
     * same printer id, and the current name and status are given under that one entry.
     */
    private static String PRINTER_ID = "com.selnenia.documenthub.printservice";
    /**
     * Ids of the media sizes offered below. DHServiceJob.setMediaType compares the job's media
     * size id against these.
     */
    public static String MEDIA_ID_A4 = "DDH_A4";
    public static String MEDIA_ID_A5 = "DDH_A5";
    public static String MEDIA_ID_B5 = "DDH_B5";
    public static String MEDIA_ID_LETTER = "DDH_Letter";
    private PrintService printService;
    public DHPrinterDiscoverySession(PrintService _printService) {
        super();
        printService = _printService;
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> printers) {
        Log.d(TAG, "onStartPrinterDiscovery()");
        Context context = printService.getApplication().getApplicationContext();
        // get specifed printer name
        String strPrinterName = SelectPrinterInfo.getUSB_MDL(context);
        // The ids the framework passes in are only logged and do not change what is reported.
        for (PrinterId id : printers)
        {
            Log.d(TAG, "printerId:" + id.getLocalId());
        }
        List<PrinterInfo> addPrinters = new ArrayList<PrinterInfo>();
        PrinterId printerId = printService.generatePrinterId(PRINTER_ID);
        PrinterInfo.Builder builder = null;
        // An empty stored name means no printer is chosen in the app. The entry then shows an
        // error label as its name and is marked unavailable instead of idle.
        if (strPrinterName.length() == 0)
        {
            strPrinterName = context.getString(R.string.err_printername_title_noselect);
            builder = new PrinterInfo.Builder(printerId, strPrinterName, PrinterInfo.STATUS_UNAVAILABLE);
        }
        else
        {
            builder = new PrinterInfo.Builder(printerId, strPrinterName, PrinterInfo.STATUS_IDLE);
        }

        // set capabilities
        // size
        PrintAttributes.MediaSize A4size = new  PrintAttributes.MediaSize(MEDIA_ID_A4, context.getString(R.string.act_printsettings_msg_a4) ,PrintAttributes.MediaSize.ISO_A4.getWidthMils(), PrintAttributes.MediaSize.ISO_A4.getHeightMils());
        PrintAttributes.MediaSize A5size = new  PrintAttributes.MediaSize(MEDIA_ID_A5, context.getString(R.string.act_printsettings_msg_a5) ,PrintAttributes.MediaSize.ISO_A5.getWidthMils(), PrintAttributes.MediaSize.ISO_A5.getHeightMils());
        PrintAttributes.MediaSize B5size = new  PrintAttributes.MediaSize(MEDIA_ID_B5, context.getString(R.string.act_printsettings_msg_b5) ,PrintAttributes.MediaSize.ISO_B5.getWidthMils(), PrintAttributes.MediaSize.ISO_B5.getHeightMils());
        PrintAttributes.MediaSize Lettersize = new  PrintAttributes.MediaSize(MEDIA_ID_LETTER, context.getString(R.string.act_printsettings_msg_letter) ,PrintAttributes.MediaSize.NA_LETTER.getWidthMils(), PrintAttributes.MediaSize.NA_LETTER.getHeightMils());

        PrinterCapabilitiesInfo.Builder capBuilder = new PrinterCapabilitiesInfo.Builder(printerId);
        capBuilder.addMediaSize(A4size, false);
        capBuilder.addMediaSize(A5size, false);
        capBuilder.addMediaSize(B5size, false);
        // Letter is the only size passed true, which makes it the default size. The resolution
        // added next is likewise marked as the default.
        capBuilder.addMediaSize(Lettersize, true);

        capBuilder.addResolution(new PrintAttributes.Resolution("Default", "default resolution", 300, 300), true);

         // color
        capBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR);
        builder.setCapabilities(capBuilder.build());
        addPrinters.add(builder.build());

        // The one-element list is handed to the framework here. No other callback in this session
        // adds or removes printers.
        addPrinters(addPrinters);
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        Log.d(TAG, "onStartPrinterStateTracking printerID:" + printerId.getLocalId());
    }

    @Override
    public void onStopPrinterDiscovery() {
        Log.d(TAG, "onStopPrinterDiscovery");
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        Log.d(TAG, "onStopPrinterStateTracking printerId:" + printerId.getLocalId());
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        Log.d(TAG, "onValidatePrinters.");
        for (PrinterId id : printerIds)
        {
            Log.d(TAG, "printerID:" + id.getLocalId());
        }
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
    }
}

/*
 * Spools job output to a temporary file and then sends it to the printer at the given socket
 * address. beginJob creates the spool file named after the job's file name and opens its stream,
 * which subclasses write through getOutputStream. endJob lets the base class write every page,
 * then opens the printer, transfers and closes it when the job is not aborted. The spool file is
 * deleted and dropped at the end of every endJob.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.SocketAddress;

public abstract class PrintContextWithSpooling extends PrintContext {
    private static final String TAG = "PrintUtil.PrintContextWithSpooling";
    
    private SocketAddress printerSocketAddress_;
    protected Context context_;
    private PrintSpoolFile spoolFile;
    private OutputStream outputStream;

    public PrintContextWithSpooling(SocketAddress printerSocketAddress,
    		PrintController printController,
    		Context context) {
    	super(printController);
        printerSocketAddress_ = printerSocketAddress;
        // Only the application context is kept for the spool file and subclasses.
        context_ = context.getApplicationContext();
    }
    
    @Override
    public boolean beginJob(PrintJob job) {
    	spoolFile = new PrintSpoolFile(printerSocketAddress_, context_, job.getJobFileName());
        outputStream = spoolFile.getOutputStream();
        if (outputStream == null) {
        	// Returns before super.beginJob, so the error state from a previous job is not
        	// cleared.
        	return false;
        }
    	return super.beginJob(job);
    }
    @Override
    public void endJob(PrintJob job) {
    	// Writes header, pages and trailer into the spool stream before anything reaches the
    	// printer.
    	super.endJob(job);
        if (!isAborted()) {
        	if (!spoolFile.openPrinter()) {
            	// Kept apart from PRINT_ERROR so callers can tell an unreachable printer from a
            	// failed transfer.
            	setFail(ErrorCode.PRINTER_CANT_OPEN);
        	} else {
                try {
                	Log.i(TAG, "=== spoolFile.transferToPrinter(): Start. ===");
                    if (!spoolFile.transferToPrinter(new PrintJob.TransferProgress(getProgress()))) {
                    	setFail();
                    }
                    Log.i(TAG, "=== spoolFile.transferToPrinter(): End. ===");
                } finally {
                    // Runs even if the transfer throws, so the printer connection is always
                    // closed.
                    spoolFile.closePrinter();
                }
            }
        }
        // Runs on aborted jobs too; getSpoolFile returns null afterwards until the next beginJob.
        spoolFile.delete();
        spoolFile = null;
    }

    protected Context getContext() {
        return context_;
    }
    protected OutputStream getOutputStream() {
    	return outputStream;
    }
    protected PrintSpoolFile getSpoolFile() {
    	return spoolFile;
    }
}

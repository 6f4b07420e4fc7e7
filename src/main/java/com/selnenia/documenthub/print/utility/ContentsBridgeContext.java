/*
 * Sends a print job to the printer as a PJL header, a job ticket, the raw bytes of the job's file
 * and a PJL trailer, all written to the spool stream and then transferred to the printer.
 * beginPage writes the header and authentication; endJob writes the session ticket, the file data
 * and the trailer, then sends the spool. No rendering takes place: the page-level hooks are empty
 * and getGraphicsContext returns null. Progress is divided into three weighted phases: 0.3 for the
 * header, 0.3 for the file copy and 0.4 for the transfer.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.SocketAddress;

public class ContentsBridgeContext extends PrintContextWithSpooling implements JobTicket
{
    private final static String TAG = "PrintUtil." + "ContentsBridgeContext";
    
    
    /**
     * This is the header phase's local progress, raised by 0.1 on each forwardProgress call. The
     * eight calls in beginPage bring it to about 0.8 before it is set to 1.0.
     */
    private float progressValue = 0.0f;
    
    private float progressRatio_putPJLandJobTicket = 0.3f;
    private float progressRatio_putBinaryData      = 0.3f;
    private float progressRatio_transferData       = 0.4f;
    
    private PrintJob.PutContentsBrigdeProgress progress;
    
    
    public ContentsBridgeContext(SocketAddress printerSocketAddress,
                                 PrintController printController,
                                 Context context)
    {
        super(printerSocketAddress, printController, context);
    }
    
    
    //-------------------
    // （仮想）関数をオーバーライド
    //-------------------
    
    @Override
    public boolean beginPage(PrintJob job) {
        // The progress wrapper is configured with offset 0 and ratio 0.3, the header phase's
        // share.
        progress = new PrintJob.PutContentsBrigdeProgress(getProgress());
        progress.updateOffsetAndRatio(0, progressRatio_putPJLandJobTicket);
        
        XPJLWriter pjl_writer = new XPJLWriter(getOutputStream());
        
        // UEL
        pjl_writer.putUEL();
        forwardProgress();
        
        // JOB
        pjl_writer.putJOB("MODE", "PRINTER");
        forwardProgress();
        
        // COMMENT
        pjl_writer.putCOMMENT("begin");
        pjl_writer.putCOMMENT("Version:4.00");
        
        // DATE, TIME
        pjl_writer.putDATE();
        pjl_writer.putTIME();
        forwardProgress();
        
        // 認証情報
        if (job.enableAuthInfo()) {
            // If the authentication fields cannot be encoded, the job is marked failed and
            // beginPage stops before the rest of the PJL header is written. Without
            // authentication, an unknown-user entry is written instead.
            if (!pjl_writer.putAuthInfo(
                                job.getUserID(),
                                job.getPassword(),
                                job.getDomain(),
                                job.getAccountID(),
                                job.getAuthID(),
                                job.getAuthPassword()
                            ))
            {
                setFail();
                return false;
            }
        } else {
            pjl_writer.putUnknownUser();
        }
        forwardProgress();
        
        // Nup
        pjl_writer.putNUpInfo(job.getNUpType());
        forwardProgress();
        
        // ACNA, DNAME
        pjl_writer.putACNA(job.getJobFileName());
        pjl_writer.putDNAME(job.getJobFileName());
        forwardProgress();
        
        // COMPUTERNAME
        pjl_writer.putComputerName();
        forwardProgress();
        
        // ENTER
        pjl_writer.putENTER(getPersonality(job));
        forwardProgress();
        
        
        // Marks the header phase complete, whatever total the forwardProgress steps reached.
        progress.setProgress(1.0f);
        
        
        return true;
    }
    
    
    /**
     * Returns "PDF" for PDF jobs and an empty string for every other language type.
     */
    private String getPersonality(PrintJob job) {
        String personality = "";
        if (job.getPrintJobLanguageType() == ePrintLanguageType.PDF) {
            personality = "PDF";
        }
        return personality;
    }
    
    
    @Override
    public void endJob(PrintJob job) {
        // isAborted is checked before each stage, so a failure while writing the ticket skips the
        // remaining stages. The spool file is deleted in every case.
        if (!isAborted()) {
            putBeginSession(job);
        }
        
        if (!isAborted()) {
            putEndSession(job);
        }
        
        PrintSpoolFile _spoolFile = getSpoolFile();
        
        if (!isAborted()) {
            if (!_spoolFile.openPrinter()) {
                setFail(PrintContext.ErrorCode.PRINTER_CANT_OPEN);
            } else {
                try {
                    Log.i(TAG, "=== spoolFile.transferToPrinter(): Start. ===");
                    
                    // The transfer phase starts at offset 1.0 - 0.4 = 0.6 with ratio 0.4, so it
                    // fills the last 40 percent of the progress.
                    progress.updateOffsetAndRatio(1.0f - progressRatio_transferData, progressRatio_transferData);
                    if (!_spoolFile.transferToPrinter(progress)) {
                        setFail();
                    }
                    
                    Log.i(TAG, "=== spoolFile.transferToPrinter(): End. ===");
                }
                finally {
                    // The printer connection is closed in finally, so it is released even if the
                    // transfer throws.
                    _spoolFile.closePrinter();
                }
            }
        }
        
        _spoolFile.delete();
    }
    
    
    @Override
    protected void putJobHeader(PrintJob job) {
        // nop
    }
    
    @Override
    protected void putJobTrailer(PrintJob job) {
        // nop
    }
    
    
    @Override
    public GraphicsContext getGraphicsContext() {
        return null;
    }
    
    
    @Override
    protected void putBeginSession(PrintJob job) {
        // Each call creates a new writer on the same spool stream; the ticket header must precede
        // the begin-session entry.
        JobTicketWriter ticket_writer = new JobTicketWriter(getOutputStream(), job);
        ticket_writer.putHeader();
        ticket_writer.putBeginSession();
    }
    
    @Override
    protected void putEndSession(PrintJob job) {
        JobTicketWriter ticket_writer = new JobTicketWriter(getOutputStream(), job);
        
        ticket_writer.putEndSession();
        
        // The file bytes go after the end-session ticket and before the PJL trailer of UEL, output
        // info and EOJ, so the data sits between ticket and trailer.
        putBinaryData(job);
        
        XPJLWriter pjl_writer = new XPJLWriter(getOutputStream());
        pjl_writer.putUEL();
        pjl_writer.putOutputInfo(job);
        pjl_writer.putEOJ(null);
    }
    
    @Override
    protected void putBlankPage(PrintJob job) {
        // nop
    }
    
    private void putBinaryData(PrintJob job) {
        // The job URL is used directly as a local file path. File.length returns 0 for a missing
        // file, and a stream that cannot be opened marks the job failed.
        File _file = new File(job.getURL());
        
        boolean success = false;
        long fileLen = _file.length();
        
        InputStream is = Util.createFileInputStream(_file);
        if (is != null) {
            try {
                // The copy phase is offset by the current ratio and weighted 0.3. With beginPage's
                // settings it follows the header phase, and the transfer phase then starts at 0.6.
                progress.updateOffsetAndRatio(progress.getRatio(), progressRatio_putBinaryData);
                // Copies in 64 KiB chunks of 65536 bytes, passing the file length so progress can
                // be reported against it.
                success = Util.transfer(getOutputStream(), is, fileLen, 64 * 1024, progress);
            }
            finally {
                Util.close(is);
            }
        }
        
        if (success) {
            progress.setProgress(1.0f);
        } else {
            setFail();
        }
    }
    
    private void forwardProgress() {
        // Progress is null until beginPage creates it, so steps taken before then are ignored.
        if (progress != null) {
            progressValue += 0.1f;
            progress.setProgress(progressValue);
        }
    }
}

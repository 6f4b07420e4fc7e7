/*
 * Turns rasterized pages into an HBPL_SFP print stream. Each page bitmap is compressed by
 * Util.alla5Proc into a temporary file and queued as a PageData_SFP. That file is later copied to
 * the printer output stream, between page and image commands written by an HBPL_SFP_Writer.
 * putBeginJob must run before any putPage because it creates that writer and resets the page
 * counter used for page IDs. putEndJob closes the job on the same writer. Compression and sending
 * each report into progress objects and stop when those report cancellation.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

public class HBPL_SFP_Context extends HBPLContext implements HBPL_SFP {
    private static final String TAG = "PrintUtil." + HBPL_SFP_Context.class.getSimpleName();

    /**
     * Rasterization resolution returned by getRasterDPI, which getRasterSize uses to turn the
     * media size into pixels.
     */
    private static final float rasterDPI = 300;
    private static final float outputDPI = 600;

    /**
     * A queued page whose compressed data lives in a temporary file; the object owns that file
     * until destroy deletes it. The width, height and length come from compress's outSizes array,
     * in that order.
     */
    private class PageData_SFP extends PageData {
        protected File _dataFile;
        public int _width;
        public int _height;
        public int _dataLength;

        public PageData_SFP(File dataFile, int width, int height, int dataLength) {
            _dataFile = dataFile;
            _width = width;
            _height = height;
            _dataLength = dataLength;
        }

        @Override
        public boolean put(PrintJob job, Progress progress) {
            // Sending is deferred to putPage, which wraps the file contents in page and image
            // commands on the writer shared by the job.
            return putPage(_dataFile, _width, _height, _dataLength, job, progress);
        }

        @Override
        public void destroy() {
            // Nulling the field after the delete makes a second destroy call do nothing.
            if (_dataFile != null) _dataFile.delete();
            _dataFile = null;
        }
    }

    /**
     * Created per job in putBeginJob and then used by putPage and putEndJob.
     */
    private HBPL_SFP_Writer writer;
    /**
     * Zero-based count of pages sent in the current job; putPage sends it plus one as the page ID.
     */
    private int pageIndex;
    private float _ratioCompress;

    public HBPL_SFP_Context(SocketAddress printerSocketAddress, PrintController printController,
                            Context context) {
        super(printerSocketAddress, printController, context);
        // Both progress ratios are set to 0.5; _ratioCompress is the weight handed to the
        // compression progress wrapper in compress.
        _ratioRasterize = 0.5f;
        _ratioCompress = 0.5f;
    }

    @Override
    protected void putPJL(XPJLWriter pjlWriter, PrintJob job) {
        pjlWriter.putJOB("MODE", "PRINTER");
        pjlWriter.putSET("STRINGCODESET", "UTF8");
        pjlWriter.putACNA();
        pjlWriter.putDATE();
        pjlWriter.putTIME();
        pjlWriter.putDNAME(null);
        pjlWriter.putUserID();
        pjlWriter.putComputerName();
        pjlWriter.putSET("QTY", 1);
        // With collation on, a single copy is requested here; otherwise the job's page copy count
        // is sent.
        pjlWriter.putSET("COPIES", job.isCollateOn() ? 1 : job.getPageCopies());
        boolean isDuplex = false;
        pjlWriter.putSET("DUPLEX", isDuplex ? "ON" : "OFF");
        pjlWriter.putSET("BINDING", "SHORTEDGE");
        pjlWriter.putSET("IWAMANUALDUP", isDuplex ? "ON" : "OFF");
        pjlWriter.putRenderMode(job.getColorSpaceType());
        pjlWriter.putSET_JOBATTR("@TRCH", "OFF");
        pjlWriter.putPaperInfo(job.getPrintPaperType(), true);
        // The job resolution sent here is 600, the same as outputDPI, while pages are rasterized
        // at rasterDPI of 300.
        pjlWriter.putSET("RESOLUTION", 600);
        pjlWriter.putSET("BITSPERPIXEL", "8");
        pjlWriter.putSET_JOBATTR("@DRDM", "RASTER");
        pjlWriter.putColorAdjustmentInfo(job.getColorAdjustment(), true);
        pjlWriter.putNUpInfo(job.getNUpType());
        pjlWriter.putSET("ECONOMODE", "OFF");
        pjlWriter.putSET_JOBATTR("@IREC", "OFF");
        pjlWriter.putSET("RET", "OFF");
        pjlWriter.putSET_JOBATTR("@TRAP", "OFF");
        pjlWriter.putSET_JOBATTR("@AOTB", "OFF");
        pjlWriter.putSET("OUTBIN", "FACEDOWN");
        pjlWriter.putSET("SLIPSHEET", "OFF");
        pjlWriter.putSET("PAPERDIRECTION", "SEF");
    }

    @Override
    protected void putBeginJob(PrintJob job) {
        // A fresh writer wraps the current output stream. pageIndex is reset so page IDs start
        // again at 1 in every job.
        writer = new HBPL_SFP_Writer(getOutputStream());
        writer.putBeginJob(0, 7, 1);
        pageIndex = 0;
    }

    @Override
    protected void putEndJob(PrintJob job) {
        writer.putEndJob();
    }

    @Override
    protected void putBlankPage(PrintJob job) {
    }

    @Override
    protected ColorSpace getRasterColorSpace(PrintJob job) {
        return ColorSpace.ARGB;
    }

    @Override
    protected float getRasterDPI() {
        return rasterDPI;
    }

    @Override
    protected int getRasterUpsample() {
        return 2;
    }

    @Override
    protected void getRasterSize(int[] outRasterSize, PrintJob job) {
        // 幅と高さをラスタライズ解像度のピクセル数に変換する
        float scale = getRasterDPI() * (1.0f / 72f);
        CGSize size = job.getMediaSizeFromType();

        // Example: a 612 by 792 media size scales by 300/72, about 4.167, giving 2550 by 3300
        // pixels; in landscape the two values are swapped to 3300 by 2550.
        int width = Math.round(size.width * scale);
        int height = Math.round(size.height * scale);

        if (job.getPageOrientation() == ePageOrientation.Landscape) {
            outRasterSize[0] = height;
            outRasterSize[1] = width;
        } else {
            outRasterSize[0] = width;
            outRasterSize[1] = height;
        }
    }

    @Override
    protected boolean bitmapToPrintData(Object[] bitmapStorages,
                                        int width, int height, PrintJob job) {
        File dstFile = null;
        boolean result = false;
        try {
            int[] outSizes = new int[3];
            // _pageFileIndex is post-incremented so each page gets its own temp file name. Only
            // the first bitmap storage is used, and compress casts it to File.
            dstFile = createTempFile("HBPL_SFP_Context.PageData" + _pageFileIndex++);
            result = dstFile != null;
            if (result) result = compress(dstFile, bitmapStorages[0], width, height, outSizes, job);
            if (result) {
                addPage(new PageData_SFP(dstFile, outSizes[0], outSizes[1], outSizes[2]));
                // Ownership of the file passes to the queued page, and clearing the local stops
                // the finally block from deleting it. On a failure or exception, the finally block
                // deletes the partial file instead.
                dstFile = null;
            }
        } finally {
            if (dstFile != null) dstFile.delete();
        }
        return result;
    }

    private boolean compress(
            File dstFile, Object srcStorage, int width, int height,
            int[] outSizes, PrintJob job) {

        boolean result = true;
        Log.i(TAG, "=== compress: Start. ===");
        // Compression progress goes through a wrapper over the context's progress, weighted by
        // _ratioCompress. The same wrapper is passed to alla5Proc and checked for cancellation
        // afterwards.
        PrintJob.PagePostProcessProgress _progress = new PrintJob.PagePostProcessProgress(getProgress(), _ratioCompress);
        boolean isColor = (job.getColorSpaceType() == eColorSpaceType.Color);
        File tempDir = FileManager.getTempDir("temp", null, getContext());
        // alla5Proc is given the source file path, the destination path and a temp directory, and
        // fills outSizes with width, height and data length.
        if (!Util.alla5Proc(
                ((File)srcStorage).getPath(), dstFile.getPath(), tempDir.getPath(),
                width, height, isColor, outSizes, _progress)) {
            Log.e(TAG, "alla5Proc failed.");
            result = false;
        } else if (_progress.isCancelled()) {
            result = false;
        }
        // Progress is pushed to 1 only on success.
        if (result) _progress.setProgress(1);
        Log.v(TAG, "=== compress: End. ===");
        return result;
    }

    private boolean putPage(
            File srcFile, int width, int height, int dataLength,
            PrintJob job, Progress progress) {

        boolean result = true;
        Log.v(TAG, "=== putPage: Start. ===");
        InputStream ist = null;
        try {
            ePrintMediaType mediaType = job.getMediaType();
            CGSize paperSize = MediaSize.getSize(mediaType);
            boolean isColor = (job.getColorSpaceType() == eColorSpaceType.Color);
            // The counter advances even if sending this page later fails.
            int index = pageIndex++;
            int printSide = eSimplex;

            // Page ID is index + 1. The compressed image's width and height are passed both as the
            // print area and as the data area. The colour space code follows the job's colour
            // setting.
            writer.putBeginPage(
                    0, 1, 1,
                    getMediaSize(mediaType), paperSize.width, paperSize.height,
                    0, 0, printSide,
                    index + 1, width, height, 0, eALLA, isColor ? eDeviceSKCMY : eDeviceSK, eOrderPlane, 5, 8,
                    0, width, height
            );

            writer.putBeginImage();
            // The declared image length includes the fixed header written next, so it covers the
            // header plus exactly dataLength bytes of file data.
            writer.putDrawImage(0, dataLength + alla5HeaderSize);
            writer.putAlla5Header(isColor ? decodeAlla5Param_Color : 0x108);

            ist = Util.createFileInputStream(srcFile);
            if (ist != null) {
                OutputStream ost = getOutputStream();
                int size = dataLength;
                // The file is copied in 64 KiB chunks, with the last one shortened to what
                // remains. Example: dataLength 150000 sends 65536, 65536 and 18928 bytes,
                // reporting progress 0, about 0.44 and about 0.87 before each chunk. The loop only
                // runs while size is positive, so dataLength is never zero in the division.
                int bufferSize = 64 * 1024;
                byte[] buffer = new byte[bufferSize];
                while (size > 0) {
                    if (progress.isCancelled()) {
                        result = false;
                        break;
                    }
                    progress.setProgress((float)(dataLength - size) / dataLength);
                    if (size < bufferSize) bufferSize = size;
                    int n = Util.read(ist, buffer, 0, bufferSize);
                    // A short read fails the page rather than sending fewer bytes than the length
                    // already declared.
                    if (n != bufferSize) {
                        result = false;
                        break;
                    }
                    if (!Util.write(ost, buffer, 0, bufferSize)) {
                        result = false;
                        break;
                    }
                    size -= bufferSize;
                }
                // End-of-image and end-of-page commands are written only after every byte was
                // sent; on cancel or error the stream stops inside the image.
                if (result) {
                    writer.putEndImage();
                    writer.putEndPage(0);
                }
            } else {
                Log.e(TAG, "open srcFile failed.");
                result = false;
            }
        } finally {
            // The input stream is closed on every path; a failed close is only logged and does not
            // change the result.
            if (ist != null) if (!Util.close(ist)) Log.e(TAG, "putPage: Util.close(ist) failed.");
        }
        if (result) progress.setProgress(1);
        Log.v(TAG, "=== putPage: End. ===");
        return result;
    }

    private static int getMediaSize(ePrintMediaType mediaType) {
        int size = 0;

        // Maps the job's media type to a page media size code. Any type not listed becomes eFree,
        // which makes the writer send a custom size computed from the paper dimensions.
        switch (mediaType) {
            case _Letter:
                size = eLetter; break;
            case _Legal:
                size = eLegal; break;
            case _A4:
                size = eA4; break;
            case _B5:
                size = eB5; break;
            case _A5:
                size = eA5; break;
            case _Folio:
                size = eFolio; break;
            case _Com10:
                size = eCOM10; break;
            case _Monarch:
                size = eMonarch; break;
            case _DL:
                size = eDL; break;
            case _C5:
                size = eC5; break;
            case _YouKei2:
                size = eYoukei2; break;
            case _YouKei3:
                size = eYoukei3; break;
            case _YouKei4:
                size = eYoukei4; break;
            case _YouChou3:
                size = eYouChoukei3; break;
            case _ChouKei3:
                size = eChoukei3; break;
            default:
                size = eFree; break;
        }

        return size;
    }
}

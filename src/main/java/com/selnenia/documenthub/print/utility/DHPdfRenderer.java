/*
 * Converts a range of pages from a PDF file into one JPEG file per page inside a destination
 * folder, which it first recreates. On API 21 and above it draws pages itself with PdfRenderer;
 * below that it hands the work to PdfConverter and collects the results through a callback.
 * Callers run open() first, which picks the backend, reads the page count and clamps the page
 * range, then call startConversion(). In sync mode startConversion() blocks and returns the list
 * of page images. In async mode each page result is reported through onPageRenderResult().
 */
package com.selnenia.documenthub.print.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.TalmeLia.PdfConverter;
import com.TalmeLia.PdfConverterCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class DHPdfRenderer {

    public static final String TAG = "DHPrinterRenderer";

    /**
     * Status codes passed to onPageRenderResult: PROCESSING for a page with more to come, FINISHED
     * for the last report of a run.
     */
    public static final int STATUS_PROCESSING = 3;
    public static final int STATUS_FINISHED = 4;

    /** Success */
    public static final int RESULT_SUCCESS = 1;
    /** Errored */
    public static final int RESULT_ERRORED = -1;
    /** Cancelled */
    public static final int RESULT_CANCELLED = -2;
    /** Password error */
    public static final int RESULT_PDF_PASSWORD_ERROR = -3;

    /**
     * Number of pages in the clamped range; callbacks compare their running count against it to
     * detect the final page.
     */
    private int convPageNum = 0;
    /**
     * 1-based number of the page being converted; convertPage reads it to choose the page, and
     * cancelConversion reports it.
     */
    private int convertingPageIndex = 0;
    /**
     * Volatile because the render worker thread and the converter callbacks read it while
     * cancelConversion sets it on another thread.
     */
    private volatile boolean isCancelled = false;

    private File destFolder;
    private Context mContext = null;
    private PdfConverter mPdfConv = null;
    private int startPage = 0;
    private int endPage = 0;
    private int maxPageNum = 0;
    private boolean mIsSync = false;
    /**
     * Holds one permit; sync mode with PdfConverter drains it and then blocks on a second acquire
     * until the callback releases after the last page.
     */
    private Semaphore semaphoreForSyncProcess = new Semaphore(1);
    /**
     * Serializes page rendering with close(), so the renderer is not closed while a page is being
     * drawn.
     */
    private Semaphore semaphoreForPage = new Semaphore(1);
    /**
     * Created only in sync mode; set to null as soon as any page fails, which makes
     * startConversion return null.
     */
    private ArrayList<PrintImage> images;


    public DHPdfRenderer(Context context) {
        super();
        mContext = context;
    }

    /**
     * Returns RESULT_SUCCESS, RESULT_ERRORED or RESULT_PDF_PASSWORD_ERROR; a startPage or endPage
     * of 0 means the first or last page.
     */
    public int open(String sourcePdf, int startPage, int endPage, String destFolder, boolean isSync) {

        //  set destination path.
        this.destFolder = new File(destFolder);
        // Removes any leftover output so the folder holds only this run's JPEGs.
        if (this.destFolder.exists()) {
            Util.deleteFileOrDir(this.destFolder);
        }
        Util.mkdir(destFolder);

        this.isCancelled = false;
        this.mIsSync = isSync;
        // The list must exist before setCBridge builds the sync callback, because that callback
        // appends to it.
        if (this.mIsSync) {
            images = new ArrayList<PrintImage>();
        }

        int result;
        if (isLollipop) {
            result = setLRenderer(sourcePdf, startPage, endPage);
        } else {
            result = setCBridge(sourcePdf, startPage, endPage);
        }

        if (result == 1) {
            result = setupPage(startPage, endPage);
            // Counted from the clamped range: pages 3 to 7 give 5 pages to convert.
            this.convPageNum = this.endPage - this.startPage + 1;
        }

        return result;
    }

    /**
     * Sync mode returns the collected images, or null on failure or cancel; async mode returns
     * null at once and reports pages through onPageRenderResult.
     */
    public ArrayList<PrintImage> startConversion() {
        if (this.mIsSync) {
            if (isLollipop) {
                if (this.renderer != null && this.pdf != null) {
                    convertAllPagesSync();
                }
            } else if (this.mPdfConv != null) {
                this.mPdfConv.convert(this.startPage, this.endPage);

                try {
                    // The first acquire takes the single permit and the second waits until the
                    // sync callback releases after its final page; the release afterwards puts the
                    // permit back so a later run can repeat this.
                    this.semaphoreForSyncProcess.acquire();
                    this.semaphoreForSyncProcess.acquire();
                    this.semaphoreForSyncProcess.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return images;
        } else {
            if (isLollipop) {
                if (this.renderer != null && this.pdf != null) {
                    convertAllPagesAsync();
                }
            } else if (this.mPdfConv != null) {
                this.mPdfConv.convert(this.startPage, this.endPage);
            }

            return null;
        }
    }

    /**
     * Pdf setter
     * @param sourcePdf
     * @param startPage
     * @param endPage
     * @return Result of pdf file setter
     */
    @TargetApi(21) private int setLRenderer(final String sourcePdf, int startPage, int endPage) {
        int result = RESULT_SUCCESS;
        try {
            // Releases any renderer and descriptor left from an earlier open before new ones are
            // stored.
            close();
            File pdfFile = new File(sourcePdf);
            this.pdf = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            this.renderer = new PdfRenderer(this.pdf);
            // The page count is read here so setupPage can clamp the requested range to it.
            this.maxPageNum = this.renderer.getPageCount();
            result = RESULT_SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            result = RESULT_ERRORED;
        } catch (SecurityException se) {
            se.printStackTrace();
            result = RESULT_PDF_PASSWORD_ERROR;
        }

        return result;
    }


    private int setCBridge(final String sourcePdf, int startPage, int endPage) {
        int result = RESULT_SUCCESS;

        PdfConverterCallback callback = null;
        // The callback is chosen before the converter is built because it is passed to the
        // PdfConverter constructor.
        if (this.mIsSync) {
            callback = createCallbackSync();
        } else {
            callback = createCallbackAsync();
        }

        this.mPdfConv = new PdfConverter(callback, mContext, sourcePdf, this.destFolder.getPath(), 300, PdfConverter.FUNC_CREATE_JPG);
        this.maxPageNum = this.mPdfConv.getPageNum();
        // A page count of -1 is treated as a password failure and 0 as an unreadable file.
        if (this.maxPageNum == -1) {
            result = RESULT_PDF_PASSWORD_ERROR;
        } else if (this.maxPageNum == 0) {
            result = RESULT_ERRORED;
        }

        return result;
    }


    private int setupPage(int startPage, int endPage) {
        int result = RESULT_SUCCESS;
        this.startPage = startPage;
        this.endPage = endPage;

        // Example: a request of 0 to 0 on a 12-page file becomes 1 to 12, and 2 to 20 on a 5-page
        // file becomes 2 to 5.
        if (this.startPage == 0) {
            this.startPage = 1;
        }

        if (this.endPage == 0) {
            this.endPage = this.maxPageNum;
        } else if (this.endPage > this.maxPageNum) {
            this.endPage = this.maxPageNum;
        }

        // A start past the clamped end, or a file with no pages, fails; the converter reference is
        // dropped so startConversion does not convert.
        if ((this.endPage < this.startPage) || (this.maxPageNum <= 0)) {
            this.mPdfConv = null;
            result = RESULT_ERRORED;
        }

        return result;
    }

    private PdfConverterCallback createCallbackSync() {
        return new PdfConverterCallback() {

            int convertedPageCount = 0;

            @Override
            public void pdfConverterCallback(Context context, int result, int page, String jpgPath) {
                // The converter reports a 0-based page, so 1 is added to keep the shared index
                // 1-based.
                convertingPageIndex = page + 1;
                this.convertedPageCount++;
                if (result == PdfConverter.RESULT_SUCCESS) {
                    if (images != null) {
                        File image = new File(jpgPath);
                        Uri uri = Uri.fromFile(image);
                        PrintImage printImage = new PrintImage(uri, mContext);
                        images.add(printImage);
                    }

                } else {
                    // Discarding the list stops later successful pages from being added and makes
                    // startConversion return null.
                    images = null;
                }
                //  Check finished page num
                if (this.convertedPageCount == convPageNum) {
                    semaphoreForSyncProcess.release();
                }
            }
        };
    }

    private PdfConverterCallback createCallbackAsync() {
        return new PdfConverterCallback() {

            int convertedPageCount = 0;

            @Override
            public void pdfConverterCallback(Context context, int result, int page, String jpgPath) {
                convertingPageIndex = page + 1;
                // After a cancel, further pages are neither counted nor reported; cancelConversion
                // has already sent the RESULT_CANCELLED report.
                if (isCancelled) {
                    return;
                }

                this.convertedPageCount++;
                if (result == PdfConverter.RESULT_SUCCESS) {
                    // Only the report whose count reaches convPageNum carries STATUS_FINISHED;
                    // earlier ones carry STATUS_PROCESSING.
                    if (this.convertedPageCount == convPageNum) {
                        onPageRenderResult(page, jpgPath, RESULT_SUCCESS, STATUS_FINISHED);
                    } else {
                        onPageRenderResult(page, jpgPath, RESULT_SUCCESS, STATUS_PROCESSING);
                    }
                } else {
                    if (this.convertedPageCount == convPageNum) {
                        onPageRenderResult(page, jpgPath, RESULT_ERRORED, STATUS_FINISHED);
                    } else {
                        onPageRenderResult(page, jpgPath, RESULT_ERRORED, STATUS_PROCESSING);
                    }
                }
            }
        };
    }

    private boolean isLollipop = false;
    private ParcelFileDescriptor pdf = null;
    private PdfRenderer renderer = null;

    {
        // Selects the backend once per instance: API 21 (Lollipop) and above use PdfRenderer, and
        // older versions use PdfConverter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            isLollipop = false;
        } else {
            isLollipop = true;
        }
    }


    @TargetApi(21) private void convertAllPagesAsync() {
        // A Handler built with no Looper is bound to the calling thread's Looper, so
        // onPageRenderResult runs on the thread that called startConversion, and that thread must
        // have a Looper.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int page = msg.what;
                int result = msg.arg1;
                int status = msg.arg2;
                String path = (String) msg.obj;
                onPageRenderResult(page, path, result, status);
            }
        };

        // Pages are drawn on a worker thread, and each result is posted to the handler as a
        // Message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (convertingPageIndex = startPage;
                     convertingPageIndex <= endPage;
                     convertingPageIndex++) {
                    // Each page is written under its 1-based number, so page 3 goes to
                    // <destFolder>/3.jpg.
                    String convertedFilePath = destFolder.getAbsolutePath() + "/" + String.valueOf(convertingPageIndex) + ".jpg";
                    boolean result = convertPage(convertedFilePath);
                    // A cancel during a page ends the loop without reporting that page.
                    if (isCancelled == true) {
                        break;
                    } else if (result == true) {
                        if (convertingPageIndex == endPage) {
                            handler.sendMessage(createMessage(convertingPageIndex, convertedFilePath, RESULT_SUCCESS, STATUS_FINISHED));
                        } else {
                            handler.sendMessage(createMessage(convertingPageIndex, convertedFilePath, RESULT_SUCCESS, STATUS_PROCESSING));
                        }
                    } else {
                        if (convertingPageIndex == endPage) {
                            handler.sendMessage(createMessage(convertingPageIndex, convertedFilePath, RESULT_ERRORED, STATUS_FINISHED));
                        } else {
                            handler.sendMessage(createMessage(convertingPageIndex, convertedFilePath, RESULT_ERRORED, STATUS_FINISHED));
                        }
                        // The first failed page ends the run, so later pages are not attempted.
                        break;
                    }
                }
            }
        }).start();
    }

    @TargetApi(21) private void convertAllPagesSync() {
        // Runs on the caller's thread and stops at the first failure or cancel, leaving images
        // null in both cases.
        for (convertingPageIndex = startPage;
             convertingPageIndex <= endPage;
             convertingPageIndex++) {
            String convertedFilePath = destFolder.getAbsolutePath() + "/" + String.valueOf(convertingPageIndex) + ".jpg";
            boolean result = convertPage(convertedFilePath);
            if (this.isCancelled == true) {
                images = null;
                break;
            } else if (result == false) {
                images = null;
                break;
            }

            if (images != null) {
                File image = new File(convertedFilePath);
                Uri uri = Uri.fromFile(image);
                PrintImage printImage = new PrintImage(uri, mContext);
                images.add(printImage);
            }
        }
    }


    @TargetApi(21) private boolean convertPage(String convertedFilePath) {
        Log.i(TAG, String.format("convert PDF page:%d", convertingPageIndex));
        try {
            // Holding the permit keeps close() from running while this page is open and being
            // drawn.
            semaphoreForPage.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (renderer == null) {
            semaphoreForPage.release();
            return false;
        }

        // openPage takes a 0-based index, so the 1-based page number is reduced by one.
        PdfRenderer.Page page = renderer.openPage(convertingPageIndex - 1);
        boolean result = writeImageFromPage(page, convertedFilePath);
        // Each page must be closed before the next openPage, since PdfRenderer allows only one
        // open page at a time.
        page.close();

        semaphoreForPage.release();

        return result;
    }

    @TargetApi(21) private boolean writeImageFromPage(PdfRenderer.Page page, String destPath) {
        boolean result = true;

        try {
            File image = new File(destPath);
            FileOutputStream fos = new FileOutputStream(image);
            result = writeImageRetry(page, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @TargetApi(21) private boolean writeImageRetry(PdfRenderer.Page page, FileOutputStream fos) {
        boolean result = true;
        // Size is in points; for a 612x792 page, the 4x attempt needs 2448x3168 pixels, about 31
        // MB as ARGB_8888, and it falls back to 2x and then 1x when that fails. Each scale is
        // tried twice with a garbage collection between, for up to six attempts in all.
        int width = page.getWidth();
        int height = page.getHeight();

        //  try 4x, 2x, 1x scale
        for (int renderRatio = 4; renderRatio > 0; renderRatio /= 2) {
            Log.d(TAG, "Start render : RenderRatio=" + renderRatio);
            int physicalWidth = width * renderRatio;
            int physicalHeight = height * renderRatio;

            if (writeImage(physicalWidth, physicalHeight, page, fos)) {
                Log.d(TAG, "Finish render");
                return result;
            } else {
                Log.d(TAG, "GC and try again");
                // Asks the VM to reclaim memory from the failed bitmap before the same size is
                // tried a second time.
                System.gc();
            }

            if (writeImage(physicalWidth, physicalHeight, page, fos)) {
                Log.d(TAG, "Finish render");
                return result;
            } else {
                Log.d(TAG, "Scale down and try again");
                System.gc();
            }
        }

        result = false;

        return result;
    }


    @TargetApi(21) private boolean writeImage(int physicalWidth, int physicalHeight, PdfRenderer.Page page, FileOutputStream fos) {
        boolean result = true;
        try {
            Bitmap bitmap = Bitmap.createBitmap(physicalWidth, physicalHeight, Bitmap.Config.ARGB_8888);
            // JPEG has no alpha channel, so the bitmap is filled white first to make unpainted
            // areas of the page come out white.
            bitmap.eraseColor(Color.WHITE);
            Rect rect = new Rect(0, 0, physicalWidth, physicalHeight);
            page.render(bitmap, rect, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            // Written at full quality straight into the page's file stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Frees the pixel memory at once, which helps the next page or a retry at a larger
            // scale.
            bitmap.recycle();
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "OutOfMemory occured while image rendering.");
            // Out-of-memory is caught and turned into false, so writeImageRetry can retry at a
            // smaller scale.
            result = false;
        } catch (Exception e) {
            Log.d(TAG, "Exception occured while image rendering.");
            result = false;
        }
        return result;
    }

    private Message createMessage(int pageIndex, String filePath, int result, int status) {
        // Packs the page into what, the result into arg1, the status into arg2 and the path into
        // obj; handleMessage unpacks them in that same order.
        Message msg = Message.obtain();
        msg.what = pageIndex;
        msg.arg1 = result;
        msg.arg2 = status;
        msg.obj = filePath;
        return msg;
    }

    /**
     * Close pdf file
     */
    @TargetApi(21) public void close() {
        try {
            // Waits for any page render in progress to finish before the renderer is closed.
            this.semaphoreForPage.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (this.renderer != null) {
            this.renderer.close();
            this.renderer = null;
        }
        if (this.pdf != null) {
            try {
                this.pdf.close();
                this.pdf = null;
            } catch (IOException e) {
                e.printStackTrace();
                // The reference is cleared even when closing fails, so a later close() does not
                // try again.
                this.pdf = null;
            }
        }

        this.semaphoreForPage.release();
    }

    /**
     * Cancel PDF conversion
     */
    public void cancelConversion() {
        // The flag is set before the converter is stopped, so callbacks that arrive meanwhile are
        // dropped.
        this.isCancelled = true;
        if (this.mPdfConv != null) {
            Log.i(TAG, "PDF convertion is cancelled.");
            try {
                this.mPdfConv.stopConvert();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reports the cancellation once, with a null path and the page that was being converted.
        onPageRenderResult(convertingPageIndex, null, RESULT_CANCELLED, STATUS_FINISHED);
    }

    /**
     * Callback for each page conversion result
     * @param pageIndex
     * @param filePath
     * @param result
     * @param status
     */
    public void onPageRenderResult(int pageIndex, String filePath, int result, int status) {

    }

    public int getMaxPageNum() {
        return this.maxPageNum;
    }
}

/*
 * Carries one framework print job from its PDF data into the app's own print path. The constructor
 * reads the job's name, copies, colour mode, media size and page ranges, and it copies the PDF
 * into a temporary file. setupParams and setHandler must be called before print, which runs on a
 * worker thread. print renders the PDF into page images, picks the requested pages, creates an app
 * print job and hands it to a PrintController. Results go through returnMessage, which deletes the
 * temporary files and posts a result code to the handler.
 */
package com.selnenia.documenthub.print.printservice;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.printservice.PrintJob;
import android.util.Log;

import com.selnenia.documenthub.DocuHubApp;
import com.selnenia.documenthub.print.utility.DHPdfRenderer;
import com.selnenia.documenthub.print.utility.DeviceManager;
import com.selnenia.documenthub.print.utility.PrintAccsessor;
import com.selnenia.documenthub.print.utility.PrintAppJob;
import com.selnenia.documenthub.print.utility.PrintController;
import com.selnenia.documenthub.print.utility.PrintImage;
import com.selnenia.documenthub.print.utility.eColorSpaceType;
import com.selnenia.documenthub.print.utility.ePrintMediaType;
import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class DHServiceJob {
	private static final String TAG = "DHServiceJob";
	private Context context;
	private DocuHubApp app;
	private String docName;
	private int copies;
	private int color;
	private int mMaxPageNum;
	private String sizeId;
	private Handler handler;
	private Application apl;
    private PageRange[] range;
	private PrintJob printJob;
	/**
	 * These are volatile because cancelRequest is called from the service's thread while print and
	 * startPrint run on the worker.
	 */
	private volatile PrintController printController;
	private volatile boolean isCanceled = false;
	/**
	 * Local copy of the job's PDF, or null when copying failed. print checks it before doing any
	 * work.
	 */
	private File mTmp = null;
    private File dir = null;
    private static final String CACHE_FOLDER = "PrintService";

    private FileDescriptor fileDesc = null;
	
	public DHServiceJob(PrintJob _printJob, Context _context) {
		context = _context;
		printJob = _printJob;
		Date date = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault());
    	// The pattern yyyyMMddkkmmss appends the time down to the second, with kk giving hours 1
    	// to 24. The character replacement on the next line covers the framework's document name
    	// as well.
    	docName = printJob.getDocument().getInfo().getName() + sdf.format(date) + ".pdf";
    	docName = removeIlligalCharacters(docName);
    	// This descriptor is read only in createTempFile. All later work uses the copy.
    	fileDesc = printJob.getDocument().getData().getFileDescriptor();
    	copies = printJob.getInfo().getCopies();
    	color = printJob.getInfo().getAttributes().getColorMode();
    	sizeId = printJob.getInfo().getAttributes().getMediaSize().getId();
        // Page ranges are zero-based and may hold the single ALL_PAGES range, which print checks
        // for.
        range = printJob.getInfo().getPages();
        // The copy happens here, before setHandler, so a copy failure cannot yet be sent as a
        // message.
        mTmp = createTempFile();
	}
    
    public void print() {
        // Catches a cancel that was made while this job was still waiting in the service's queue.
        if (isCanceled) {
        	returnMessage(DHPrintService.PRINT_CANCELED);
        } else if (mTmp == null) {
        	returnMessage(DHPrintService.PRINT_FAILED);
        } else {
        	Util.setDocPreferenceToImagePref(context);
        	// The image folder is the temp file path without .pdf, so cache/PrintService/doc.pdf
        	// gives cache/PrintService/doc/. Any leftover folder from an earlier run is removed
        	// first.
        	String pdfFolderPath = mTmp.getPath().substring(0, mTmp.getPath().length() - ".pdf".length()) + "/";
    		dir = new File(pdfFolderPath);
    		if(dir.exists()) {
    			Util.deleteFileOrDir(dir);
    		}
    		Util.mkdir(pdfFolderPath);
        	DHPdfRenderer pdfRenderer = new DHPdfRenderer(context);
        	// A return value of 1 from open is treated as success; any other value fails the job.
        	if (pdfRenderer.open(mTmp.getPath(), 0,0, pdfFolderPath, true) == 1) {
        		mMaxPageNum = pdfRenderer.getMaxPageNum();
        		ArrayList<PrintImage> mImages = pdfRenderer.startConversion();
        		ArrayList<PrintImage> printImages = new ArrayList<PrintImage>();
        		if (mImages == null) {
        			pdfRenderer.close();
        			returnMessage(DHPrintService.PRINT_FAILED);
        			return;
        		}
        		if ( mImages.size() == 0 ) {
        			pdfRenderer.close();
        			returnMessage(DHPrintService.PRINT_FAILED);
        			return;
        		}
        		// Only the first range is checked for ALL_PAGES. Otherwise pages are taken range
        		// by range, each end cut to the last page. For ranges 0-1 and 3-3 the images at
        		// indices 0, 1 and 3 are added, and overlapping ranges add a page twice.
        		if (range[0].equals(PageRange.ALL_PAGES)) {
        			printImages = mImages;
        		} else {
        			for (int i=0; i<range.length; i++) {
        				int end = range[i].getEnd();
        				if (end >= mMaxPageNum) {
        					end = mMaxPageNum - 1;
        				}
        				for (int page = range[i].getStart(); page <= end; page++) {
        					printImages.add(mImages.get(page));
        				}
        			}
        		}
        		
        		// Checked again after the conversion, so a cancel made during it skips creating
        		// the app print job.
        		if (isCanceled) {
        			returnMessage(DHPrintService.PRINT_CANCELED);
        		} else {
        			int printJobID = PrintAccsessor.createPrintJob(context, printImages, false);
        			startPrint(printJobID);
        		}
        	} else {
        		returnMessage(DHPrintService.PRINT_FAILED);
        	}
        	// This close runs after both the started print and the open failure. The early returns
        	// above close the renderer themselves.
        	pdfRenderer.close();
        }
    }
    
    private File createTempFile() {
        // The temp file lives in a PrintService folder under the external cache. A file of the
        // same name left from before is deleted before the copy.
        File mDirTmp = new File(context.getExternalCacheDir(), CACHE_FOLDER);
        if(mDirTmp.exists() == false) {
        	mDirTmp.mkdir();
        }
        File tmpFile = new File(context.getExternalCacheDir() + "/" + CACHE_FOLDER, docName);
        if (tmpFile.exists()) {
        	tmpFile.delete();
        }
        Log.d(TAG, "save tmp file:" + tmpFile.getAbsolutePath());
        FileOutputStream fos = null;
        FileInputStream fin = null;
        try {
        	Log.d(TAG, "copy start");
            fos = new FileOutputStream(tmpFile);
            fin = new FileInputStream(fileDesc);
            byte[] buf = new byte[1024];
            int c;
            while ((c = fin.read(buf)) != -1) {
                fos.write(buf, 0, c);
            }
            Log.d(TAG, "copy end");
        } catch (Exception ex) {
            ex.printStackTrace();
            // This is called from the constructor before setHandler, while mTmp and dir are still
            // null, so this returnMessage deletes and sends nothing. The null return makes print
            // report PRINT_FAILED instead.
            tmpFile = null;
            returnMessage(DHPrintService.PRINT_FAILED);
        } finally {
        	Log.d(TAG, "copy complete");
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return tmpFile;
    }
    
    private void startPrint(final int printJobID) {
        // Uses app from setupParams, so that call must come before print.
        PrintAppJob printJob = PrintAccsessor.getPrintJob(app,printJobID);
        if (printJob == null) {
            Log.e(TAG, "Print Job is null.");
            returnMessage(DHPrintService.PRINT_FAILED);
        }
        else {
	        // Only COLOR_MODE_COLOR prints in colour. Monochrome or any other mode is set to gray.
	        if (color == PrintAttributes.COLOR_MODE_COLOR) {
    			printJob.setColorSpaceType(eColorSpaceType.Color);
    		} else {
    			printJob.setColorSpaceType(eColorSpaceType.Gray);
    		}
            printJob.setPageCopies(copies);
	        setMediaType(printJob);
	        printJob.updateLayout();
	        //do print
	        printController = new PrintController(printJob);
	        printController.startPrint(new DeviceManager(apl), new PrintController.OnEndPrintListener() {
	            @Override
	            public void onEndPrint(PrintController.Error error) {
	                // The print job is released on every outcome. A cancelled run still
	                // ends with no_error and is told apart by isCancelled.
	                PrintAccsessor.releasePrintJob(app, printJobID);
	                if (error == PrintController.Error.no_error) {
	                    if (printController.isCancelled()) {
	                        returnMessage(DHPrintService.PRINT_CANCELED);
	                    } else {
	                        returnMessage(DHPrintService.PRINT_COMPLETED);
	                    }
	                }
	                else {
	                    returnError(error);
	                }
	            }
	        }, DocuHubApp.isKarin(), context);
	        // Covers a cancel that arrived after the checks in print but before the controller
	        // existed. In that window cancelRequest could only set the flag.
	        if (isCanceled) {
	            printController.cancelRequest();
	        }
        }
    }
    
    private void setMediaType(PrintAppJob printJob)
    {
    	// Maps the ids offered by the discovery session to the app's media types. Any other id
    	// falls back to A4.
    	if (sizeId.equals(DHPrinterDiscoverySession.MEDIA_ID_A4)) {
    		printJob.setMediaType(ePrintMediaType._A4);
    	} else if (sizeId.equals(DHPrinterDiscoverySession.MEDIA_ID_B5)) {
    		printJob.setMediaType(ePrintMediaType._B5);
    	} else if (sizeId.equals(DHPrinterDiscoverySession.MEDIA_ID_A5)) {
    		printJob.setMediaType(ePrintMediaType._A5);
    	} else if (sizeId.equals(DHPrinterDiscoverySession.MEDIA_ID_LETTER)) {
    		printJob.setMediaType(ePrintMediaType._Letter);
    	}
    	else {
    		printJob.setMediaType(ePrintMediaType._A4);
    	}
    }
    
    /**
     * Replaces the constructor's context with the Application. apl later builds the DeviceManager,
     * and app is used to look up and release the app print job.
     */
    public void setupParams(Application _apl, DocuHubApp _app) {
        context = _apl;
        app = _app;
        apl = _apl;
    }

    public void setHandler(Handler _handler)
    {
        handler = _handler;
    }

    /**
     * Deletes the image folder and the temp PDF before reporting, so cleanup runs whatever the
     * result code. msg.obj = this lets endJob find the queue entry. Without a handler, only the
     * cleanup happens.
     */
    private void returnMessage(int val)
    {
        if (dir != null && dir.exists()) {
			Util.deleteFileOrDir(dir);
		}
        if (mTmp != null && mTmp.exists()) {
        	mTmp.delete();
        }
		if (handler != null) {
            Message msg = new Message();
            msg.arg1 = val;
            msg.obj = this;
            handler.sendMessage(msg);
        }
    }
    
    private void returnError(PrintController.Error error)
    {
        // A printer that does not respond and a failed address lookup both become
        // PRINT_FAILED_NOTFOUND. Errors not listed give the generic PRINT_FAILED.
        switch (error) {
            case no_printer_selected:
                returnMessage(DHPrintService.PRINT_FAILED_NOSELECTED);
                break;
            case printer_not_responded:
            case resolve_address_failed:
                returnMessage(DHPrintService.PRINT_FAILED_NOTFOUND);
                break;
            default:
            	returnMessage(DHPrintService.PRINT_FAILED);
                break;
        }
    }
    
    /**
     * Replaces each of / ? " * : < > \ | with an underscore, so a:b/c.pdf becomes a_b_c.pdf.
     */
    private String removeIlligalCharacters(String org) {
    	return org.replace("/", "_").replace("?", "_").replace("\"", "_").replace("*", "_").replace(":", "_")
    			.replace("<", "_").replace(">", "_").replace("\\", "_").replace("|", "_");
    }
    
    /**
     * Until startPrint creates the controller, this only sets the flag; print() then ends the job
     * as cancelled before it starts.
     */
    public void cancelRequest()
    {
    	isCanceled = true;
    	if (printController != null)
    	{
    		printController.cancelRequest();
    	}
    }
}

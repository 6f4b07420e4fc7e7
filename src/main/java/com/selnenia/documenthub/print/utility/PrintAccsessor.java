package com.selnenia.documenthub.print.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;

import com.selnenia.documenthub.DocuHubApp;

import java.util.List;

/**
 * This class is a utility class that provides ways to access the information of PrintJob.
 * <br><br>
 * <b>NOTICE</b><br>
 * The term "Intent" for global is used in the different context from 
 * {@link android.content.Intent}.
 * So we use [Intent] notation when we refer android.content.Intent.
 */
public class PrintAccsessor {

    /** Used for [Intent] extras to tell the type of content to print. */
    public static final String EXTRAS_TYPE = "type";
    public static final String EXTRAS_TYPE_PIC = "pic";
    public static final String EXTRAS_TYPE_WEB = "web";
    public static final String EXTRAS_TYPE_DOC = "doc";
    
    public static final String EXTRAS_PRINT_JOB_ID = "printJobID";
    
    public static final String EXTRAS_DOC_URI = "doc_uri";
    public static final String EXTRAS_INDEX = "index";
    
    private static final String INTENT_MIME_XD_FROM_xd = "application/xd";
    private static final String INTENT_MIME_XB_FROM_xb = "application/xb";
    private static final String INTENT_FILE_EXTENSION_XD = "xd";
    private static final String INTENT_FILE_EXTENSION_XB = "xb";
    private static final String INTENT_FILE_EXTENSION_PDF = "pdf";

    private static final String INTENT_MIME_PDF = "application/pdf";
    private static final String INTENT_MIME_XD = "application/xd";
    private static final String INTENT_MIME_XB = "application/xb";
    
    private static final String INTENT_MIME_ALL_ALL = "*/*";
    private static final String INTENT_MIME_APPLICATION_ALL = "application/*";

    private static final String TAG = "PrintUtil.PrintIntentAccsessor";
    
    /**
     * To create the print job and register the job to {@link DocuHubApp}
     * 
     * @param appContext the context of application that can contain the job.
     * @param dataSource datasource from which the picture will be created.
     * @param dataType the type of the dataSource.
     * @return printJob ID to identify the job that can occupy the object,
     *         or -1 if the type of a generic data source can't be inferred.
     */
    public static int createPrintJob(Context appContext, Object dataSource, Object dataType) {
    	// appContext must be the DocuHubApp instance, or this cast throws ClassCastException.
    	DocuHubApp app = (DocuHubApp)appContext;
    	// A wildcard MIME type names no format, so the type is inferred from the file extension
    	// instead. dataType must be non-null here.
    	if (dataType.equals(INTENT_MIME_APPLICATION_ALL) || dataType.equals(INTENT_MIME_ALL_ALL)) {
    		String inferredDataType = PrintAccsessor.getMimeTypeFromUri(dataSource);
    		if (inferredDataType == null) {
    			// -1 is returned before anything is registered, so there is no job to release.
    			return -1;
    		}
    		dataType = inferredDataType;
    	}
    	PrintAppJob job;
    	if (PrintAccsessor.isDocumentContent(dataType)) {    		
    		job = app.createPrintJobForDoc();
    	} else {    		
    		job = app.createPrintJob();
    	}
    	// The job is registered before setupIntent configures it. The ID is therefore valid even
    	// when setup changes nothing, for example a Uri with an unmatched type.
    	int jobID = app.registerPrintJob(job);
    	setupIntent(job, dataSource, dataType);
        return jobID;
    }
    
    public static void setupIntent(PrintAppJob job, Object dataSource, Object dataType) {
    	// What dataType means depends on dataSource. It is a MIME String for a Picture and a
    	// Boolean for a List of paths. For a Uri it is a MIME string or null. A mismatched pair
    	// throws ClassCastException.
    	if (dataSource instanceof Picture) {
    		PageLayout pageLayout = 
    			new WebPageLayout((Picture)dataSource, (String)dataType);
    		job.setPageLayout(pageLayout, eColorAdjustment.Web);
    		job.setJobLanguageType(ePrintLanguageType.PCL);
    	} else if (dataSource instanceof List) {
    		PageLayout pageLayout = 
    			new PhotoPageLayout((List<PrintImage>)dataSource, ((Boolean) dataType).booleanValue());
    		job.setPageLayout(pageLayout, eColorAdjustment.Photo);
    		job.setJobLanguageType(ePrintLanguageType.PCL);
    	} else if (dataSource  instanceof Uri) {
            // For a Uri with an unmatched MIME type, the job keeps its current language type, but
            // update() still runs.
            if (dataType != null) {
                if (dataType.equals(INTENT_MIME_PDF)) {
                    job.setJobLanguageType(ePrintLanguageType.PDF);
                }
                else if (dataType.equals(INTENT_MIME_XD_FROM_xd) ||
                            dataType.equals(INTENT_MIME_XB_FROM_xb) ||
                            dataType.equals(INTENT_MIME_XD) ||
                            dataType.equals(INTENT_MIME_XB) ){
                    job.setJobLanguageType(ePrintLanguageType.XD);
                }
                job.update();
            }
    	}
    }
    
    public static void releasePrintJob(Activity activity) {
    	int jobID = PrintAccsessor.getPrintJobID(activity.getIntent());
    	((DocuHubApp) activity.getApplication()).unregisterPrintJob(jobID);
    }
    
    public static void releasePrintJob(DocuHubApp appContext, int printJobID) {
    	appContext.unregisterPrintJob(printJobID);
    }
    
    public static PrintAppJob getPrintJob(Activity activity) {
    	int jobID = PrintAccsessor.getPrintJobID(activity.getIntent());
    	return ((DocuHubApp) activity.getApplication()).getPrintJob(jobID);
    }
    
    public static PrintAppJob getPrintJob(DocuHubApp appContext, int printJobID) {
    	return appContext.getPrintJob(printJobID);
    }
    
    public static int getPrintJobID(Intent intent) {
    	// Without the extra, the job ID reads as 0.
    	return intent.getIntExtra(PrintAccsessor.EXTRAS_PRINT_JOB_ID, 0);
    }
    
    /**
     * This checks the intent is for printing picture like photo.
     * 
     * @param intent the intent to be checked.
     * @return {@code true} if this is intent to print picture.
     */
    public static boolean isExtraTypePic(Intent intent) {
        return isExtraType(EXTRAS_TYPE_PIC, intent);
    }
    
    /**
     * This checks the intent is for printing from Web.
     * 
     * @param intent the intent to be checked.
     * @return {@code true} if this is intent to print from Web.
     */
    public static boolean isExtraTypeWeb(Intent intent) {
        return isExtraType(EXTRAS_TYPE_WEB, intent);
    }
    
    /**
     * This checks the intent is for printing document like pdf, xd file.
     * 
     * @param intent the intent to be checked.
     * @return {@code true} if this is intent to print document.
     */
    public static boolean isExtraTypeDoc(Intent intent) {
        return isExtraType(EXTRAS_TYPE_DOC, intent);
    }
    
    /**
     * Returns false when the intent, its extras or the type extra is absent.
     */
    private static boolean isExtraType(String type, Intent intent) {
        boolean retVal = false;
        if (intent != null) {
	        Bundle extras = intent.getExtras();
	        if (extras != null) {
	        	String docType = extras.getString(EXTRAS_TYPE);
	        	if (docType != null) {
	        		retVal = docType.equals(type);
	        	}
	        }
        }
        return retVal;
    }
    
    /**
     * Check the dataType is for the document or not.<br>
     * 
     *
     * @param dataType the type of the data that the page layout will print.
     * @return {@code true} if dataType indicates the document.
     */
    private static boolean isDocumentContent(Object dataType) {
        return (dataType.equals(INTENT_MIME_PDF) ||
                dataType.equals(INTENT_MIME_XD_FROM_xd) ||
                dataType.equals(INTENT_MIME_XB_FROM_xb) ||
                dataType.equals(INTENT_MIME_XD) ||
                dataType.equals(INTENT_MIME_XB));
    }

    static private String getMimeTypeFromUri(Object dataSourceUriParam) {
        String dataSourceUri = String.valueOf(dataSourceUriParam);
        String mimeType = null;
        String extension = "";
        // Only the text after the last dot counts, and the comparison is case-sensitive.
        // "a/b/doc.pdf" gives "pdf" and so application/pdf. "doc.PDF", "doc.pdf?x=1" and a string
        // with no dot all give null.
        int extensionLoc = dataSourceUri.lastIndexOf(".");  // Last file extension.
        if ( extensionLoc != -1) {
            extension = dataSourceUri.substring(extensionLoc + 1);
        }
        if (extension.equals(INTENT_FILE_EXTENSION_PDF)) {
            mimeType = INTENT_MIME_PDF;
        } else if (extension.equals(INTENT_FILE_EXTENSION_XD)) {
            mimeType = INTENT_MIME_XD_FROM_xd;
        } else if (extension.equals(INTENT_FILE_EXTENSION_XB)) {
            mimeType = INTENT_MIME_XB_FROM_xb;
        }
        return mimeType;
    }
}

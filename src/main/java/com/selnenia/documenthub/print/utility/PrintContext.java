/*
 * Abstract print target that gathers pages as PageData and writes the whole job in endJob. The
 * order is header, session start, every page for each collated copy with an optional blank pad,
 * session end and trailer; subclasses supply each put step. One error code is shared by all steps.
 * isAborted folds in cancellation from the optional PrintController, and the progress object
 * reports to that controller and blocks while it is paused. Pages are destroyed and the list
 * cleared at the end of every endJob, even an aborted one.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class PrintContext {
    private static final String TAG = "PrintUtil.PrintContext";
    
    public enum ErrorCode {
    	NO_ERROR,
    	PRINT_ERROR,
    	PRINTER_CANT_OPEN
    }
    /**
     * Only clearFail, called from beginJob, resets this, so a failure lasts until the next job
     * begins.
     */
    private ErrorCode errorCode_ = ErrorCode.NO_ERROR;

    protected File tempDir;
    /**
     * Filled through addPage and emptied at the end of endJob.
     */
    protected List<PageData> pages = new ArrayList<PrintContext.PageData>();
    private PrintJob.Progress progress_;
    private PrintController printController_;
    
    public PrintContext() {
    }
    
    public PrintContext(PrintController printController) {
        printController_ = printController;
    }
    
    public PrintController getPrintController() {
        return printController_;
    }
    
    public PrintJob.Progress startProgress() {
    	// A new progress is created on each call; getProgress returns null until this has run.
    	progress_ = new _Progress();
    	return progress_;
    }
    
    public PrintJob.Progress getProgress() {
    	return progress_;
    }
    
    public boolean beginJob(PrintJob job) {
    	clearFail();
    	return true;
    }
    
    public void endJob(PrintJob job) {
        if (!isAborted()) {
        	putJobHeader(job);
        	if (!isAborted()) {
	            PrintJob.PutPageProgress _progress = new PrintJob.PutPageProgress(getProgress());
	            // With collate on, the whole page set is written copies times here; otherwise it
	            // is written once.
	            int copyCount = (job.isCollateOn() ?job.getPageCopies() :1);
	            int physicalPageCount = job.getPhysicalPageCount();
	            // Each page's share of progress. Example: 3 pages and 2 copies give 1/6 each, so
	            // progress climbs 0, 1/6, ... and reaches 1.
	            float progressMax = 1.0f / (pages.size() *copyCount);
	            float progress = 0;
	            putBeginSession(job);
		        for (int i = 0; i < copyCount; i++) {
		            for (PageData pd: pages) {
		            	// A failed page sets PRINT_ERROR and ends this copy; the isAborted check
		            	// below then stops the remaining copies.
		            	if (!pd.put(job, new PartialProgress(_progress, progress, progressMax)))  {
		            		setFail();
		            		break;
		            	}
		            	progress += progressMax;
		            }
		            if (isAborted()) {
		            	break;
		            }
		            // In duplex, an odd physical count leaves the last sheet's back empty. The
		            // blank fills it so the next collated copy starts on a new sheet; example: 3
		            // pages and 2 copies give a blank after each copy.
		            if (job.getDuplexSimplex() != eDuplexSimplex.Simplex &&
		            	physicalPageCount % 2 != 0 && job.isCollateOn()){
		            	putBlankPage(job);
		            }
		        }
		        putEndSession(job);
		        putJobTrailer(job);
		    }
	    }
	    // Runs whether or not the job was aborted, so page resources are released on every path.
	    for (PageData pd: pages) {
	        pd.destroy();
	    }
	    pages.clear();
    }
    
    public boolean beginPage(PrintJob job) {
    	return true;
    }
    
    public void endPage(PrintJob job) {
    }
    
    public void clearFail() {
    	errorCode_ = ErrorCode.NO_ERROR;
    }
    
    public void setFail() {
    	setFail(ErrorCode.PRINT_ERROR);
    }
    
    public void setFail(ErrorCode errorCode) {
    	errorCode_ = errorCode;
    }

    public boolean isFailed() {
    	// A cancellation makes isAborted true but not isFailed, so callers can tell a user cancel
    	// from an error.
    	return ((errorCode_ != ErrorCode.NO_ERROR) && !isCancelled());
    }
    public boolean isAborted() {
    	return ((errorCode_ != ErrorCode.NO_ERROR) || isCancelled());
    }
    public ErrorCode getErrorCode() {
    	return errorCode_;
    }
    
    public abstract GraphicsContext getGraphicsContext();
    
    protected File createTempFile(String fileNamePrefix, Context context) {
        if (tempDir == null) {
            // Made once on first use and reused for later temp files of this context.
            tempDir = FileManager.getTempDir(fileNamePrefix, null, context);
        }
        return Util.createTempFile(fileNamePrefix, null, tempDir);
    }

    protected void addPage(PageData page) {
        pages.add(page);
    }

    protected abstract void putJobHeader(PrintJob job);
    protected abstract void putJobTrailer(PrintJob job);
    protected abstract void putBeginSession(PrintJob job);
    protected abstract void putBlankPage(PrintJob job);
    protected abstract void putEndSession(PrintJob job);
    
    protected float getTransferProgressRatio() {
    	return 0.5f;
    }
    
    protected float getPagePostProcessProgressRatio() {
    	return 0.9f;
    }
    
    protected abstract class PageData {
        public abstract boolean put(PrintJob job, Progress outerProgress);
        public abstract void destroy();
        
        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }
    }
    
    private boolean isPaused() {
        // With no controller the job is never paused or cancelled.
        return printController_ == null ?false :printController_.isPaused();
    }

    private boolean isCancelled() {
        return printController_ == null ?false :printController_.isCancelled();
    }
    
    protected class _Progress extends PrintJob.Progress {
        public _Progress() {
            // Uses the overridable ratio getters, so a subclass can change the split of the
            // progress range.
            super(PrintContext.this.getTransferProgressRatio(), PrintContext.this.getPagePostProcessProgressRatio());
        }
        
	    @Override
        public boolean isCancelled() {
	    	// 一時停止中は再開まで待つ
	    	while (PrintContext.this.isPaused()) {
	    		Util.sleep(1000);
	    	}
		    return PrintContext.this.isCancelled();
	    }
	    
        @Override
        protected void setProgress(float progress) {
            if (printController_ != null) {
                printController_.setProgress(progress);
            }
        }

        @Override
        protected void setSecondaryProgress(float progress) {
            if (printController_ != null) {
                printController_.setSecondaryProgress(progress);
            }
        }
    }
}

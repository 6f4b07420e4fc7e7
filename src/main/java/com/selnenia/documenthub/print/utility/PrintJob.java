/*
 * Holds the settings of one print job, turns them into an N-up grid of logical pages per sheet,
 * and drives the drawing of every sheet through a PrintContext. The setters for media, N-up, print
 * size, colour space, duplex and orientation mark the layout dirty. update() then recomputes the
 * printable frame, the grid shape, whether the grid is turned 90 degrees and the cell size. It
 * also asks the PageLayout to recount its pages and notifies listeners on the main thread.
 * Printing walks the sheets and then the logical pages on each, while the nested Progress class
 * folds the page, transfer and post-process stages into one value.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selnenia.documenthub.devices.SelectPrinterInfo;
import com.selnenia.documenthub.utils.CGPoint;

import java.util.HashSet;

public class PrintJob {
    private static final String TAG = "PrintUtil.PrintJob";
    /**
     * Gap left between neighbouring logical pages in the grid; update() subtracts it once for each
     * inner boundary when sizing cells.
     */
    private final float _spaceSize;
    
    /**
     * Fixed border on each side of the sheet; update() adds it to _printMargin to get the inset of
     * the print frame.
     */
    private final Margins _unprintableSize;
    private final Margins _printMargin;
    private CGSize _mediaSize;
    /**
     * Area of the sheet that pages are laid out in, computed by update(). The Rotated variants
     * hold the same media and frame in the turned coordinate system used when _logicalPageRotate
     * is true.
     */
    private CGRect _printFrame;
    private CGRect _printFrameRotated;
    private CGSize _mediaSizeRotated;
    
    /**
     * Grid shape set by update(). The column and row counts multiply to _nUpCount, which is a
     * power of two from 1 to 32 once update() has run.
     */
    private int _nUpCount, _pageColumnCount, _pageRowCount;
    /**
     * True when halving the frame changed the cell's shape from portrait to landscape or back, so
     * cells are laid out in a frame turned 90 degrees.
     */
    private boolean _logicalPageRotate;
    /**
     * Width and height of one grid cell in the turned frame, shared by update(), drawing and hit
     * testing.
     */
    private CGSize _logicalPageFrameSizeRotated;
    
    /**
     * A HashSet, so registering the same listener twice keeps one entry, and the notification
     * order is not fixed.
     */
    private HashSet<OnPrintJobSettingChangedListener> _settingListeners;
    /**
     * Bound to the main looper, so layout-change callbacks from update() run on the main thread
     * whichever thread calls update().
     */
    private Handler _handler;
    
    
    private PageLayout _pageLayout;
    
    /**
     * Sets defaults of A4, 2-up, portrait, auto size, one copy and PCL. _needLayoutUpdate starts
     * true, so the first update() always computes the geometry.
     */
    public PrintJob() {
        _unprintableSize = new Margins(12.0f, 12.0f, 12.0f, 12.0f);
        _printMargin= new Margins(0.0f, 0.0f, 0.0f, 0.0f);
        _spaceSize = 10;
        
        _settingListeners = new HashSet<OnPrintJobSettingChangedListener>();
        _handler = new Handler(Looper.getMainLooper());
        
        _originalOrientation = PageLayout.ContentOrientation.Portrait;
        _colorSpaceType = eColorSpaceType.Color;
        _duplexSimplex = eDuplexSimplex.Simplex;
        _mediaType = ePrintMediaType._A4;
        _nUpType = ePrintNUPType._2UP;
        _pageCopies = 1;
        _pageOrientation = ePageOrientation.Portrait;
        _printSizeType = ePrintSizeType._Auto;
        _printTrayType = ePrintTrayType.Auto;
        _printPaperType = ePrintPaperType.Plain;
        _colorAdjustment = eColorAdjustment.Photo;
        _printLanguageType = ePrintLanguageType.PCL;
        
        _needLayoutUpdate = true;
    }
    
    // MediaType setting
    private ePrintMediaType _mediaType;
    public ePrintMediaType getMediaType() { 
        return _mediaType;
    }
    public void setMediaType(ePrintMediaType mediaType) { 
        // Compares before assigning, so setting the same media again leaves the dirty flag alone;
        // each setter below that feeds the layout follows the same pattern.
        if (this._mediaType != mediaType) {
            _needLayoutUpdate = true;
        }
        this._mediaType = mediaType;
    }

    // NUpType setting
    private ePrintNUPType _nUpType;
    public ePrintNUPType getNUpType() { 
        return _nUpType;
    }
    public void setNUpType(ePrintNUPType nUpType) { 
        if (this._nUpType != nUpType) {
            _needLayoutUpdate = true;
        }
        this._nUpType = nUpType;
    }
    
    // PrintSizeType setting
    private ePrintSizeType _printSizeType;
    
    public ePrintSizeType getPrintSizeType() { 
        return _printSizeType;
    }
    
    public void setPrintSizeType(ePrintSizeType printSizeType) { 
        if (this._printSizeType != printSizeType) {
            _needLayoutUpdate = true;
        }
        this._printSizeType = printSizeType;
    }
    
    // PageCopies setting
    private int _pageCopies;
    
    public int getPageCopies() { 
        return _pageCopies;
    }
    
    /**
     * Copies, range, collate, tray, paper, colour adjustment and language never touch
     * _needLayoutUpdate, and update() reads none of them.
     */
    public void setPageCopies(int pageCopies) { 
        this._pageCopies = pageCopies;
    }
    
    // PrintRange setting
    private ePrintRangeType _printRangeType;
    private int _printRangeStart;
    private int _printRangeEnd;
    
    public ePrintRangeType getPrintRangeType() { 
        return _printRangeType;
    }
    public int getPrintRangeStart() { 
        return _printRangeStart;
    }
    public int getPrintRangeEnd() { 
        return _printRangeEnd;
    }
    public void setPrintRangeType(ePrintRangeType printRangeType) { 
        this._printRangeType = printRangeType;
    }
    public void setPrintRangeStart(int printRangeStart) { 
        this._printRangeStart = printRangeStart;
    }
    public void setPrintRangeEnd(int printRangeEnd) { 
        this._printRangeEnd = printRangeEnd;
    }
    
    // Collate setting
    private boolean _enableCollate;
    
    public boolean isCollateOn(){
        return isCollateEnable();
    }
    
    private boolean isCollateEnable() {
        return _enableCollate;
    }
    
    public void setCollateEnable(boolean enableCollate) { 
        this._enableCollate = enableCollate;
    }
    
    // LanguageType
    private ePrintLanguageType _printLanguageType;
    
    public ePrintLanguageType getPrintJobLanguageType() { 
        return _printLanguageType;
    }
    
    public void setJobLanguageType(ePrintLanguageType printLanguageType) { 
        this._printLanguageType = printLanguageType;
    }

    // ColorSpaceType setting
    private eColorSpaceType _colorSpaceType;
    
    /**
     * Content orientation read by print(PrintContext, Context) for photo layouts; the constructor
     * sets it to Portrait.
     */
    protected PageLayout.ContentOrientation _originalOrientation;

    public eColorSpaceType getColorSpaceType() { 
        return _colorSpaceType;
    }
    public void setColorSpaceType(eColorSpaceType colorSpaceType) { 
        if (this._colorSpaceType != colorSpaceType) {
            _needLayoutUpdate = true;
        }
        this._colorSpaceType = colorSpaceType;
    }
    
    // DuplexSimplex setting
    private eDuplexSimplex _duplexSimplex;
    
    public eDuplexSimplex getDuplexSimplex() { 
        return _duplexSimplex;
    }
    
    public void setDuplexSimplex(eDuplexSimplex duplexSimplex) { 
        if (this._duplexSimplex != duplexSimplex) {
            _needLayoutUpdate = true;
        }
        this._duplexSimplex = duplexSimplex;
    }
    
    /**
     * Maps the duplex setting to a binding direction, or to null for Simplex and any unlisted
     * value. PCL uses a fixed mapping. Other languages flip the result when exactly one of
     * "portrait orientation" and _logicalPageRotate holds, so the answer depends on update()
     * having run. Example: landscape orientation with a turned grid gives false ^ true = true, so
     * long-edge duplex yields VerticalBinding.
     */
    public eDuplexPageModeType getDuplexPageModeType() { 
        eDuplexPageModeType duplexPageModeType = null;
        
        boolean isPagePortrait = (_pageOrientation == ePageOrientation.Portrait);
        switch (_duplexSimplex) {
            case Duplex:
            case Duplex_LongEdge:
                if (_printLanguageType == ePrintLanguageType.PCL) {
                    duplexPageModeType = eDuplexPageModeType.VerticalBinding;
                } else {
                    duplexPageModeType = (isPagePortrait ^ _logicalPageRotate) 
                            ? eDuplexPageModeType.VerticalBinding : eDuplexPageModeType.HolizontalBinding;
                }
                break;
            case Duplex_ShortEdge:
                if (_printLanguageType == ePrintLanguageType.PCL) {
                    duplexPageModeType = eDuplexPageModeType.HolizontalBinding;
                } else {
                    duplexPageModeType = (isPagePortrait ^ _logicalPageRotate) 
                            ? eDuplexPageModeType.HolizontalBinding : eDuplexPageModeType.VerticalBinding;
                }
                break;
            case Simplex:
            default:
                break;
        }

        return duplexPageModeType;
    }

    // Printer specific setting
    private ePrintTrayType _printTrayType;
    
    public ePrintTrayType getPrintTrayType() { 
        return _printTrayType;
    }
    
    public void setPrintTrayType(ePrintTrayType printTrayType) { 
        this._printTrayType = printTrayType;
    }
    
    private ePrintPaperType _printPaperType;

    public ePrintPaperType getPrintPaperType() { 
        return _printPaperType;
    }
    
    public void setPrintPaperType(ePrintPaperType printPaperType) { 
        this._printPaperType = printPaperType;
    }
    
    private ePageOrientation _pageOrientation;
    
    public ePageOrientation getPageOrientation() { 
        return _pageOrientation;
    }
    
    public void setPageOrientation(ePageOrientation pageOrientation) { 
        if (this._pageOrientation != pageOrientation) {
            _needLayoutUpdate = true;
        }
        this._pageOrientation = pageOrientation;
    }
    
    private eColorAdjustment _colorAdjustment;
    public eColorAdjustment getColorAdjustment() { 
        return _colorAdjustment;
    }
    
    public void setColorAdjustment(eColorAdjustment colorAdjustment) { 
        this._colorAdjustment = colorAdjustment;
    }
    
    // AUTHENTICATION SETTING
    private boolean _enableAuthInfo;
    private String _userID;
    private String _password;
    private String _domain;
    private String _accountID;
    private String _authID;
    private String _authPassword;
    
    public boolean enableAuthInfo() { 
        return _enableAuthInfo;
    }
    
    public void setEnableAuthInfo(boolean enableAuthInfo) { 
        this._enableAuthInfo = enableAuthInfo;
    }
    
    public String getUserID() { 
        return _userID;
    }
    
    public void setUserID(String userID) { 
        this._userID = userID;
    }
    
    public String getPassword() { 
        return _password;
    }
    
    public void setPassword(String password) { 
        this._password = password;
    }
    
    public String getDomain() { 
        return _domain;
    }
    
    public void setDomain(String domain) { 
        this._domain = domain;
    }
    
    public String getAccountID() { 
        return _accountID;
    }
    
    public void setAccountID(String accountID) { 
        this._accountID = accountID;
    }
    
    public String getAuthID() { 
        return _authID;
    }
    
    public void setAuthID(String authID) { 
        this._authID = authID;
    }
    
    public String getAuthPassword() { 
        return _authPassword;
    }
    
    public void setAuthPassword(String authPassword) { 
        this._authPassword = authPassword;
    }
    
    public PageLayout getPageLayout() {
        return this._pageLayout;
    }
    
    /**
     * Marks the layout dirty only when it replaces an existing layout with one that is not equal.
     * The first assignment leaves the flag unchanged, and after construction that flag is still
     * true unless update() has already run.
     */
    protected void setPageLayout(PageLayout pageLayout) {
        if ((this._pageLayout != null) && !this._pageLayout.equals(pageLayout)) {
            _needLayoutUpdate = true;
        }
        
        this._pageLayout = pageLayout;
    }   
    
    /**
     * Delegates to the page layout, so this method and getURL need setPageLayout to have been
     * called first.
     */
    public eDocumentType getDocumentType() {
        return this._pageLayout.getDocumentType();
    }
    
    public String getURL() {
        return this._pageLayout.getURL();
    }
    
    /**
     * Always returns an empty string in this class.
     */
    public String getJobFileName() {
        return "";
    }

    
    /**
     * Callbacks fired by the broadcast methods: layout changes come from update() and
     * disabled-page changes from flipDisabled. The colour-space callback is sent only through
     * broadcastOnPrintJobColorSpaceChanged.
     */
    public interface OnPrintJobSettingChangedListener {
        void onPrintJobLayoutChanged(PrintJob printJob);
        void onPrintJobDisabledPageChanged(PrintJob printJob);
        void onPrintJobColorSpaceChanged(PrintJob printJob);
    }
    
    public void registerOnPrintJobSettingChangedListener(
            OnPrintJobSettingChangedListener listener) {
        _settingListeners.add(listener);
    }
    
    public void unregisterOnPrintJobSettingChangedListener(
            OnPrintJobSettingChangedListener listener) {
        _settingListeners.remove(listener);
    }
    
    // should call this function before start printing
    private boolean _needLayoutUpdate;
    /**
     * Recomputes all layout geometry when a setting has marked it dirty and does nothing
     * otherwise, so callers can call it before every print or size query. The flag is cleared
     * before the work starts.
     */
    public void update() {
        if (!_needLayoutUpdate) {
            return;
        }
        _needLayoutUpdate = false;
        
        
        // Media size already turned to match the page orientation.
        this._mediaSize = getMediaSizeFromType();
        
        // The print frame is the media inset on each side by the border plus the margin. Example:
        // a 600x800 sheet with the default 12 border and zero margins gives origin (12,12) and
        // size 576x776.
        this._printFrame = CGRect.make(_unprintableSize.left+_printMargin.left, _unprintableSize.top+_printMargin.top, 
                _mediaSize.width - (_unprintableSize.left+_printMargin.left+_unprintableSize.right+_printMargin.right),
                _mediaSize.height - (_unprintableSize.top+_printMargin.top+_unprintableSize.bottom+_printMargin.bottom));
        
        // Number of halvings: once for 2-up, up to five times for 32-up. Any other N-up value
        // leaves 0, which gives one page per sheet.
        int divideCount = 0;
        
        switch(this._nUpType) {
            case _2UP:
                divideCount = 1;
                break;
            case _4UP:
                divideCount = 2;
                break;
            case _8UP:
                divideCount = 3;
                break;
            case _16UP:
                divideCount = 4;
                break;
            case _32UP:
                divideCount = 5;
                break;
        }
        
        CGSize physicalPageRemainder = new CGSize(this._printFrame.size);
        this._pageColumnCount = this._pageRowCount = 1;
        
        // Each halving splits the current cell: a cell that CGSize.isPortrait reports as portrait
        // loses half its height and doubles the rows; otherwise it loses half its width and
        // doubles the columns. Example: for 2-up, 576x776 becomes 576x388 with 2 rows and 1
        // column.
        for (int i=divideCount;i>0;i--) {
            if (CGSize.isPortrait(physicalPageRemainder)) {
                physicalPageRemainder.height = physicalPageRemainder.height / 2;
                this._pageRowCount *= 2;
            } else {
                physicalPageRemainder.width = physicalPageRemainder.width / 2;
                this._pageColumnCount *= 2;
            }
        }
        
        // The grid is turned when the final cell's shape differs from the frame's; rows and
        // columns then swap so the counts hold in the turned frame. In the 2-up example, a
        // portrait frame and a landscape cell give true, so the grid becomes 2 columns by 1 row.
        this._logicalPageRotate = CGSize.isPortrait(_printFrame.size) ^ CGSize.isPortrait(physicalPageRemainder);
        
        if (this._logicalPageRotate) {
            int temporary = this._pageColumnCount;
            this._pageColumnCount  = this._pageRowCount;
            this._pageRowCount = temporary;
        }
        
        // Always at least 1, which the divisions in getPhysicalPageCount and getLogicalPageFrame
        // rely on.
        this._nUpCount = this._pageColumnCount * this._pageRowCount;
        
        // Rotated values
        
        this._mediaSizeRotated = new CGSize(_mediaSize);
        this._printFrameRotated = new CGRect(_printFrame);
        
        // Turns the frame 90 degrees: the new x is the old top inset, and the new y is the rotated
        // media height minus the frame's right edge. Example: a rotated height of 600 with x 12
        // and width 576 gives y 12, so the frame becomes (12,12) sized 776x576.
        if (this._logicalPageRotate) {
            this._mediaSizeRotated = CGSize.makeRotate90Degree(this._mediaSizeRotated);
            this._printFrameRotated = CGRect.make(
                    this._printFrameRotated.origin.y, 
                    this._mediaSizeRotated.height - (this._printFrameRotated.origin.x + this._printFrameRotated.size.width),
                    this._printFrameRotated.size.height,
                    this._printFrameRotated.size.width); 
        }
        
        // Cell size is the frame minus the gaps between cells, shared evenly. Example: (776 -
        // 1*10)/2 = 383 wide and 576/1 = 576 high for the 2-up case.
        this._logicalPageFrameSizeRotated = CGSize.make(
                (this._printFrameRotated.size.width-(this._pageColumnCount-1)*this._spaceSize)/this._pageColumnCount, 
                (this._printFrameRotated.size.height-(this._pageRowCount - 1) * this._spaceSize) / this._pageRowCount); 
        
        // The page layout recounts its pages for the new cell size; this is skipped when no layout
        // is set yet.
        if (this._pageLayout != null) {
            this._pageLayout.calcTotalPageCount(this._logicalPageFrameSizeRotated);
        }
        
        // Posted to the main thread, so listeners run after update() returns and see the finished
        // geometry. Nothing is posted when update() returns early.
        this._handler.post(new Runnable() {
            @Override
            public void run() {
                broadcastOnPrintJobLayoutChanged();
            }
        });
    }
    
    public static boolean isValidWithMediaType(ePrintMediaType mediaType, ePrintSizeType printSizeType, ePrintNUPType nUpType) {
        return isValidPrintSizeWithMediaType(printSizeType, mediaType, nUpType);
    }
    
    /**
     * Tests whether a fixed print size fits one grid cell for a given media and N-up, by laying
     * out a temporary job whose other settings keep their constructor defaults. The paper size
     * from getLogicalPageSize(false) is accepted in either orientation, and _Auto always counts as
     * valid. The temporary job has no page layout and no listeners.
     */
    static boolean isValidPrintSizeWithMediaType(ePrintSizeType printSizeType, ePrintMediaType mediaType, ePrintNUPType nUpType){
        if (printSizeType != ePrintSizeType._Auto){
            PrintJob printJob = new PrintJob();
            
            printJob.setMediaType(mediaType);
            printJob.setNUpType(nUpType);
            printJob.setPrintSizeType(printSizeType);
            
            printJob.update();
            
            boolean portrait = true;
            CGSize printSize = printJob.getLogicalPageSize(!portrait);
            
            return (CGSize.comprisable(printJob._logicalPageFrameSizeRotated, printSize) ||
                    CGSize.comprisable(printJob._logicalPageFrameSizeRotated, CGSize.makeRotate90Degree(printSize)));
        }
        return true;
    }
    
    /**
     * The raw media size is turned 90 degrees when its portrait shape disagrees with the chosen
     * page orientation; otherwise it is returned as it is.
     */
    public CGSize getMediaSizeFromType() {
        CGSize rawSize = MediaSize.getSize(_mediaType);
        
        boolean isPagePortrait = (this._pageOrientation == ePageOrientation.Portrait);
        
        // return media-size process
        return (isPagePortrait ^ CGSize.isPortrait(rawSize)) 
                ? CGSize.makeRotate90Degree(rawSize) : rawSize;
    }
    
    // Accessors
    
    public CGSize getMediaSize() {
        // Valid only after update() has set _mediaSize; returns a new CGSize on each call.
        return new CGSize(this._mediaSize);
    }
    
    public CGSize getMediaSizeRotated() {
        return new CGSize(this._mediaSizeRotated);
    }
    
    /**
     * With _Auto, returns the cell size, swapped only when pageRotated is false and the cell is
     * landscape. With a fixed size, returns that paper's size, swapped only when pageRotated is
     * true and the cell is landscape. drawLogicalPage passes true and the validity check passes
     * false.
     */
    public CGSize getLogicalPageSize(boolean pageRotated) {
        CGSize pageSize;
        
        boolean islogicalPageFramePortrait = CGSize.isPortrait(_logicalPageFrameSizeRotated);
        switch (_printSizeType) {
            case _Auto:
                if (pageRotated || islogicalPageFramePortrait) {
                    pageSize = new CGSize(_logicalPageFrameSizeRotated);
                } else{
                    pageSize = CGSize.make(_logicalPageFrameSizeRotated.height, _logicalPageFrameSizeRotated.width);
                }
                break;
            default:
                pageSize = MediaSize.getSize(_printSizeType);
                if (pageRotated && !islogicalPageFramePortrait){
                    pageSize = CGSize.make(pageSize.height, pageSize.width);
                }
                break;
        }

        return pageSize;
    }

    public boolean getLogicalPageRotate() {
        return this._logicalPageRotate;
    }
    public int getTotalLogicalPageCount() {
        return this._pageLayout.getTotalPageCount();
    }
    public int getLogicalPageCount() {
        return this._pageLayout.getPageCount();
    }
    public boolean isPageDisabled(int pageIndex, boolean isIndexTotal) {
        return this._pageLayout.isPageDisabled(pageIndex, isIndexTotal);
    }
    
    // return: current logical page count
    public int flipDisabled(int pageIndex, boolean isIndexTotal) {
        // Toggles one page: an enabled page gets setPageDisabled(true) and a disabled one gets
        // false. Listeners are notified synchronously on the calling thread, unlike layout
        // changes, and the returned count already reflects the toggle.
        boolean isValid = !this.isPageDisabled(pageIndex, isIndexTotal);
        this._pageLayout.setPageDisabled(isValid, pageIndex, isIndexTotal);
        broadcastOnPrintJobDisabledPageChanged();
        return this.getLogicalPageCount();
    }
    public int getPhysicalPageCount() {
        int logicalPageCount = this.getLogicalPageCount();
        // Ceiling division of logical pages by pages per sheet. Example: 5 pages at 4-up gives
        // (5+3)/4 = 2 sheets, and 0 pages gives 0.
        return (logicalPageCount + this._nUpCount -1) / this._nUpCount;
    }
    public boolean isContentPortrait(int index, boolean isIndexTotal, boolean useThumbnail) {
        // A per-visible-page index is first converted to a total index. A content orientation
        // other than Portrait or Landscape falls back to the job's page orientation.
        int totalIndex = (isIndexTotal) ? index : this._pageLayout.getPageTotalIndex(index);
        boolean isContentPortrait = true;
        
        switch (this._pageLayout.getContentOrientation(totalIndex, useThumbnail)) {
            case Portrait:
                isContentPortrait = true;
                break;
            case Landscape:
                isContentPortrait = false;
                break;
            default:
                switch (_pageOrientation) {
                    case Portrait:
                    default:
                        isContentPortrait = true;
                        break;
                    case Landscape:
                        isContentPortrait = false;
                        break;
                }
                break;
        }
        
        return isContentPortrait;
    }
    
    public void print(PrintContext printContext) {
        drawAllPages(printContext);
    }
    
    public void print(PrintContext printContext, Context context) {
        drawAllPages(printContext, context);
    }
    
    protected void broadcastOnPrintJobLayoutChanged() {
        for (OnPrintJobSettingChangedListener listener: this._settingListeners) {
            listener.onPrintJobLayoutChanged(this);
        }
    }
    
    protected void broadcastOnPrintJobDisabledPageChanged() {
        for (OnPrintJobSettingChangedListener listener: this._settingListeners) {
            listener.onPrintJobDisabledPageChanged(this);
        }
    }
    
    protected void broadcastOnPrintJobColorSpaceChanged() {
        for (OnPrintJobSettingChangedListener listener: this._settingListeners) {
            listener.onPrintJobColorSpaceChanged(this);
        }
    }
    
    /**
     * Before drawing, a photo layout printed 2-up from landscape content has its rotation switched
     * off when the selected printer info says no rotation is required. _originalOrientation is
     * Portrait from the constructor, so this branch runs only once it has been set to Landscape.
     */
    private void drawAllPages(PrintContext printContext, Context context) {
        
        if (this._pageLayout instanceof PhotoPageLayout) {
            
            if ((!SelectPrinterInfo.isRotateRequired(context))&&
                    (this._nUpCount == 2) && 
                    (this._originalOrientation == PageLayout.ContentOrientation.Landscape)) {
                
                ((PhotoPageLayout)this._pageLayout).setRotateRequired(false);
            }
        }
        
        drawAllPages(printContext);
    }
        
    /**
     * Drawing order is beginJob, then one drawPhysicalPage per sheet, then endJob. Nothing is
     * drawn when there are no sheets, and a false beginJob returns without calling endJob.
     * Cancelling or aborting stops the loop early but endJob still runs; the final full progress
     * is set only when the job was not aborted.
     */
    protected void drawAllPages(PrintContext printContext) {
        int physicalCount = getPhysicalPageCount();
        if (physicalCount <= 0) {
            return;
        }
        
        boolean continueDraw = printContext.beginJob(this);
        if (!continueDraw) {
            return;
        }
        Progress progress = printContext.startProgress();
        if (progress != null) {
            progress.startPhysicalPagesProgress(physicalCount);
        }
        
        
        for (int i=0;i<physicalCount;i++) {
            if (progress != null) {
                if (progress.isCancelled()) {
                    break;
                }
                // Sheet i starts at i/count of the page stage, and this call also stores the
                // offset used for progress inside the sheet. Example: sheet 1 of 4 starts at 0.25.
                progress.setPhysicalPagesProgress((float)i / physicalCount);
            }
            
            drawPhysicalPage(printContext, i, progress);
            continueDraw = !printContext.isAborted(); 
            if (!continueDraw) {
                break;
            }
        }
        
        if ((!printContext.isAborted()) && (progress != null)) {
            progress.setPhysicalPagesProgress(1.0f);
        }
        
        printContext.endJob(this);
        
        if ((!printContext.isAborted()) && (progress != null)) {
            progress.setProgress(1.0f);
        }
    }
    
    /**
     * Draws the logical pages that belong to one sheet between beginPage and endPage; a false
     * beginPage skips endPage too.
     */
    public void drawPhysicalPage(PrintContext printContext, final int physicalPageIndex, Progress progress) {
        boolean continueDraw = printContext.beginPage(this);
        
        if (!continueDraw) {
            Log.v(TAG, "drawPhysicalPage: printContext.beginPage() failed.");
            return;
        }
        
        GraphicsContext graphicsContext = printContext.getGraphicsContext();
        
        int logicalPageCount = this.getLogicalPageCount();
        
        // Page slice for this sheet is [index*n, min(count, index*n+n)). Example: with 5 pages at
        // 4-up, sheet 1 covers only page 4.
        int pageStart = physicalPageIndex * this._nUpCount;
        int pageMax = logicalPageCount;
        
        if (pageMax > (pageStart + this._nUpCount)) {
            pageMax = pageStart + this._nUpCount;
        }
        
        int numLogicalPagesProgress = pageMax - pageStart;
        if (progress != null) {
            progress.startLogicalPagesProgress(numLogicalPagesProgress);
        }
        
        CGRect pageFrameRotated;
        graphicsContext.saveGState();
        
        // Shifting by the media width and turning 90 degrees maps the turned frame onto the sheet,
        // which is why cell frames come from _printFrameRotated. The state is restored after the
        // loop, so the turn affects only this sheet.
        if (this._logicalPageRotate) {
            graphicsContext.translateCTM(this._mediaSize.width, 0);
            graphicsContext.rotateCTM(90);
        }
        
        for (int i = pageStart; i < pageMax; i++) {
            if (progress != null) {
                if (progress.isCancelled()) {
                    break;
                }
                progress.setLogicalPagesProgress((float)(i-pageStart)/numLogicalPagesProgress);
            }
            
            pageFrameRotated = this.getLogicalPageFrame(i);
            
            // The index counts visible pages (isIndexTotal false) and is mapped to a total index
            // inside drawLogicalPage; the image is rotated and trimming is not disabled.
            drawLogicalPage(graphicsContext, i, pageFrameRotated, true, false, false, progress);
            continueDraw = !printContext.isAborted(); 
            if (!continueDraw) break;
            if (progress != null) {
                progress.setProgressInLogicalPage(1.0f);
            }
        }
        
        graphicsContext.restoreGState();
        
        if ((!printContext.isAborted()) && (progress != null)) {
            progress.setLogicalPagesProgress(1.0f);
        }
        
        printContext.endPage(this);
    }
    
    /**
     * Clips to the cell and moves the origin to its corner, so the layout draws in cell-local
     * coordinates. The saved state is restored afterwards, so the next cell starts from the
     * sheet's transform.
     */
    public void drawLogicalPage(GraphicsContext graphicsContext, int logicalPageIndex, CGRect pageFrame, boolean rotateImage, boolean isIndexTotal, boolean noTrimming, Progress progress) {
        graphicsContext.saveGState();
        graphicsContext.clipToRect(pageFrame);
        graphicsContext.translateCTM(pageFrame.origin.x, pageFrame.origin.y);
        
        int totalPageIndex = (isIndexTotal) ? logicalPageIndex : this._pageLayout.getPageTotalIndex(logicalPageIndex);
        CGSize imagePrintSize = getLogicalPageSize(true);

        this._pageLayout.drawPage(graphicsContext, totalPageIndex, pageFrame.size, imagePrintSize, rotateImage, noTrimming, progress);
        graphicsContext.restoreGState();
    }
    
    /**
     * Maps a point on a sheet to the total index of the page shown there. The point is first moved
     * into the turned frame and then tested against each cell on the sheet; if it lies in none,
     * the page whose cell centre is nearest wins.
     */
    public int findLogicalPageIndex(int physicalPageIndex, CGPoint pt) {
        int pageIndexToReturn = -1;
        
        if (this._logicalPageRotate) {
            float[] pts = { pt.x, pt.y };
            
            // reverse calculate physical page
            Matrix mt = new Matrix();
            // Builds a matrix from a -270 degree turn and a shift by the media width, then maps
            // the point through its inverse to get coordinates in the turned frame that
            // getLogicalPageFrame uses.
            mt.preRotate(-270);
            mt.preTranslate(0, -this._mediaSize.width);
            
            Matrix inversemt = new Matrix();
            mt.invert(inversemt);
            inversemt.mapPoints(pts);
            
            pt = CGPoint.make(pts[0], pts[1]);
        }
        
        int logicalPageCount = this.getLogicalPageCount();
        
        // Same page slice as in drawPhysicalPage, so hit testing covers exactly the pages drawn on
        // this sheet.
        int pageStart = physicalPageIndex * this._nUpCount;
        int pageMax = logicalPageCount;
        
        if (pageMax > (pageStart + this._nUpCount)) {
            pageMax = pageStart + this._nUpCount;
        }
        
        CGRect cgPageFrameRotated;
        RectF pageFrameRotated;
        for (int i = pageStart; i < pageMax; i++) {
            cgPageFrameRotated = getLogicalPageFrame(i);
            pageFrameRotated = new RectF(cgPageFrameRotated.getLeft(), cgPageFrameRotated.getTop(),
                    cgPageFrameRotated.getRight(), cgPageFrameRotated.getBottom());
            if (pageFrameRotated.contains(pt.x, pt.y)) {
                return this._pageLayout.getPageTotalIndex(i);
            }
        }
        
        // No cell contained the point, so the search falls back to the nearest cell centre by
        // squared distance.
        if (pageIndexToReturn < 0) {
            int minPageIndex = -1;
            double distance = 0;
            double minDistance = 0;
            
            for (int i = pageStart; i < pageMax; i++) {
                cgPageFrameRotated = getLogicalPageFrame(i);
                pageFrameRotated = new RectF(cgPageFrameRotated.getLeft(), cgPageFrameRotated.getTop(),
                        cgPageFrameRotated.getRight(), cgPageFrameRotated.getBottom());
                
                // squared distance to the page center
                distance = Math.pow(pt.x - ((pageFrameRotated.left + pageFrameRotated.right) / 2), 2) + 
                        Math.pow(pt.y - ((pageFrameRotated.top + pageFrameRotated.bottom) / 2), 2);
                
                // A minimum of 0 is treated as not yet set, so the first page seeds the search.
                // Later pages replace it only when strictly closer, so the earlier page wins a
                // tie.
                if (Double.compare(minDistance, 0) == 0){
                    minPageIndex = i;
                    minDistance = distance;
                }else if (Double.compare(minDistance, distance) > 0) { 
                    minPageIndex = i;
                    minDistance = distance;
                }
            }
            
            pageIndexToReturn = this._pageLayout.getPageTotalIndex(minPageIndex);
        }
        return pageIndexToReturn;
    }
    
    /**
     * Cell rectangle for a logical page in the turned frame; the slot within the sheet gives the
     * column first and then the row, filled row by row. Example: 4-up as 2x2 puts page 6 in slot
     * 2, column 0, row 1. In the 2-up example, column 1 starts at x = 12 + 1*(383+10) = 405.
     */
    private CGRect getLogicalPageFrame(int logicalPageIndex) {
        int indexAtPage = logicalPageIndex % this._nUpCount;
        int columnPos = indexAtPage % this._pageColumnCount;
        int rowPos = (indexAtPage / this._pageColumnCount) % this._pageRowCount;

        // Photo layouts with a grid that is a multiple of 4 and a non-portrait first page mirror
        // the slots. Pages whose index mod 4 is 0 or 3 flip their row, and pages with 1 or 2 flip
        // their column. On a 2x2 grid, pages 0 to 3 land at (column,row) (0,1), (0,0), (1,1),
        // (1,0).
        if ((this._pageLayout instanceof PhotoPageLayout)&&((this._nUpCount%4) == 0)) {
            if (this._pageLayout.getContentOrientation(0, false) != PageLayout.ContentOrientation.Portrait){
                switch (logicalPageIndex%4){
                case 0:
                case 3:
                    rowPos = this._pageRowCount - (rowPos) -1;
                    break;
                default:
                    columnPos = this._pageColumnCount - (columnPos) -1;
                    break;
                }
            }
        }
        
        CGRect pageFrameRotated = CGRect.make(
                this._printFrameRotated.origin.x+(columnPos*(this._logicalPageFrameSizeRotated.width+this._spaceSize)), 
                this._printFrameRotated.origin.y+(rowPos*(this._logicalPageFrameSizeRotated.height+this._spaceSize)), 
                this._logicalPageFrameSizeRotated.width,
                this._logicalPageFrameSizeRotated.height);
        

        return pageFrameRotated;
    }
    
    ///
    /// Inner classes for progress display
    ///
    public abstract static class Progress {
        private static final boolean USE_SECONDARY_PROGRESS = false;
        /**
         * Converts stage progress into one overall value passed to setProgress. The page stage
         * fills the first 1 - ratioTransfer and the transfer stage fills the rest. Within one
         * sheet, logical pages fill 1 - ratioPagePostprocess of that sheet's share and
         * post-processing fills the remainder. The start*PagesProgress methods must run before the
         * matching per-page calls, because they set the per-page shares.
         */
        public Progress(float ratioTransfer, float ratioPagePostprocess) {
            this._ratioPhysicalPages = 1.0f - ratioTransfer;
            this._ratioTransfer = ratioTransfer;
            this._ratioLogicalPages = 1.0f - ratioPagePostprocess;
            this._ratioPagePostprocess = ratioPagePostprocess;
        }
        /**
         * Share of one sheet in the page stage; drawAllPages only calls this with a positive
         * count.
         */
        public void startPhysicalPagesProgress(int numPages) {
            this._ratioAPhysicalPage = 1.0f / numPages;
        }
        public void setPhysicalPagesProgress(float value) {
            setRawPhysicalPagesProgress(value);
            // The stored offset anchors setRawProgressInPhysicalPage, so later progress inside the
            // sheet is added to that sheet's start.
            this._offsetPhysicalPages = value;
        }
        /**
         * Skips all stage weighting and sets the overall value directly.
         */
        public void setDocumentProgress(float value) {
            setProgress(value);
        }
        public void setTransferProgress(float value) {
            setRawTransferProgress(value);
        }
        /**
         * drawPhysicalPage passes the length of its page slice.
         */
        public void startLogicalPagesProgress(int numPages) {
            this._ratioALogicalPage = 1.0f / numPages;
        }
        public void setLogicalPagesProgress(float value) {
            setRawLogicalPagesProgress(value);
            this._offsetLogicalPages = value;
            // Finishing the logical pages resets the post-process offset, so the next
            // PagePostProcessProgress starts from zero.
            if (value >= 1.0f) {
                this._offsetPagePostProcess = 0.0f; 
            }
        }
        public void setPagePostProcessProgress(float value) {
            setRawPagePostProcessProgress(value);
            this._offsetPagePostProcess = value; 
        }
        public float getPagePostProcessProgress() {
            return this._offsetPagePostProcess; 
        }
        /**
         * Example with ratioTransfer 0.2, ratioPagePostprocess 0 and 4 sheets: on sheet 2 (offset
         * 0.5) with 2 logical pages, page offset 0.5 and value 0.5 give 0.5+0.5*0.5 = 0.75 of the
         * pages. That becomes 0.5+0.25*0.75 = 0.6875 of the sheets, then 0.8*0.6875 = 0.55
         * overall.
         */
        public void setProgressInLogicalPage(float value) {
            setRawProgressInLogicalPage(value);
        }
        public abstract boolean isCancelled();
        
        protected abstract void setProgress(float value);
        protected abstract void setSecondaryProgress(float value);
        
        protected void setRawPhysicalPagesProgress(float value) {
            setProgress(this._ratioPhysicalPages * value);
        }
        protected void setRawProgressInPhysicalPage(float value) {
            setRawPhysicalPagesProgress(this._offsetPhysicalPages + this._ratioAPhysicalPage * value);
        }
        /**
         * Transfer progress starts where the page stage ends: value 0 maps to _ratioPhysicalPages
         * and value 1 maps to 1.0.
         */
        protected void setRawTransferProgress(float value) {
            setProgress(this._ratioPhysicalPages + this._ratioTransfer * value);
        }
        protected void setRawLogicalPagesProgress(float value) {
            setRawProgressInPhysicalPage(this._ratioLogicalPages * value);
        }
        protected void setRawProgressInLogicalPage(float value) {
            setRawLogicalPagesProgress(this._offsetLogicalPages + this._ratioALogicalPage * value);
        }
        /**
         * Post-processing follows the logical-page share inside the current sheet.
         */
        protected void setRawPagePostProcessProgress(float value) {
            setRawProgressInPhysicalPage(this._ratioLogicalPages + this._ratioPagePostprocess * value);
        }
        private float _offsetPhysicalPages;
        private float _ratioAPhysicalPage;
        private float _ratioPhysicalPages;
        private float _ratioTransfer;
        private float _ratioLogicalPages;
        private float _ratioALogicalPage;
        private float _offsetLogicalPages;
        private float _ratioPagePostprocess;
        private float _offsetPagePostProcess;
    }
    /**
     * Adapts the package-level Progress interface to this class's document progress, mapping each
     * value to offset + ratio*value. Offset and ratio start at 0 and 1 and can be changed between
     * stages. With no inner Progress it reports never cancelled and ignores updates.
     */
    public static class PutContentsBrigdeProgress implements com.selnenia.documenthub.print.utility.Progress {
        private Progress _progress;
        private float _offset, _ratio;
        
        public PutContentsBrigdeProgress(Progress progress) {
            this._progress = progress;
            this._offset = 0f;
            this._ratio = 1f;
        }

        @Override
        public boolean isCancelled() {
            return (this._progress == null) ? false : this._progress.isCancelled();
        }

        @Override
        public void setProgress(float value) {
            if (this._progress != null) {
                this._progress.setDocumentProgress(this._offset + this._ratio * value);
            }
        }
        
        public float getRatio() {
            return this._ratio;
        }
        
        public float getOffset() {
            return this._offset;
        }
        
        public void updateOffsetAndRatio(float offset, float ratio) {
            this._offset = offset;
            this._ratio = ratio;
        }
    }
    
    /**
     * Feeds the first 30 percent of the transfer stage; TransferProgress covers the other 70, so
     * the two together span the whole stage.
     */
    public static class PutPageProgress implements com.selnenia.documenthub.print.utility.Progress {
        private Progress _progress;
        private float _offset, _ratio;
        
        public PutPageProgress(Progress progress) {
            this._progress = progress;
            this._offset = 0f;
            this._ratio = 0.3f;
        }

        @Override
        public boolean isCancelled() {
            return (this._progress == null) ? false : this._progress.isCancelled();
        }

        @Override
        public void setProgress(float value) {
            if (this._progress != null) {
                this._progress.setTransferProgress(this._offset + this._ratio * value);
            }
        }
    }
    
    public static class TransferProgress implements com.selnenia.documenthub.print.utility.Progress {
        private Progress _progress;
        private float _offset, _ratio;
        
        /**
         * Maps values into the 0.3 to 1.0 part of the transfer stage, following where
         * PutPageProgress ends.
         */
        public TransferProgress(Progress progress) {
            this._progress = progress;
            this._offset = 0.3f;
            this._ratio = 0.7f;
        }

        @Override
        public boolean isCancelled() {
            return (this._progress == null) ? false : this._progress.isCancelled();
        }

        @Override
        public void setProgress(float value) {
            if (this._progress != null) {
                this._progress.setTransferProgress(this._offset + this._ratio * value);
            }
        }
    }
    
    public static class PagePostProcessProgress implements com.selnenia.documenthub.print.utility.Progress {
        private Progress _progress;
        private float _offset, _ratio;
        
        /**
         * The offset is read once at construction from the current post-process progress, so each
         * new instance continues where the last one left off. The ratio is the share this step
         * gets of the post-process stage.
         */
        public PagePostProcessProgress(Progress progress, float ratio) {
            this._progress = progress;
            this._offset = (this._progress == null) ? 0f : this._progress.getPagePostProcessProgress();
            this._ratio = ratio;
        }

        @Override
        public boolean isCancelled() {
            return (this._progress == null) ? false : this._progress.isCancelled();
        }

        @Override
        public void setProgress(float value) {
            if (this._progress != null) {
                this._progress.setPagePostProcessProgress(this._offset + this._ratio * value);
            }
        }
    }
}

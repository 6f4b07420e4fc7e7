/*
 * Produces a PCL XL print stream wrapped in XPJL job commands, spooling each page into its own
 * temporary file before it reaches the printer. putBeginSession and putEndSession frame the job on
 * the printer stream. Between them, beginPage opens a page file, writes the page setup and picks a
 * graphics context; endPage finishes it and queues a PageData_PCL that later copies the file out.
 * Documents other than Photo and Camera are recorded into a PictureContext and rasterized in
 * endPage as uncompressed rows. Photo and Camera go through PCL6GraphicsContext, which drives
 * beginImage, readImage, startImage, outputPixels, outputCompressedData, stopImage and endImage on
 * this object, with optional delta-row compression held in a second temporary file.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.selnenia.documenthub.devices.SelectPrinterInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

/**
 * Page content goes to pageDataStream_, while session framing and blank pages are written straight
 * to getOutputStream().
 */
public class PCL6Context
        extends PrintContextWithSpooling
        implements PCL6
{
    private static final String TAG = "PrintUtil.PCL6Context";

    /**
     * Suffix for page file names; it grows by one per page and is never reset, so names stay
     * distinct for this instance.
     */
    private int _pageFileIndex;
    /**
     * When endPage runs, ownership of this file passes to a PageData_PCL, which deletes it in
     * destroy.
     */
    private File pageDataFile_;
    /**
     * Open only between a successful beginPage and the next endPage; null otherwise.
     */
    private OutputStream pageDataStream_;
    /**
     * Set once per job in beginJob; it selects the page path and also affects orientation in
     * putBlankPage and the progress ratio.
     */
    private boolean withPageComposition;
    /**
     * Rebuilt in each beginPage and set to null in endPage.
     */
    private GraphicsContext graphicsContext;
    /**
     * Read by both readImage overloads for the ReadImage header and by the seven-argument
     * outputPixels to choose the row encoding.
     */
    private int compression = PCL6.eDeltaRowCompression;
    /**
     * Cache of compressed rows created by startImage and closed and deleted by clearCasheFile.
     */
    private OutputStream compressCasheStream;
    /**
     * Byte order taken from the page writer in beginPage and handed to compressDeltaRow so
     * compressed rows match the stream.
     */
    private int endian;
    private File compressCasheFile = null;
    /**
     * Sum of delta-row compressed bytes written to the cache since the last stopImage.
     */
    private int dataLength = 0;

    /**
     * Resolution given to both graphics contexts and to the rasterizer.
     */
    private static final float outputDPI = 300;

    public PCL6Context(SocketAddress printerSocketAddress, PrintController printController, Context context)
    {
        super(printerSocketAddress, printController, context);
        Log.d(TAG, "PCL6Context instance created.");
    }

    public /* override */ boolean beginJob(PrintJob job)
    {
        if (!super.beginJob(job)) {
            return false;
        }

        // Photo and Camera draw directly through PCL6GraphicsContext; every other document type is
        // composed first and rasterized in endPage.
        switch (job.getDocumentType()) {
            case Photo:
                /* fall through */
            case Camera:
                withPageComposition = false;
                break;
            default:
                withPageComposition = true;
                break;
        }

        return true;
    }

    public /* override */ boolean beginPage(PrintJob job)
    {
        if (!super.beginPage(job)) {
            return false;
        }

        boolean result = true;
        File pageDataFile = null;
        OutputStream pageDataStream = null;
        try {
            if (result) {
                // Each page gets its own file, named with the post-incremented index.
                pageDataFile = createTempFile("PCL6Context.PageData" + _pageFileIndex++, getContext());
                result = (pageDataFile != null);
            }
            if (result) {
                pageDataStream = Util.createFileOutputStream(pageDataFile);
                result = (pageDataStream != null);
            }

            // On success the file and stream move into the fields and the locals are cleared, so
            // the finally block neither closes nor deletes them; on any failure it closes the
            // stream and removes the file.
            if (result) {
                pageDataFile_ = pageDataFile;
                pageDataFile = null;

                pageDataStream_ = pageDataStream;
                pageDataStream = null;
            }
        }
        finally {
            Util.close(pageDataStream);
            if (pageDataFile != null) {
                pageDataFile.delete();
            }
        }

        if (!result) {
            return false;
        }

        // putBeginPage
        int orientation = getOrientation(job.getPageOrientation());

        // Only one of the two modes is set below; the other stays -1.
        int simplexPageMode = -1;
        int duplexPageMode = -1;
        int duplexPageSide = -1;

        switch (job.getDuplexSimplex()) {
            case Duplex:
                /* fall through */
            case Duplex_LongEdge:
                /* fall through */
            case Duplex_ShortEdge:
                duplexPageMode = getDuplexPageMode(job.getDuplexPageModeType());
                break;

            default:
                simplexPageMode = PCL6.eSimplexFrontSide;
                break;
        }

        // The composed page is always sent portrait because rotation happens inside the
        // composition. For a landscape job with plain Duplex the binding is swapped to compensate;
        // Duplex_LongEdge and Duplex_ShortEdge keep their mapped mode.
        if (withPageComposition) {
            if ((orientation == PCL6.eLandscapeOrientation) &&
                    (job.getDuplexSimplex() == eDuplexSimplex.Duplex))
            {
                if (duplexPageMode == PCL6.eDuplexHorizontalBinding) {
                    duplexPageMode = PCL6.eDuplexVerticalBinding;
                } else {
                    duplexPageMode = PCL6.eDuplexHorizontalBinding;
                }
            }

            orientation = PCL6.ePortraitOrientation;
        }

        float[] customMediaSize = new float[2];
        // customMediaSize always receives the medium's width and height, even when the returned
        // code is -1.
        int mediaSizeCode = getMediaSize(job.getMediaType(), customMediaSize);
        int mediaSourceType =  getTrayType(job.getPrintTrayType());

        // Writes to the page file, not the printer; the writer's endianness is saved for delta-row
        // compression.
        PCL6Writer writer = new PCL6Writer(this.getPageDataStream(), this.getUnitsPerMeasure());
        endian = writer.getEndian();
        writer.putBeginPage(orientation, mediaSourceType, mediaSizeCode,
                customMediaSize[0], customMediaSize[1],
                null, -1, simplexPageMode, duplexPageMode, duplexPageSide);

        writer.putSetPageDefaultCTM();
        writer.putSetPageOrigin(0.0f, 0.0f);
        writer.putSetPageScale(1, 1);
        writer.putSetPageRotation(0);
        writer.putSetROP(204);
        writer.putSetPaintTxMode(PCL6.eOpaque);
        writer.putSetSourceTxMode(PCL6.eOpaque);
        writer.putSetClipToPage();

        if (withPageComposition) {
            Log.i(TAG, "=== beginPageComposition: ===");
            graphicsContext = new PictureContext(outputDPI, false, job, this.getContext());

            // For landscape the composition surface is swapped, and the CTM is then rotated -90
            // and shifted. For example, a 600 by 800 medium becomes 800 wide and 600 high, and x
            // is translated by -600.
            CGSize mediaSize = job.getMediaSizeFromType();
            boolean doRotate = (job.getPageOrientation() == ePageOrientation.Landscape);
            if (doRotate) {
                float tmp = mediaSize.width;
                mediaSize.width = mediaSize.height;
                mediaSize.height = tmp;
            }

            // On failure the page is marked failed; the page file stays assigned to the fields.
            if (!graphicsContext.beginPageComposition(mediaSize.width, mediaSize.height)) {
                this.setFail();
                return false;
            }

            if (doRotate) {
                graphicsContext.rotateCTM(-90);
                graphicsContext.translateCTM(-mediaSize.height, 0);
            }
        } else {
            graphicsContext = new PCL6GraphicsContext(job.getColorSpaceType(), outputDPI, this);
        }

        return true;
    }

    public /* override */ void endPage(PrintJob job)
    {
        // Any compression cache left from the page is removed first, whichever path ran.
        clearCasheFile();
        if (!this.isAborted()) {
            // Only a composed page still needs rasterizing; the direct context has already written
            // its image data.
            if (graphicsContext instanceof PictureContext) {
                graphicsContext.endPageComposition();

                Log.i(TAG, "=== endPageComposition: ===");
                SuperPicture pic = graphicsContext.getPicture();
                if (pic == null) {
                    this.setFail();
                    Log.e(TAG, "SuperPicture is null!");
                } else if (!pictureToPrintData(pic, job)) {
                    this.setFail();
                }
            }
        }
        graphicsContext = null;

        if (!this.isAborted()) {
            // putEndPage
            PCL6Writer writer = new PCL6Writer(this.getPageDataStream(), getUnitsPerMeasure());
            // With collation on, each page asks for one copy here; otherwise the page's copy count
            // is written.
            writer.putEndPage(job.isCollateOn() ? 1 : job.getPageCopies());
        }
        // A failed close marks the job failed, but the page is still queued below.
        if (!Util.close(pageDataStream_)) {
            this.setFail();
        }
        pageDataStream_ = null;

        // The file is queued even when the job was aborted; PageData_PCL deletes it when
        // destroyed.
        addPage(new PageData_PCL(pageDataFile_));

        super.endPage(job);
    }

    @Override
    public GraphicsContext getGraphicsContext()
    {
        return graphicsContext;
    }

    @Override
    protected void putJobHeader(PrintJob job)
    {
        // do nothing...
    }

    @Override
    protected void putJobTrailer(PrintJob job)
    {
        // do nothing...
    }

    @Override
    protected void putBeginSession(PrintJob job)
    {
        // Order matters: UEL, JOB, render mode and colour adjustment must precede ENTER, and the
        // PCL XL header, BeginSession and OpenDataSource must follow it.
        XPJLWriter xpjl = new XPJLWriter(this.getOutputStream());

        //Send UEL
        xpjl.putUEL();

        //Insert JOB in front of ENTER LANGUAGE
        xpjl.putJOB("MODE",  "PRINTER");

        //Send RENDERMODE=COLOR or for monochrome RENDERMODE=GRAYSCALE
        xpjl.putRenderMode(job.getColorSpaceType());

        //Send console color matching settings
        xpjl.putColorAdjustmentInfo(job.getColorAdjustment(), /* isMonocrome */false);

        //ENTER LANGUAGE=DPL for this printer model, PCLXL otherwise
        if ("1.3.6.1.4.1.674.10898.10.51.1094473222".equalsIgnoreCase(SelectPrinterInfo.getOid(context_))) {
            // The selected printer's OID is compared without case; a match switches the language
            // to DPL.
            xpjl.putENTER("DPL");
        } else {
            xpjl.putENTER("PCLXL");
        }

        // start PCL-XL Session.
        //

        PCL6Writer writer = new PCL6Writer(this.getOutputStream(), getUnitsPerMeasure());

        // Insert PCLXL header.
        writer.putHeader();

        writer.putBeginSession();

        writer.putOpenDataSource();
    }

    @Override
    protected void putEndSession(PrintJob job)
    {
        //----------------------------------------------------
        // PCLXL end session.
        //

        PCL6Writer writer = new PCL6Writer(this.getOutputStream(), getUnitsPerMeasure());

        // This closes what putBeginSession opened, in reverse order: data source, then session,
        // then the XPJL UEL and EOJ.
        writer.putCloseDataSource();

        writer.putEndSession();

        //----------------------------------------------------
        // XPJL end session.
        //

        XPJLWriter xpjl = new XPJLWriter(this.getOutputStream());

        //Send UEL
        xpjl.putUEL();

        //Insert EOJ at the end
        xpjl.putEOJ(null);
    }

    // PCLXL only.
    @Override
    protected void putBlankPage(PrintJob job)
    {
        // just copy [putBeginPage][putEndPage] ...

        int orientation = getOrientation(job.getPageOrientation());

        int simplexPageMode = -1;
        int duplexPageMode = -1;
        int duplexPageSide = -1;

        switch (job.getDuplexSimplex()) {
            case Duplex:
                /* fall through */
            case Duplex_LongEdge:
                /* fall through */
            case Duplex_ShortEdge:
                duplexPageMode = getDuplexPageMode(job.getDuplexPageModeType());
                break;

            default:
                simplexPageMode = PCL6.eSimplexFrontSide;
                break;
        }

        if (withPageComposition) {
            if ((orientation == PCL6.eLandscapeOrientation) &&
                    (job.getDuplexSimplex() == eDuplexSimplex.Duplex))
            {
                if (duplexPageMode == PCL6.eDuplexHorizontalBinding) {
                    duplexPageMode = PCL6.eDuplexVerticalBinding;
                } else {
                    duplexPageMode = PCL6.eDuplexHorizontalBinding;
                }
            }

            orientation = PCL6.ePortraitOrientation;
        }

        float[] customMediaSize = new float[2];
        int mediaSizeCode = getMediaSize(job.getMediaType(), customMediaSize);
        int mediaSourceType =  getTrayType(job.getPrintTrayType());

        // Unlike beginPage, a blank page is written straight to the printer stream rather than
        // spooled to a file. It repeats the page setup, including the composition orientation
        // rule, but sends no ROP or transfer modes.
        PCL6Writer writer = new PCL6Writer(this.getOutputStream(), getUnitsPerMeasure());

        writer.putBeginPage(orientation, mediaSourceType, mediaSizeCode,
                customMediaSize[0], customMediaSize[1],
                null, -1, simplexPageMode, duplexPageMode, duplexPageSide);

        writer.putSetPageDefaultCTM();
        writer.putSetPageOrigin(0.0f, 0.0f);
        writer.putSetPageScale(1, 1);
        writer.putSetPageRotation(0);

        // The page is flagged non-accounting and ended without a copy count.
        writer.putNonAccounting();

        // putEndPage
        writer.putEndPage();
    }

    @Override
    protected float getPagePostProcessProgressRatio()
    {
        // Direct pages are fully written while drawing, so they report no post-processing share of
        // progress.
        return withPageComposition ? super.getPagePostProcessProgressRatio() : 0F;
    }

    private boolean pictureToPrintData(SuperPicture picture, PrintJob job)
    {
        boolean result = true;

        Log.i(TAG, "=== pictureToPrintData: enter. ===");

        final boolean toGray = (job.getColorSpaceType() == eColorSpaceType.Gray);

        // The rasterizer calls output with converted rows; this subclass owns the byte buffer that
        // output converts into.
        PictureUtil.Rasterizer2 rasterizer =
                new PictureUtil.Rasterizer2(
                        picture, 0, 0, Bitmap.Config.ARGB_8888, outputDPI,
                        0, 0)
                {
                    private byte[] dstPixels;

                    @Override
                    protected void allocateBuffer(int width, int height, Bitmap.Config config)
                    {
                        super.allocateBuffer(width, height, config);
                        // Holds 1 byte per pixel for gray or 3 for RGB, for one row when
                        // lineByLine is set or for the whole image otherwise; for example, a
                        // 2480-pixel RGB row needs 7440 bytes.
                        dstPixels = new byte[(toGray ? 1 : 3) * width * (lineByLine ? 1 : height)];
                    }

                    @Override
                    protected void releaseBuffer()
                    {
                        dstPixels = null;
                        super.releaseBuffer();
                    }

                    @Override
                    protected boolean output(final int[] pixels, final int width, final int height)
                    {
                        // The six-argument overload writes straight to the page stream, matching
                        // the uncompressed header written below.
                        return PCL6Context.this.outputPixels(dstPixels, pixels, width, height, toGray, this.getBitmapConfig());
                    }
                };

        // The image header and ReadImage length must reach the page stream before rasterize()
        // emits pixel rows. A dataLength of 0 asks readImage to compute the uncompressed size.
        // Rows are written uncompressed here, so the header must declare no compression (0).
        final int savedCompression = compression;
        compression = PCL6.eNoCompression;
        readImage(rasterizer.getOutputWidth(), rasterizer.getOutputHeight(),
                  toGray ? 1 : 3,
                  rasterizer.getSrcRect(),
                  toGray ? PCL6.eGray : PCL6.eRGB, 0);
        // The caller's compression setting is restored before any later direct-path image uses it.
        compression = savedCompression;

        // Progress runs from the current value up to 1.0 while rows are produced.
        if (!rasterizer.rasterize(new PrintJob.PagePostProcessProgress(this.getProgress(), 1.0f))) {
            result = false;
        } else {
            // EndImage is written only after all rows succeed; on failure the image is left open
            // and the page is marked failed in endPage.
            stopImage();
            endImage();
        }

        Log.i(TAG, "=== pictureToPrintData: exit. ===");

        return result;
    }

    OutputStream getPageDataStream()
    {
        return pageDataStream_;
    }

    /**
     * Units per measure for every PCL6Writer here, separate from the 300 DPI raster resolution.
     */
    int getUnitsPerMeasure()
    {
        return 600;
    }

    void readImage(int width, int height, int samplesPerPixel, CGRect dstRect, int printColorSpace, int dataLength)
    {
        Log.i(TAG, "readImage=(" + width + "," + height + ")");

        if (dataLength == 0) {
            dataLength = samplesPerPixel * width * height;
        }

        PCL6Writer writer = new PCL6Writer(this.getPageDataStream(), getUnitsPerMeasure());

        writer.putSetROP(204);

        writer.putSetCursor(dstRect.origin.x, dstRect.origin.y);

        writer.putSetColorSpace(printColorSpace);

        writer.putBeginImage(width, height, dstRect.size.width, dstRect.size.height);

        writer.putReadImage(0, height, compression, dataLength);
    }

    /**
     * The same header as readImage without a ReadImage, so rows can then be sent in bands through
     * the five-argument readImage.
     */
    void beginImage(int width, int height, CGRect dstRect, int printColorSpace){
    	Log.i(TAG, "beginImage=(" + width + "," + height + ")");
        PCL6Writer writer = new PCL6Writer(this.getPageDataStream(), getUnitsPerMeasure());

        writer.putSetROP(204);

        writer.putSetCursor(dstRect.origin.x, dstRect.origin.y);

        writer.putSetColorSpace(printColorSpace);

        writer.putBeginImage(width, height, dstRect.size.width, dstRect.size.height);
    }

    /**
     * Declares a band of rows from startLine. The computed default equals the payload only for
     * uncompressed rows; for delta-row data the count from getDataLength is the size actually
     * written.
     */
    void readImage(int width, int height, int samplesPerPixel, int dataLength, int startLine)
    {
    	Log.i(TAG, "readImage=(" + width + "," + height + ")");

        if (dataLength == 0) {
            dataLength = samplesPerPixel * width * height;
        }

        PCL6Writer writer = new PCL6Writer(this.getPageDataStream(), getUnitsPerMeasure());

        writer.putReadImage(startLine, height, compression, dataLength);
    }

	 /**
	  * Must run before the seven-argument outputPixels, which writes to the stream created here.
	  */
	 public boolean startImage() {
		 compressCasheFile = this.createTempFile("PCL6Context.CompressData", this.getContext());
		 boolean result = (compressCasheFile != null);
		 if (result) {
			 compressCasheStream = Util.createFileOutputStream(compressCasheFile);
			 result = (compressCasheStream != null);
		 }
		 return result;
	 }

    /**
     * Call after the cache has been copied with outputCompressedData, since this resets the byte
     * count and deletes the cache.
     */
    void stopImage() {
    	dataLength = 0;
    	clearCasheFile();
    }

    void endImage()
    {
        PCL6Writer writer = new PCL6Writer(this.getPageDataStream(), getUnitsPerMeasure());

        writer.putEndImage();
    }

    /**
     * Converts pixelCount ARGB pixels to gray or chunky RGB in dstPixels and writes the whole
     * array uncompressed; dstPixels must be exactly 1 or 3 bytes per pixel.
     */
    boolean outputPixels(byte[] dstPixels, int[] srcPixels, int width, int height, boolean toGray, Bitmap.Config srcConfig)
    {
        final int pixelCount = width * height;

        if (toGray) {
            BitmapUtil.argb8888toGray8(dstPixels, srcPixels, pixelCount, 255);
        } else {
            BitmapUtil.argb8888toRGB_Chunky8(dstPixels, srcPixels, pixelCount, 255);
        }

        if (!Util.write(this.getPageDataStream(), dstPixels)) {
            Log.e(TAG, "stream.write(pixels) failed.");
            return false;
        }

        return true;
    }

    /**
     * Converts like the six-argument overload but writes to the compression cache. prevPixels is
     * the previous row, used as the delta-row seed.
     */
    public boolean outputPixels(byte[] prevPixels, byte[] dstPixels, int[] srcPixels, int width, int height, boolean toGray, Bitmap.Config srcConfig)
    {
        final int pixelCount = width * height;

        if (toGray) {
            BitmapUtil.argb8888toGray8(dstPixels, srcPixels, pixelCount, 255);
        } else {
            BitmapUtil.argb8888toRGB_Chunky8(dstPixels, srcPixels, pixelCount, 255);
        }

        if (compression == PCL6.eDeltaRowCompression) { // DeltaRow Compression
            // The output buffer is twice the row size; a 4-pixel gray row gets 8 bytes, and only
            // the returned count is written and added to dataLength.
            byte[] outPixels = new byte[dstPixels.length*2];
            int count = BitmapUtil.compressDeltaRow(prevPixels, dstPixels, dstPixels.length, outPixels, endian);
            if (!Util.write(this.compressCasheStream, outPixels, 0, count)) {
                Log.e(TAG, "stream.write(pixels) failed.");
                return false;
            }
            dataLength += count;
        } else {
            // Other compression values store the converted bytes unchanged.
            if (!Util.write(this.compressCasheStream, dstPixels)) {
                Log.e(TAG, "stream.write(pixels) failed.");
                return false;
            }
        }

        return true;
    }

    public int getDataLength(){ return dataLength; }

    /**
     * Copies the compression cache into the page stream in 4096-byte chunks. It returns true at
     * end of file, and false when there is no cache, the file cannot be opened, or a read or write
     * fails; the cache itself is left in place.
     */
    public boolean outputCompressedData() {
        if (this.compressCasheFile != null) {
            FileInputStream fis = Util.createFileInputStream(compressCasheFile);
            if (fis == null) {
                return false;
            }
            OutputStream outputStream = this.getPageDataStream();

            final int DEFAULT_BUFFER_SIZE = 4096;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

            try {
                while (true) {
                    final int size = fis.read(buffer);
                    if (-1 == size) {
                        return true;
                    }
                    outputStream.write(buffer, 0, size);
                }
            } catch (IOException e) {
            	Log.e(TAG, "cannot output compress data.");
                return false;
            }finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Only Landscape maps to landscape; every other value gives portrait.
     */
    private static int getOrientation(ePageOrientation inOrientation)
    {
        switch (inOrientation) {
            default:
                return PCL6.ePortraitOrientation;
            case Landscape:
                return PCL6.eLandscapeOrientation;
        }
    }

    /**
     * The returned numbers are the media codes passed to putBeginPage; unlisted types return -1,
     * alongside the dimensions copied above.
     */
    private static int getMediaSize(ePrintMediaType mediaType, float[] customMediaSize)
    {
        CGSize size = MediaSize.getSize(mediaType);
        customMediaSize[0] = size.width;
        customMediaSize[1] = size.height;

        switch (mediaType) {
            case _Letter:
                return 0;
            case _Legal:
                return 1;
            case _A4:
                return 2;
            case _B5:
                return 11;
            case _A5:
                return 16;
            case _Com10:
                return 6;
            case _C5:
                return 8;
            case _DL:
                return 9;
            case _Monarch:
                return 7;
            case _Hagaki:
                return 14;
            case _Oufuku_Hagaki: //double-sided postcard
                return 15;
            default:
                return -1;
        }
    }

    /**
     * Trays first map to a source type, then to a code; with the first switch as it is, the result
     * is 3 for Tray1, 2 for SSI and 1 otherwise.
     */
    private static int getTrayType(ePrintTrayType trayType)
    {
        ePrintMediaSourceType mediaSourceType;
        switch (trayType) {
            case Tray1:
                mediaSourceType = ePrintMediaSourceType.MultiPurposeTray;
                break;

            case SSI:
                mediaSourceType = ePrintMediaSourceType.ManualFeed;
                break;

            default:
            case Auto:
                mediaSourceType = ePrintMediaSourceType.AutoSelect;
                break;
        }

        switch (mediaSourceType) {
            default:
                return 0;

            case AutoSelect:
                return 1;

            case ManualFeed:
                return 2;

            case MultiPurposeTray:
                return 3;

            case UpperCassette:
                return 4;

            case LowerCassette:
                return 5;

            case EnvelopeTray:
                return 6;

            case ThirdCassette:
                return 7;

            case MediaSource17:
                return 17;

            case MediaSource21:
                return 21;
        }
    }

    /**
     * Only HolizontalBinding gives horizontal binding; every other value gives vertical.
     */
    private static int getDuplexPageMode(eDuplexPageModeType type)
    {
        switch (type) {
            case HolizontalBinding:
                return PCL6.eDuplexHorizontalBinding;
            default:
                return PCL6.eDuplexVerticalBinding;
        }
    }

    /**
     * A spooled page: put streams its file to the printer and destroy removes it. Being an inner
     * class, it writes to the enclosing context's output stream.
     */
    private class PageData_PCL extends PrintContext.PageData
    {
        private File _file;

        public PageData_PCL(File file)
        {
            _file = file;
        }

        @Override
        public boolean put(PrintJob job, Progress progress)
        {
            boolean result = true;

            // put page data to print spooler.
            //
            long length = _file.length();
            InputStream inputStream = Util.createFileInputStream(_file);
            if (inputStream == null) {
                result = false;
            } else {
                try {
                    // The file length drives progress, and data moves in 64 KiB blocks.
                    if (!Util.transfer(PCL6Context.this.getOutputStream(), inputStream, length, 0x10000, progress)) {
                        result = false;
                    }
                }
                finally {
                    Util.close(inputStream);
                }

                if (result) {
                    progress.setProgress(1.0f);
                }
            }

            return result;
        }

        @Override
        public void destroy()
        {
            if (_file != null) {
                _file.delete();
                _file = null;
            }
        }
    }

    /**
     * Affects later readImage headers and the branch in the seven-argument outputPixels;
     * pictureToPrintData overrides it only for its own image.
     */
    public void setCompression(int comp) {
    	compression = comp;
    }

    /**
     * Closes before deleting. If close throws, the remaining steps are skipped and both fields
     * keep their values.
     */
    private void clearCasheFile() {
        // Delete file.
        try {
        	if(compressCasheStream != null) compressCasheStream.close();
        	compressCasheStream = null;
        	if(compressCasheFile != null) compressCasheFile.delete();
        	compressCasheFile = null;
        } catch (IOException e) {
        	Log.e(TAG, "clear cashe file failed.");
        }
    }
}

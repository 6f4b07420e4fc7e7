/*
 * Serializes HBPL_SFP commands onto the output stream held by HBPLWriter. Each public method
 * writes a command byte, then attribute and value pairs in a fixed order. Every value is preceded
 * by a tag byte that encodes its kind and width: 0xa0 plus a width code for a number, 0xb0 plus a
 * code for an array header, 0xc0 plus a width code for an x/y pair. HBPL_SFP_Context calls the
 * methods in this order: job, page, image, draw, header, raw data, end image, end page, end job.
 */
package com.selnenia.documenthub.print.utility;

import java.io.OutputStream;

public class HBPL_SFP_Writer extends HBPLWriter implements HBPL_SFP {
    private static final String TAG = HBPL_SFP_Writer.class.getCanonicalName();

    public HBPL_SFP_Writer(OutputStream outputStream) {
        super(outputStream);
    }

    /**
     * Writes the mismatch flag as a one-byte number and the type and version as two-byte numbers.
     * For example, putBeginJob(0, 7, 1) emits 0xa1 then 0, and 0xa2 then 7 in 16 bits, and 0xa2
     * then 1, each after its attribute byte.
     */
    public void putBeginJob(int mediaMismatch, int printSystem, int printSystemVersion) {
        put8(cmd_BeginJob);
        put8(attr_PaperSizeMismatch);
        putNumber(1, mediaMismatch);
        put8(attr_HBPLType);
        putNumber(2, printSystem);
        put8(attr_HBPLVersion);
        putNumber(2, printSystemVersion);
    }

    public void putEndJob() {
        put8(cmd_EndJob);
    }

    public void putBeginPage(
            int orientation, int mediaIn, int mediaOut,
            int mediaSize, float mediaSizeX, float mediaSizeY,
            int imageAreaOffsetX, int imageAreaOffsetY, int duplexSide,
            long pageID, long printAreaX, long printAreaY,
            int noCharge, int compressMode, int colorSpace, int pixelOrder,
            int numPlanes, int colorDepth, int expandOption,
            long dataAreaX, long dataAreaY
    ) {
        put8(cmd_BeginPage);
        put8(attr_Orientation);
        putNumber(1, orientation);
        put8(attr_MediaSource);
        putNumber(1, mediaIn);
        put8(attr_MediaDestination);
        putNumber(1, mediaOut);
        put8(attr_MediaSize);
        putNumber(1, mediaSize);

        float mediaSizeX1_10pt, mediaSizeY1_10pt;
        // A computed custom size is sent only for eFree; other sizes still send the attribute, but
        // with 0 and 0. The factor is 720/86.4, about 8.33, so a width of 100 becomes 833 after
        // rounding.
        if (mediaSize == eFree) {
            final float cmToPoint1_10pt = 72f * 10f / 86.4f;
            mediaSizeX1_10pt = mediaSizeX * cmToPoint1_10pt;
            mediaSizeY1_10pt = mediaSizeY * cmToPoint1_10pt;
        } else {
            mediaSizeX1_10pt = 0;
            mediaSizeY1_10pt = 0;
        }
        put8(attr_CustomMediaSize);
        putXY(2, Math.round(mediaSizeX1_10pt), Math.round(mediaSizeY1_10pt));

        put8(attr_CustomMediaSizeUnit);
        putNumber(1, 3);
        put8(attr_Offset);
        putXY(3, imageAreaOffsetX, imageAreaOffsetY);
        put8(attr_DuplexSide);
        putNumber(1, duplexSide);
        put8(attr_PageID);
        // pageID and the area values are long in the signature but are narrowed to int before
        // writing.
        putNumber(4, pageID);
        put8(attr_PrintArea);
        putXY(4, printAreaX, printAreaY);
        put8(attr_NoCharge);
        putNumber(1, noCharge);
        put8(attr_CompressMode);
        putNumber(1, compressMode);
        put8(attr_ColorSpace);
        putNumber(1, colorSpace);
        put8(attr_PixelOrder);
        putNumber(1, pixelOrder);
        put8(attr_NumPlanes);
        putNumber(1, numPlanes);
        put8(attr_ColorDepth);
        putNumber(1, colorDepth);
        put8(attr_ExpandOption);
        putNumber(1, expandOption);
        put8(attr_DataArea);
        putXY(4, dataAreaX, dataAreaY);
    }

    public void putEndPage(int status) {
        put8(cmd_EndPage);
        put8(attr_PageAbort);
        putNumber(1, status);
    }

    public void putBeginImage() {
        put8(cmd_BeginImage);
    }

    /**
     * The image length is written as array header 0xb1 followed by a four-byte number, that is
     * 0xa4 and then 32 bits.
     */
    public void putDrawImage(int colorPlane, long imageDataLength) {
        put8(cmd_DrawImage);
        put8(attr_PlaneNumber);
        putNumber(1, colorPlane);
        put8(attr_ImageData);
        putArray(1, 4, imageDataLength);
    }

    public void putEndImage() {
        put8(cmd_EndImage);
    }

    /**
     * Writes eight 32-bit words: the first states alla5HeaderSize, the same amount
     * HBPL_SFP_Context adds to the data length in putDrawImage, and the second is the caller's
     * info value.
     */
    public void putAlla5Header(int info) {
        put32(alla5HeaderSize); // total size
        put32(info);
        put32(defEstimageOrder); //     274960
        put32(0x000042a1);      //      17057
        put32(0x00ff0000);      //   16711680
        put32(0x00000000);      //          0
        put32(0x00000000);      //          0
        put32(0x00000000);      //          0
    }

    private void putNumber(int num, int value) {
        _putNumber(num, value);
    }

    private void putNumber(int num, long value) {
        _putNumber(num, (int)value);
    }

    /**
     * Writes tag 0xa0 | num, then the value at the width num selects: 1 gives one byte, 2 or 3
     * give 16 bits, 4 or 5 give 32 bits, and 6 gives the int bits reinterpreted as a float. Any
     * other num writes only the tag. Example: num 4 with 1000 gives 0xa4 and then 1000 in 32 bits.
     */
    private void _putNumber(int num, int value) {
        put8(0xa0 | num);
        switch (num) {
            case 1:
                put8(value);
                break;
            case 2:
            case 3:
                put16(value);
                break;
            case 4:
            case 5:
                put32(value);
                break;
            case 6:
                put32(Float.intBitsToFloat(value));
                break;
        }
    }

    /**
     * Writes tag 0xb0 | num, then value as a number with width code num2.
     */
    private void putArray(int num, int num2, long value) {
        put8(0xb0 | num);
        putNumber(num2, value);
    }

    private void putXY(int num, int x, int y) {
        _putXY(num, x, y);
    }

    private void putXY(int num, long x, long y) {
        _putXY(num, (int)x, (int)y);
    }

    /**
     * Applies the same width rules as _putNumber to both x and y after tag 0xc0 | num; for
     * example, putXY(2, 833, 1100) writes 0xc2 and then two 16-bit values.
     */
    private void _putXY(int num, int x, int y) {
        put8(0xc0 | num);
        switch (num) {
            case 1:
                put8(x); put8(y);
                break;
            case 2:
            case 3:
                put16(x); put16(y);
                break;
            case 4:
            case 5:
                put32(x); put32(y);
                break;
            case 6:
                put32(Float.intBitsToFloat(x)); put32(Float.intBitsToFloat(y));
                break;
        }
    }
}

/*
 * Writes the fixed-length command records of a job: job parameters, start of page, end of page and
 * a dummy command. Each record is a four-byte header from putCommand, followed by exactly the
 * number of parameter bytes that the header announces. Zero padding makes up the rest, so adding a
 * field means shrinking the padding by that field's size.
 */
package com.selnenia.documenthub.print.utility;

import java.io.OutputStream;

public class HBPL_AIO_Writer extends HBPLWriter implements HBPL_AIO {

    private static final String TAG = "PrintUtil.HBPL_AIO_Writer";

    public HBPL_AIO_Writer(OutputStream outputStream) {
        super(outputStream);
    }

    /**
     * The body adds up to 60: 2 bytes for copies, 4 single bytes and 54 of padding. copies keeps
     * only its low 16 bits.
     */
    public void putSetJobParameters(int copies, int tray, int comressMode, boolean barcode, boolean imageEnhancement) {
        putCommand(19024, 60);
        put16(copies);
        put8(tray);
        put8(comressMode);
        put8(barcode == true ? 1 : 0);
        put8(imageEnhancement == true ? 1 : 0);
        putPadding(54);
    }

    public void putStartPage(long width, long height, long orgSize, long dataSize, int mediaSize, int mediaType,
                             int printMode, int resolution, long ySize, long mSize, long cSize, long kSize, int paperWidth,
                             int paperHeight) {
        // The body is 16 + 4 + 2 + 16 + 4 + 18 = 60 bytes, matching the announced length.
        putCommand(20563, 60);
        put32(width);
        put32(height);
        put32(orgSize);
        put32(dataSize);
        put8(mediaSize);
        put8(mediaType);
        put8(printMode);
        put8(0);
        put16(resolution);
        put32(ySize);
        put32(mSize);
        put32(cSize);
        put32(kSize);
        // paper dimensions are sent only for a custom media size
        put16(mediaSize == 0 ? paperWidth : 0);
        put16(mediaSize == 0 ? paperHeight : 0);
        putPadding(18);
    }

    /**
     * 1 + 1 + 58 = 60 body bytes.
     */
    public void putEndPage(boolean aborted) {
        putCommand(20549, 60);
        put8(aborted ? 1 : 0);
        put8(0);
        putPadding(58);
    }

    public void putDummyCommand() {
        putCommand(17485, 4);
        put32(0L);
    }

    // ESC, 16-bit command code (high byte first), parameter length
    private void putCommand(int cmd, int length) {
        put8(27);
        put8((cmd >> 8) & 0xff);
        put8(cmd & 0xff);
        put8(length);
    }

    private void putPadding(int length) {
        for (; length > 0; length--) {
            put8(0);
        }
    }

}

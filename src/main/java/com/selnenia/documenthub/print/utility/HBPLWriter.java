/*
 * Builds 8-, 16- and 32-bit little-endian integer and float output on PrintStreamWriter's put, one
 * byte per call; wider values keep only their low bits.
 */
package com.selnenia.documenthub.print.utility;

import java.io.OutputStream;

public class HBPLWriter extends PrintStreamWriter implements HBPL {

    private static final String TAG = "PrintUtil.HBPLWriter";

    public HBPLWriter(OutputStream outputStream) {
        super(outputStream);
    }

    protected void put8(int val) { // byte
        put(val);
    }

    protected void put16(int val) { // little-endian 16 bit
        put8((val >> 0) & 0xff);
        put8((val >> 8) & 0xff);
    }

    protected void put32(long val) { // little-endian 32 bit
        put8((int)((val >> 0) & 0xff));
        put8((int)((val >> 8) & 0xff));
        put8((int)((val >> 16) & 0xff));
        put8((int)((val >> 24) & 0xff));
    }

    /**
     * Sends the IEEE 754 bits, so 1.0f goes out as 00 00 80 3F.
     */
    protected void put32(float val) {
        put32(Float.floatToRawIntBits(val));
    }

}

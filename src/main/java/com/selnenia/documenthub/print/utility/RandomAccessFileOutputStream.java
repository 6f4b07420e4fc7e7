/*
 * Forwards each OutputStream write to a RandomAccessFile at its current file pointer. close is not
 * overridden, and OutputStream.close does nothing, so the caller must close the file.
 */
package com.selnenia.documenthub.print.utility;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * OutputStream that writes to a RandomAccessFile.
 */
public class RandomAccessFileOutputStream extends OutputStream {
    private RandomAccessFile file_;

    public RandomAccessFileOutputStream(RandomAccessFile file) {
        file_ = file;
    }

    public void write(byte[] b) throws IOException {
        file_.write(b);
    }

    public void write(int b) throws IOException {
        file_.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        file_.write(b, off, len);
    }
}

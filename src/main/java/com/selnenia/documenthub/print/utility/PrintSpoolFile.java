/*
 * Buffers print data in a temporary spool file, then sends it to a printer over a non-blocking
 * socket channel. Callers write through getOutputStream, connect with openPrinter, then call
 * transferToPrinter. That method closes the spool stream and either hands the file to LPRPrinting
 * or streams it raw in 64 KiB chunks through writeToPrinter. isLPDprint chooses the path from the
 * printer selection mode, the port and a stored preference. delete, also run from finalize, closes
 * the channel and stream and removes the file.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenia.documenthub.devices.SelectPrinterInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PrintSpoolFile {
    private static final String TAG = "PrintSpoolFile";
    private static final String _spoolFilePrefix = "PrintSpool";

    private File _spoolFile;
    private OutputStream _fileOutputStream;
    private SocketAddress _printerSocketAddress;
    private SocketChannel _printerChannel;
    private Context _context;
    private String _jobName;

    /**
     * A null jobName throws NullPointerException from length(); an empty one is replaced with a
     * default.
     */
    public PrintSpoolFile(SocketAddress addr, Context context, String jobName) {
        _printerSocketAddress = addr;
        _context = context;
        if (jobName.length() == 0) {
            _jobName = "Print Utility for Android";
        } else {
            _jobName = jobName;
        }
    }

    protected void finalize() {
        delete();
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void delete() {
        closePrinter();
        closeSpoolFileOutputStream();
        deleteSpoolFile();
    }

    /**
     * Creates the spool file on first use and returns the same stream on repeat calls until it is
     * closed.
     */
    public OutputStream getOutputStream() {
        if (createSpoolFile() == false) {
            return null;
        }

        OutputStream stream = openSpoolFileOutputStream();
        if (stream == null) {
            return null;
        }

        return stream;
    }

    /**
     * Returns true at once if a channel is already open, so repeated calls do not reconnect.
     */
    public boolean openPrinter() {
        if (_printerChannel == null) {
            // Open a channel.
            if (_printerSocketAddress == null) {
                Log.e(TAG, "_printerSocketAddress == null.");
                return false;
            }
            SocketChannel printerChannel = Util.openSocketChannel();
            if (printerChannel == null) {
                return false;
            }

            if (!Util.configureBlocking(printerChannel, false)) {
                Util.close(printerChannel);
                return false;
            }

            // connect on a non-blocking channel may return before the handshake ends, so
            // finishConnect is polled every 10 ms for up to 5000 ms.
            long timeoutAt = System.currentTimeMillis() + connectTimeout;
            try {
                boolean finished = printerChannel.connect(_printerSocketAddress);
                while (finished == false) {
                    if (System.currentTimeMillis() >= timeoutAt) {
                        Log.e(TAG, "openPrinter: connect timeout.");
                        Util.close(printerChannel);
                        return false;
                    }
                    Util.sleep(10 /* millis */);
                    finished = printerChannel.finishConnect();
                }
            } catch (Throwable e) {
                Log.e(TAG, "openPrinterChannel: printerChannel.connect() failed. " + e);
                Util.close(printerChannel);
                return false;
            }

            _printerChannel = printerChannel;
        }
        return true;
    }

    public void closePrinter() {
        Util.close(_printerChannel);
        _printerChannel = null;
    }

    final private int connectTimeout = 5000; /* milli second */
    final private int writeTimeout = 300000; /* milli second */

    //---------------------------------Print Start
    public boolean transferToPrinter(Progress progress) {
        if (_printerChannel == null) {
            return false;
        }
        if (_spoolFile == null) {
            Log.e(TAG, "_spoolFile == null.");
            return false;
        }

        if (!closeSpoolFileOutputStream()) {
            Log.e(TAG, "closeSpoolFileOutputStream() failed.");
            return false;
        }

        boolean result = true;

        if (isLPDprint()) {
            LPRPrinting LPR = new LPRPrinting(_context, _printerSocketAddress, _spoolFile, _jobName, progress);
            result = LPR.print(_printerChannel);
        } else {
            InputStream inputStream = Util.createFileInputStream(_spoolFile);
            if (inputStream == null) {
                return false;
            }

            try {
                long total = _spoolFile.length();
                long transfered = 0;
                byte[] buf = new byte[65536];
                if (progress != null) {
                    progress.setProgress(0.0f);
                }
                for (; ; ) {
                    if (progress != null && progress.isCancelled()) {
                        Log.i(TAG, "transferToPrinter: cancelled.");
                        result = false;
                        break;
                    }
                    int read = Util.read(inputStream, buf);
                    // -2 is treated as a read error, while any other negative value ends the loop
                    // as end of file.
                    if (read == -2) {
                        result = false;
                        break;
                    }
                    if (read < 0) {
                        break;
                    }
                    if (writeToPrinter(buf, 0, read, progress) == false) {
                        result = false;
                        break;
                    }
                    transfered += read;
                    if (progress != null) {
                        // For example, 65536 of 262144 bytes reports 0.25.
                        progress.setProgress((float) transfered / total);
                    }
                }
                if (result && progress != null) {
                    progress.setProgress(1.0f);
                }
            } finally {
                Util.close(inputStream);
            }
        }
        return result;
    }
    //---------------------------------Print End

    private boolean createSpoolFile() {
        if (_spoolFile == null) {
            // Made once and reused until deleteSpoolFile clears it.
            _spoolFile = FileManager.createTempFile(
                    _spoolFilePrefix, null, null, _context);
        }
        return (_spoolFile != null);
    }

    private void deleteSpoolFile() {
        if (_spoolFile != null) {
            _spoolFile.delete();
            _spoolFile = null;
        }
    }

    private OutputStream openSpoolFileOutputStream() {
        if (_spoolFile == null) {
            return null;
        }
        if (_fileOutputStream == null) {
            _fileOutputStream = Util.createFileOutputStream(_spoolFile);
        }
        return _fileOutputStream;
    }

    private boolean closeSpoolFileOutputStream() {
        // The field is cleared even when closing fails, so a later call closes nothing.
        boolean result = Util.close(_fileOutputStream);
        _fileOutputStream = null;
        return result;
    }

    /**
     * Loops until every byte is accepted, checking for cancel before each write.
     */
    private boolean writeToPrinter(byte[] data, int off, int len, Progress progress) {
        if (_printerChannel == null) {
            Log.e(TAG, "writeToPrinter: printer not open.");
            return false;
        }

        long timeoutAt = System.currentTimeMillis() + writeTimeout;
        final ByteBuffer bBuffer = ByteBuffer.wrap(data, off, len);
        while (bBuffer.hasRemaining()) {
            if (progress != null && progress.isCancelled()) {
                Log.i(TAG, "writeToPrinter: cancelled.");
                return false;
            }
            if (System.currentTimeMillis() >= timeoutAt) {
                Log.e(TAG, "writeToPrinter: timeout.");
                return false;
            }
            int written;
            try {
                written = _printerChannel.write(bBuffer);
            } catch (Throwable e) {
                Log.e(TAG, "writeToPrinter: _printerChannel.write() failed. " + e);
                return false;
            }
            // A non-blocking write can accept 0 bytes when the send buffer is full; the deadline
            // is renewed after each non-zero write, so the 300000 ms limit bounds a stall, not the
            // whole transfer.
            if (written == 0) {
                Util.sleep(10 /* millis */);
            } else {
                timeoutAt = System.currentTimeMillis() + writeTimeout;
            }
        }
        return true;
    }

    private boolean isLPDprint() {
        boolean bOK;

        // If printer is specified by ip address, check the protocol preference.
        // If printer is specified by bonjour. The port number depend on printer, so assume that
        // all port number not equal 9100 are for LPD.
        SelectPrinterInfo.Printer_SelectBy select = SelectPrinterInfo.getPrefsPrinterSelectBy(_context);
        switch (select) {
            case By_Bonjour:
                bOK = true;
                // The address must be an InetSocketAddress here, or the cast throws
                // ClassCastException.
                InetSocketAddress iaddr = (InetSocketAddress) _printerSocketAddress;
                if (iaddr.getPort() == 9100) bOK = false;
                break;

            case By_IPAddress:
                bOK = false;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
                // 1 selects LPD; 0, the default when unset, and any other value select raw
                // sending.
                int protocol = prefs.getInt("printer_protocol", 0);
                if (protocol == 1)
                    bOK = true;
                break;

            // Any other selection mode is sent by LPD.
            default:
                bOK = true;
                break;
        }

        return bOK;
    }
}

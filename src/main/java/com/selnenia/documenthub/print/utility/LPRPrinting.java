/*
 * Runs one LPD print job over a channel the caller has already connected. print names the queue
 * (the stored one, or "lp"), sends a control file tagged with a random three-digit job number,
 * then streams the spool file in 64 KB blocks while reporting progress, and waits for the final
 * acknowledgement. Every step goes through write and readAck, which poll the non-blocking channel
 * with 10 ms sleeps and give up when Progress reports cancellation or after five minutes without
 * progress. Any failure becomes false.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.util.Log;

import com.selnenia.documenthub.devices.SelectPrinterInfo;

import java.io.File;
import java.io.InputStream;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Random;

/**
 * Sends a spool file to a line printer daemon (RFC 1179, "receive a printer job"): the queue is
 * named, then the control file and the data file each go as a subcommand, their bytes and a
 * zero byte. The daemon answers each with one zero byte for yes. Works on the open, non-blocking
 * channel the spool file hands over.
 */
public class LPRPrinting {
	private static final String TAG = "PrintUtil.LPRPrinting";
	private static final String HOST = "android";
	private static final String USER = "android";
	private static final String DEFAULT_QUEUE = "lp";
	/**
	 * 300000 ms is five minutes. write restarts this window each time some bytes go out, while
	 * readAck counts it from the start of its wait.
	 */
	private static final int TIMEOUT = 300000; /* milli second */

	private final Context _context;
	private final SocketAddress _address;
	private final File _spoolFile;
	private final String _jobName;
	private final Progress _progress;
	private SocketChannel _channel;

	public LPRPrinting(Context context, SocketAddress address, File spoolFile, String jobName, Progress progress) {
		_context = context;
		_address = address;
		_spoolFile = spoolFile;
		_jobName = jobName;
		_progress = progress;
	}

	public boolean print(SocketChannel channel) {
		_channel = channel;
		String queue = SelectPrinterInfo.getPrinterQueue(_context);
		if (queue == null || queue.length() == 0) {
			queue = DEFAULT_QUEUE;
		}
		// Gives a job number from 000 to 999; for example 42 gives "042", so the file names become
		// dfA042android and cfA042android.
		String jobNumber = String.format("%03d", new Random().nextInt(1000));
		String dataFileName = "dfA" + jobNumber + HOST;
		String controlFileName = "cfA" + jobNumber + HOST;
		// Control lines: H host, P user, J job name, l print the data file as is with control
		// characters kept, U remove the data file after printing, N source file name.
		String control = "H" + HOST + "\n"
				+ "P" + USER + "\n"
				+ "J" + _jobName + "\n"
				+ "l" + dataFileName + "\n"
				+ "U" + dataFileName + "\n"
				+ "N" + _jobName + "\n";
		byte[] controlBytes = control.getBytes();
		long length = _spoolFile.length();

		if (_progress != null) {
			_progress.setProgress(0.0f);
		}
		// \002 followed by the queue name starts "receive a printer job"; any answer other than a
		// zero byte means the queue was refused.
		if (!command("\002" + queue + "\n")) {
			Log.e(TAG, "queue " + queue + " refused.");
			return false;
		}
		// The byte count sent first must equal the bytes that follow. The trailing zero byte ends
		// the control file and gets its own acknowledgement.
		if (!command("\002" + controlBytes.length + " " + controlFileName + "\n")
				|| !write(controlBytes, controlBytes.length) || !command("\0")) {
			Log.e(TAG, "control file refused.");
			return false;
		}
		if (!command("\003" + length + " " + dataFileName + "\n")) {
			Log.e(TAG, "data file refused.");
			return false;
		}
		InputStream inputStream = Util.createFileInputStream(_spoolFile);
		if (inputStream == null) {
			return false;
		}
		try {
			byte[] buf = new byte[65536];
			long sent = 0;
			// Stops once the size read above has been sent. Progress is sent/length; for example,
			// 32768 of 65536 bytes gives 0.5. When length is 0 the loop never runs, so there is no
			// division by zero.
			while (sent < length) {
				int read = Util.read(inputStream, buf);
				if (read < 0) {
					return false;
				}
				if (!write(buf, read)) {
					return false;
				}
				sent += read;
				if (_progress != null) {
					_progress.setProgress((float) sent / length);
				}
			}
		} finally {
			Util.close(inputStream);
		}
		if (!command("\0")) {
			Log.e(TAG, "data file not acknowledged.");
			return false;
		}
		if (_progress != null) {
			_progress.setProgress(1.0f);
		}
		return true;
	}

	/** Sends the bytes of text and waits for the daemon's answer; true when it is a zero byte. */
	private boolean command(String text) {
		byte[] bytes = text.getBytes();
		return write(bytes, bytes.length) && readAck();
	}

	private boolean write(byte[] data, int len) {
		long timeoutAt = System.currentTimeMillis() + TIMEOUT;
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, len);
		try {
			while (buffer.hasRemaining()) {
				if (isCancelled() || System.currentTimeMillis() >= timeoutAt) {
					return false;
				}
				if (_channel.write(buffer) == 0) {
					Util.sleep(10 /* millis */);
				} else {
					timeoutAt = System.currentTimeMillis() + TIMEOUT;
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "write to " + _address + " failed. " + e);
			return false;
		}
		return true;
	}

	private boolean readAck() {
		long timeoutAt = System.currentTimeMillis() + TIMEOUT;
		ByteBuffer buffer = ByteBuffer.allocate(1);
		try {
			while (buffer.hasRemaining()) {
				if (isCancelled() || System.currentTimeMillis() >= timeoutAt) {
					return false;
				}
				int read = _channel.read(buffer);
				if (read < 0) {
					return false;
				}
				if (read == 0) {
					Util.sleep(10 /* millis */);
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "read from " + _address + " failed. " + e);
			return false;
		}
		return buffer.get(0) == 0;
	}

	private boolean isCancelled() {
		return _progress != null && _progress.isCancelled();
	}
}

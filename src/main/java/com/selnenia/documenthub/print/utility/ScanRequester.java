/*
 * Sends one scan request to a device over TCP and reports the outcome as an eScanError. request
 * connects to the device host on a fixed command port, writes the JSON parameters as one line and
 * reads one JSON line back. It always disconnects afterwards, and a disconnect error replaces any
 * earlier result. cancel may run on another thread: it sets a flag under the object lock and
 * closes the socket, which makes a pending connect or read fail.
 */
package com.selnenia.documenthub.print.utility;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class ScanRequester {
	private static final String TAG = "PrintUtil.ScanRequester";
	/**
	 * Fixed command port; the port inside the address passed to request is not used.
	 */
	private static final int SCAN_REQUEST_PORT_NO = 50000;
	private volatile Socket _scoket;
	private boolean _cancelled;
	private InputStream _inputStream;
	private OutputStream _outputStream;

	public ScanRequester() {
	}

	public eScanError request(InetSocketAddress inInetSocketAddress,
			JSONObject inScanParams) {
		eScanError err = connect(inInetSocketAddress, SCAN_REQUEST_PORT_NO);
		if (err == eScanError.no_error) {
			err = sendScanRequest(inScanParams);
		}
		if (err == eScanError.no_error) {
			err = receiveScanResponse();
		}
		eScanError theErrWhileDisconnect = disconnect();
		if (theErrWhileDisconnect != eScanError.no_error) {
			err = theErrWhileDisconnect;
		}
		return err;
	}

	public void cancel() {
		Log.v(TAG, "cancel.");
		synchronized (this) {
			_cancelled = true;
		}
		// After this, any step still running in request fails, and request reports
		// scan_not_supported.
		disconnect();
	}

	private eScanError connect(InetSocketAddress inInetSocketAddress,
			int inPort) {
		eScanError err = eScanError.no_error;
		try {
			String theDstName = inInetSocketAddress.getAddress()
					.getHostAddress();
			Log.v(TAG, "Connectting to " + theDstName + " (port:" + inPort
					+ ")...");

			Socket theSocket = new Socket();
			// If cancel already ran, the new socket is closed here, so connect throws and the
			// error path is taken.
			synchronized (this) {
				if (_cancelled) {
					theSocket.close();
				} else {
					_scoket = theSocket;
				}
			}
			theSocket.connect(new InetSocketAddress(theDstName, inPort));

			Log.v(TAG, "Connected.");
		} catch (Throwable e) {
			Log.e(TAG, "Exception caught when connectting to scan-command-port. "
					+ e);
			err = eScanError.scan_not_supported;
		}
		return err;
	}

	private eScanError sendScanRequest(JSONObject inScanParams) {
		eScanError err = eScanError.no_error;
		try {
			_outputStream = _scoket.getOutputStream();
			if (_outputStream != null) {
				// The request is the JSON text followed by a newline, matching the single-line
				// read in receiveScanResponse.
				_outputStream.write(inScanParams.toString().getBytes());
				_outputStream.write('\n');

				Log.v(TAG, "<< " + inScanParams);
			}
		} catch (Throwable e) {
			Log.e(TAG,
					"Exception caught when send scan-request. " + e);
			err = eScanError.scan_not_supported;
		}
		return err;
	}

	private eScanError receiveScanResponse() {
		eScanError err = eScanError.no_error;
		try {
			_inputStream = _scoket.getInputStream();
			if (_inputStream != null) {
				BufferedReader theBufferedReader = new BufferedReader(
						new InputStreamReader(_inputStream));

				String theString = theBufferedReader.readLine();
				if (theString != null && theString.length() > 0) {
					Log.v(TAG, ">> " + theString);

					// Both Result and Reason must be present, or getString throws and the result
					// is scan_not_supported. Only the string "true" succeeds, so
					// {"Result":"false","Reason":"x"} gives scan_failed.
					JSONObject theJSONObject = new JSONObject(theString);
					String theResult = theJSONObject.getString("Result");
					String theReason = theJSONObject.getString("Reason");
					if (!theResult.equals("true")) {
						Log.e(TAG, "Can't scan: " + "\"" + theReason
								+ "\".");
						err = eScanError.scan_failed;
					}
				} else {
					Log.e(TAG, "## fail to read response.");
					err = eScanError.scan_not_supported;
				}

				theBufferedReader.close();
			}
		} catch (Throwable e) {
			Log.e(TAG,
					"Exception caught when recieve responce. " + e);
			err = eScanError.scan_not_supported;
		}
		return err;
	}

	private synchronized eScanError disconnect() {
		eScanError err = eScanError.no_error;
		try {
			// Does nothing when no socket is held, so a second call after cancel returns no_error.
			if (_scoket != null) {
				Util.close(_outputStream);
				Util.close(_inputStream);
				_scoket.close();
				_scoket = null;

				Log.v(TAG, "Disconnected.");
			}
		} catch (Throwable e) {
			Log.e(TAG,
					"Exception caught when disconnectiong scan command pipe. "
							+ e);
			err = eScanError.scan_failed;
		}
		return err;
	}
}

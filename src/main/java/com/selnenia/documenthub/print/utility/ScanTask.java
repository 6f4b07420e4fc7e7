/*
 * Runs a push scan from a printer as an Android AsyncTask. On the UI thread it shows a cancellable
 * spinner dialog and holds a screen-dim wake lock. On the worker thread it checks that a printer
 * is selected and answers a TCP connect, sends the scan request, then runs a local FTP receiver
 * that stores the pages in a scanned-files folder. A watcher thread fails the scan with a timeout
 * if the request gets no response within 15 seconds. Errors travel as eScanError values, and each
 * step runs only while the value is still no_error; the result and the received file URIs reach
 * the listener when the task ends or is cancelled.
 */
package com.selnenia.documenthub.print.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.selnenia.documenthub.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Execute with two arguments: the scan-parameter JSONObject first, then a ScannerManager, since
 * doInBackground casts them in that order.
 */
public class ScanTask extends AsyncTask<Object,String,eScanError> {

	public interface OnEndScanListener {
		void onEndScan(eScanError inError, ArrayList<Uri> inURIs);
	}

	protected Context _context;

	/**
	 * Supplies the printer to scan from; isPrinterSelected is checked first, and a null address
	 * from resolvePrinterAddress ends the scan with resolve_address_failed.
	 */
	public interface ScannerManager {
		InetSocketAddress resolvePrinterAddress();
		boolean           isPrinterSelected();
	}

	/**
	 * Keys of the scan-parameter JSON; launchFtpServer reads User, Pass, Color and Port, and a
	 * Color of "gray" selects the longer accept timeout.
	 */
	public static final String kKey_User          = "User";
	public static final String kKey_Pass          = "Pass";
	public static final String kKey_Server        = "Server";
	public static final String kKey_Port          = "Port";
	public static final String kKey_Color         = "Color";
	public static final String kKey_Resolution    = "Resolution";
	public static final String kKey_Function      = "Function";
	public static final String kKey_Source        = "Source";
	public static final String kKey_Size          = "Size";
	public static final String kKey_Format        = "Format";

	/**
	 * Color allows 5 min = 300000 ms, gray allows 6 min 20 s = 380000 ms.
	 */
	private static final int kFtpAcceptTimeoutMsec_Color = 5 * 60 * 1000;       // Timeout of accept() for color FTP
	private static final int kFtpAcceptTimeoutMsec_Gray  = (6 * 60 +20) * 1000; // Timeout of accept() for gray FTP
	private static final int kWhileFTPTimeoutMsec        = 15 * 1000;           // Timeout of happen while FTP
	private static final String kFolderName_ScannedFiles = "ScannedFiles";
	private static final String TAG = "PrintUtil.ScanTask";
	private PseudoFtpd _pseudoFtpd;
	/**
	 * Guards _isReceivedScanCommandResponse and carries the notify from startScan to the watcher
	 * thread's wait.
	 */
	private Object _lockObject               = new Object();
	private ScanRequester _scanRequester;
	private boolean       _isReceivedScanCommandResponse;
	private static final long kScanCommandTimeoutMsec = 15 * 1000;

	public ScanTask(Context inContext, OnEndScanListener inOnEndScanListener) {
		_context           = inContext;
		_onEndScanListener = inOnEndScanListener;
	}

	/**
	 * cancel(false) does not interrupt the worker thread, so the request or FTP receiver in
	 * progress is stopped directly to unblock it; returns whether the AsyncTask accepted the
	 * cancel.
	 */
	public boolean canceTask() {
		boolean isCancel = cancel(false);
		cancelScanRequesterOrFtpd();
		return isCancel;
	}

	@Override
	protected void onPreExecute() {
		showProgressDialog();

		// Keeps the screen dimly on during the scan; released in onPostExecute or onCancelled.
		PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
		theWakeLock = pm.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK,
				TAG);
		theWakeLock.acquire();
	}

	@Override
	protected eScanError doInBackground(Object... inArgv) {

		Log.v(TAG, "doInBackground: enter.");

		eScanError theError = scanInBackground(
				(JSONObject)     inArgv[0]
				, (ScannerManager) inArgv[1]
		);

		Log.v(TAG, "doInBackground: exit. (err = \"" + theError + "\")");

		return theError;

    }

	protected ArrayList<Uri> _scannedFiles;
	/**
	 * Set by the watcher thread when the scan command times out; volatile so the worker thread
	 * sees it, and it overrides the step result at the end of scanInBackground.
	 */
	protected volatile eScanError _scanError = eScanError.no_error;
	private OnEndScanListener _onEndScanListener;
	ProgressDialog _progressDialog;


	@Override
	protected void onProgressUpdate(String... inProgress) {

		String theMessage = inProgress[0];

		_progressDialog.setMessage(theMessage);

    }

    @Override
    protected void onCancelled() {
		// Reports scan_canceled together with whatever files the FTP receiver had already added,
		// which is null if the FTP step never began.
		dismissProgressDialog();
		invokeEndScan(eScanError.scan_canceled);

		if (theWakeLock != null && theWakeLock.isHeld()) {
			theWakeLock.release();
		}
    }

	@Override
	protected void onPostExecute(eScanError inResult) {

		dismissProgressDialog();

		invokeEndScan(inResult);

		theWakeLock.release();

	}

	PowerManager.WakeLock theWakeLock = null;

	/**
	 * Each step runs only while err is still no_error, with a cancel check between steps, so the
	 * first failure is returned unless the watcher thread set _scanError.
	 */
	private eScanError scanInBackground(JSONObject inScanParam, ScannerManager inScannerManager) {

		eScanError err = eScanError.no_error;

		err = checkCancelled(err);

		if (err == eScanError.no_error) {
			if (! inScannerManager.isPrinterSelected()) {
				Log.i(TAG, "isPrinterSelected() returns false.");
				err = eScanError.no_printer_selected;
			}
		}

		InetSocketAddress thePrinterSocketAddress = null;

		err = checkCancelled(err);

		if (err == eScanError.no_error) {
			thePrinterSocketAddress = inScannerManager.resolvePrinterAddress();

			if (thePrinterSocketAddress== null) {
				err = eScanError.resolve_address_failed;
			} else {
				// A 5-second TCP connect to the printer; a failure maps to printer_not_responded
				// before any scan is requested.
				if (! checkConnection(thePrinterSocketAddress)) {
					err = eScanError.printer_not_responded;
				}
			}
		}

		if (err == eScanError.no_error) {
			if (thePrinterSocketAddress != null) {

				err = startScan(thePrinterSocketAddress, inScanParam, inScannerManager);

				err = checkCancelled(err);

				if (err == eScanError.no_error) {
					publishProgress(_context.getString(R.string.indicator_Scan_Preview));
				}
			}
		}

		// A timeout from the watcher thread wins over the step result, whether the steps returned
		// no_error or another code.
		if (_scanError != eScanError.no_error) {
			err = _scanError;
		}

		return err;
	}

	/**
	 * Empties the scanned-files folder while keeping the folder itself, starts the 15-second
	 * watcher, sends the scan request and, if it succeeds, runs the FTP receiver until the pages
	 * arrive.
	 */
	protected eScanError startScan(
			InetSocketAddress      thePrinterSocketAddress
			, final JSONObject     inScanParam
			, final ScannerManager inScannerManager
	) {

		eScanError err = eScanError.no_error;

		err = checkCancelled(err);

		if (err == eScanError.no_error) {
			deleteScannedFiles();
			createScannedFilesFolder();
		}

		err = checkCancelled(err);

		if (err == eScanError.no_error) {
			// The watcher starts before the request, so a request that hangs is stopped by
			// cancelScanRequesterOrFtpd after 15 seconds.
			startWatcherThread(kScanCommandTimeoutMsec);
		}

		err = checkCancelled(err);

		if (err == eScanError.no_error) {

			// PUSH SCAN

			_scanRequester = new ScanRequester();

			err = _scanRequester.request(thePrinterSocketAddress, inScanParam);

			// The watcher checks this flag. If this notify comes before the watcher begins
			// waiting, the wait runs its full 15 seconds but still finds the flag set and reports
			// no timeout.
			if (err == eScanError.no_error) {
				synchronized (_lockObject) {
					_isReceivedScanCommandResponse = true;
					_lockObject.notify();
				}
			}

			// Cleared so cancelScanRequesterOrFtpd no longer reaches a finished request.
			_scanRequester = null;
		}

		err = checkCancelled(err);

		if (err == eScanError.no_error) {
			err = launchFtpServer(inScanParam);
		}

		return err;
	}

	private void invokeEndScan(eScanError inError) {
		if (_onEndScanListener != null) {
			_onEndScanListener.onEndScan(inError, _scannedFiles);
		}
	}

	private void createScannedFilesFolder() {

		File theRootFolder = rootFolderFile();

		if (theRootFolder != null) {
			theRootFolder.mkdir();
		}
	}

	private void deleteScannedFiles() {

		File theRootFolder = rootFolderFile();

		if (theRootFolder != null) {
			deleteDirectory(theRootFolder, false);
		}
	}

	/**
	 * Waits on _lockObject for up to inScanCommandTimeoutMsec; the response flag decides the
	 * timeout, not whether notify woke the thread.
	 */
	private void startWatcherThread(final long inScanCommandTimeoutMsec) {

		Thread theTimeoutWatcher = new Thread(
				new Runnable() {
					@Override
					public void run() {

						boolean isTimeOut = false;

						try {
							synchronized (_lockObject) {

								_lockObject.wait(inScanCommandTimeoutMsec);

								if (! _isReceivedScanCommandResponse) {
									isTimeOut = true;
								}
							}
						} catch (InterruptedException e) {
							Log.e(TAG, "Exception caught when waiting timout scanCommand. " + e);
						}

						if (isTimeOut) {
							_scanError = eScanError.scan_Timeout;
							cancelScanRequesterOrFtpd();
						}
					}
				});

		theTimeoutWatcher.start();

	}

	/**
	 * Creates a fresh URI list that PseudoFtpd fills as files arrive; any Throwable, including a
	 * missing JSON key, maps to scan_failed.
	 */
	private eScanError launchFtpServer(JSONObject inScanParam) {

		eScanError error = eScanError.no_error;

		try {
			_scannedFiles = new ArrayList<Uri>();

			publishProgress(_context.getString(R.string.indicator_Scan_Transfer));

			File theRootFolder = rootFolderFile();

			// Without an external directory there is nowhere to store the pages.
			if (theRootFolder == null) {
				error = eScanError.scan_failed;
			} else {
				_pseudoFtpd = new PseudoFtpd(
						theRootFolder.getAbsolutePath(),
						new PseudoFtpd.ReportProgressCallback() {
							@Override
							public void reportProgress(String inMessage) {
								publishProgress(inMessage);
							}
						},
						new PseudoFtpd.IsCancelledCallback() {
							@Override
							public boolean isCancelled() {
								return ScanTask.this.isCancelled();
							}
						}
				);

				// The accept timeout is 380000 ms when Color is "gray" and 300000 ms otherwise;
				// kWhileFTPTimeoutMsec is 15000 ms.
				error = _pseudoFtpd.start(
						_context
						, _scannedFiles
						, inScanParam.getString(ScanTask.kKey_User)
						, inScanParam.getString(ScanTask.kKey_Pass)
						, inScanParam.getString(ScanTask.kKey_Color).equals("gray")
								? kFtpAcceptTimeoutMsec_Gray
								: kFtpAcceptTimeoutMsec_Color
						, kWhileFTPTimeoutMsec
						, inScanParam.getInt(ScanTask.kKey_Port)
				);

				_pseudoFtpd = null;
			}
		} catch (Throwable t) {
			Log.e(TAG, "Exception caught when ftp. " + t);
			error = eScanError.scan_failed;
		}
		return error;
	}

	/**
	 * Fields are copied to locals first because the worker thread may null them between the check
	 * and the call; canceTask calls this from the UI thread and the watcher calls it from its own
	 * thread.
	 */
	private void cancelScanRequesterOrFtpd() {

		ScanRequester theScanRequester = _scanRequester;
		if (theScanRequester != null) {
			theScanRequester.cancel();
		}

		PseudoFtpd thePseudoFtpd = _pseudoFtpd;
		if (thePseudoFtpd != null) {
			thePseudoFtpd.stop();
		}
	}

	private void showProgressDialog() {
		_progressDialog = new ProgressDialog(_context);
		_progressDialog.setMessage(_context.getString(R.string.indicator_Scan_Start));
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The stop button and a back-press both run canceTask; touches outside the dialog are
		// ignored.
		_progressDialog.setButton(_context.getString(R.string.print_stop_print), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				ScanTask.this.canceTask();
			}
		});
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ScanTask.this.canceTask();
			}
		});
		_progressDialog.show();
	}

	private void dismissProgressDialog() {
		_progressDialog.dismiss();
		_progressDialog = null;
	}

	/**
	 * Only turns no_error into scan_canceled; an earlier error such as no_printer_selected passes
	 * through unchanged even after a cancel.
	 */
	private eScanError checkCancelled(eScanError inErr) {
		if (inErr == eScanError.no_error) {
			if (isCancelled()) {
				Log.v(TAG, "isCancelled() returns true.");
				inErr = eScanError.scan_canceled;
			}
		}
		return inErr;
	}

	private boolean checkConnection(InetSocketAddress inInetSocketAddress) {

		boolean isOK = true;
		// Any connect failure, including the 5000 ms timeout, returns false; the socket is closed
		// in finally either way.
		Socket socket = new Socket();

		try {
			socket.connect(inInetSocketAddress, 5000);
		} catch (Throwable t) {
			isOK = false;
		} finally {
			try {
				socket.close();
			} catch (Throwable t) {
				Log.e(TAG, "socket.close() failed. " + t);
			}
		}

		return isOK;
	}

	/**
	 * Returns the ScannedFiles folder under FileManager.getExtDir, or null when that directory is
	 * null, in which case folder setup is skipped and the FTP step fails.
	 */
	private File rootFolderFile() {
		File theRootFolder = null;

		File tmpFolder = FileManager.getExtDir(_context);
		if (tmpFolder != null) {
			theRootFolder = new File(tmpFolder.getAbsolutePath(), kFolderName_ScannedFiles);
		}

		return theRootFolder;
	}

	/**
	 * Recursively removes files and subfolders, always deleting the children; doDeleteTop false
	 * keeps inFile itself, which is how deleteScannedFiles empties the folder. A null listFiles
	 * result is skipped.
	 */
	private static void deleteDirectory(File inFile, boolean doDeleteTop) {

		if (inFile.exists()) {

			if (inFile.isFile()) {
				inFile.delete();
			} else if (inFile.isDirectory()) {
				File[] files = inFile.listFiles();
				if (files != null) {
					for (File file : files) {
						deleteDirectory(file, true);
					}
				}

				if (doDeleteTop) {
					inFile.delete();
				}
			}
		}
	}

}

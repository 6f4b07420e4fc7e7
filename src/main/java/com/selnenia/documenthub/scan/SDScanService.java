/*
 * Runs one scan job on the selected printer and hands the stored files on for upload.
 * onHandleIntent gets a device from CMoral, either reusing the connected one or connecting to the
 * saved IPv4 address (or the IPv6 address when none is saved) on port 80. onConnected then gets
 * the scanner capability, from the cache or by callback, and startScan builds the job parameters
 * from the user preferences. The device reports each stored file to onFileStored, which adds it to
 * scannedFiles; onCompleted converts those files on a worker thread and then uploads them.
 * Failure, abort and cancel paths broadcast Scan_Finished_with_Error, with an empty message when
 * the user canceled.
 */
package com.selnenia.documenthub.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.devices.SelectPrinterInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import moral.CMoral;
import moral.IDevice;
import moral.IDeviceConnectionListener;
import moral.IScanParameters;
import moral.IScanStatusListener;
import moral.IScannerCapability;
import moral.IScannerCapabilityListener;

public class SDScanService extends ScanService implements IDeviceConnectionListener, IScanStatusListener {
	private static String TAG = "SDScanService";
	// Static: the instance that starts the scan is destroyed once onHandleIntent returns, and a
	// cancel then reaches a new instance, which must still see the device and the running job.
	private static IDevice device = null;
	/**
	 * Set by convertFiles when a file cannot be converted; the handler in onCompleted then skips
	 * the upload.
	 */
	private boolean isFailed = false;
	private boolean isCalledDisconnect = false;
	/**
	 * Job id returned by device.scan, or -1 when no job is running. disconnect cancels the job on
	 * the device only when this is not -1.
	 */
	private static int sequenceID = -1;

	public SDScanService() {
		super("SDScanService");
	}

	public SDScanService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		connectDevice();
	}

	private void connectDevice() {
		CMoral moral = CMoral.instance();
		// When CMoral.instance() returns null, nothing happens and no broadcast is sent.
		if(moral!=null) {
			// An already connected device is reused, and onConnected is called directly instead of
			// through a callback.
			device = moral.connectedDevice();
			if(device == null) {
				String addr = SelectPrinterInfo.getPrinterIPv4Address(this);
				// An empty IPv4 address means none is saved, so the IPv6 address with its scope is
				// used instead.
				if(addr.length()==0) {
					addr = SelectPrinterInfo.getPrinterIPv6AddressWithScope(this);
				}
				// The result comes back asynchronously to this object through onConnected or
				// onConnectionFailed.
				moral.connectDevice("Scan", addr, 80, this);
			} else {
				onConnected(device);
			}
		}
	}

	@Override
	public void onConnected(IDevice _device) {
		device = _device;
		Log.d(TAG, new StringBuilder("device connected. isCanceled:").append(isCanceled?"true":"false").toString());
		// A cancel requested while connecting is handled here. cancelScan disconnects the device,
		// and the empty message marks a cancel rather than a failure.
		if(isCanceled) {
			cancelScan();
			sendBroadcast("Scan_Finished_with_Error", "");
		} else {
			if(device != null) {
				IScannerCapability capability = device.cachedScannerCapability();
				// Without a cached capability, the scan starts only after the asynchronous
				// capability callback returns.
				if(capability == null) {
					device.getScannerCapability(new IScannerCapabilityListener() {
						@Override
						public void onScannerCapability(IScannerCapability capability) {
							startScan(capability);
						}
					});
				} else {
					startScan(capability);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see moral.IDeviceConnectionListener#onConnectionFailed(java.lang.String)
	 */
	@Override
	public void onConnectionFailed(String reason) {
		Log.d(TAG,"Device Connection Failed. "+ reason);
		sendBroadcast("Scan_Finished_with_Error", getString(R.string.err_scan_msg_fail));
	}


	/**
	 * Execute Start Scanning Job
	 * @param capability
	 */
	private void startScan(IScannerCapability capability) {
		// broadcast scan finished without error message, if canceled.
		if(isCanceled) {
			cancelScan();
			sendBroadcast("Scan_Finished_with_Error", "");
			return;
		}

		// Any exception while building the parameters or submitting the job is reported with the
		// parameter error message, and sequenceID is then not updated.
		try {
			IScanParameters parameters = device.createScanParameters();
			parameters.setDirectoryPath(rootFolderFile().getAbsolutePath());
			parameters.setFileName(getDocumentName(getStringValueFromPreference("ScanFileName")));

			// When the scanner offers an Auto size, no size preference or direction is sent.
			// Otherwise the preference is mapped and SEF is fixed as the direction.
			if(supportScanSizeAuto(capability)) {
				parameters.setScanSize("Auto"); // scan size auto
			} else {
				parameters.setScanSize(setScanSize(getStringValueFromPreference("ScanSize")));
				parameters.setScanDirection("SEF"); // scan size set.
			}
			parameters.setResolution(getResolution());
			parameters.setColorMode(getColorMode());
			// Both image formats are requested as JFIF, and convertFiles re-encodes them to the
			// preferred format afterwards.
			parameters.setFileFormat(getScanFormat());
			String sourceType = getStringValueFromPreference("ScanSourceType");
			parameters.setPlex(getPlexOption(sourceType));
			parameters.setInputDevice(getInputDevice(sourceType));

			// The id is kept so that disconnect can cancel the job while it is still running.
			sequenceID = device.scan(parameters, this);

		} catch (Throwable e) {
			sendBroadcast("Scan_Finished_with_Error", getString(R.string.err_scan_msg_param));
		}
	}

	/**
	 * returns retrieved color mode from user preference
	 * @return
	 */
	private String getColorMode() {
		// Any value other than Grayscale, including an empty preference, gives FullColor.
		return (getStringValueFromPreference("ScanColorSpaceType").equals("Grayscale"))?"Grayscale":"FullColor";
	}

	/**
	 * returns retrieved resolution type from user preference
	 * @return
	 */
	private String getResolution() {
		String reso = getStringValueFromPreference("ScanResolution");
		// Unrecognised values fall back to 200x200/dpi; for example, "400x400/dpi" becomes
		// "200x200/dpi".
		return (reso.equals("300x300/dpi"))?"300x300/dpi":((reso.equals("600x600/dpi"))?"600x600/dpi":"200x200/dpi");
	}

	/**
	 * returns retrieved document name from user preference
	 * @param name
	 * @return
	 */
	private String getDocumentName(String name) {
		// A null or empty preference produces "Scan" followed by a timestamp. The kk pattern uses
		// hours 1 to 24, so a time in the hour after midnight shows hour 24 rather than 00.
		if(name == null) {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
			name = "Scan"+sdf.format(date);
		} else if(name.length() == 0) {
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
			name = "Scan"+sdf.format(date);
		}

		return name;
	}

	/**
	 * returns retrieved scan source size setting from user preference
	 * @param size
	 * @return
	 */
	private String setScanSize(String size) {
		// Only "a4" maps to ISO-A4; "letter" and every other value map to NA-8.5x11.
		return (size.equals("a4"))?"ISO-A4":((size.equals("letter"))?"NA-8.5x11":"NA-8.5x11");
	}

	/**
	 * returns retrieved scan format setting from user preference
	 * @return
	 */
	private String getScanFormat() {
		String format = getStringValueFromPreference("ScanFormatType");
		// Only application/pdf gives PDF; image/jpeg, image/png and any other value request JFIF
		// from the scanner.
		return (format.equals("application/pdf"))?"PDF":((format.equals("image/jpeg"))?"JFIF":((format.equals("image/png"))?"JFIF":"JFIF"));
	}

	/**
	 * returns retrieved plex options from user preference.
	 * @param sourceType
	 * @return
	 */
	private String getPlexOption(String sourceType) {
		// Duplex is chosen only for the exact value Feeder,Both; every other source scans one
		// side.
		return (sourceType.equals("Feeder,Both"))?"Duplex":"Simplex";
	}

	/**
	 * returns retrieved input device type from user preference.
	 * @param sourceType
	 * @return
	 */
	private String getInputDevice(String sourceType) {
		// An empty value or Flatbed selects the platen; any other non-empty value, such as
		// Feeder,Both, selects the ADF.
		return (!sourceType.equals("Flatbed") && sourceType.length()!=0)?"ADF":"Platen";
	}

	/**
	 * return scan source size support information.
	 * @param capability
	 * @return
	 */
	private boolean supportScanSizeAuto(IScannerCapability capability) {
		// Matches the exact string Auto among the sizes the scanner reports.
		return capability.scanSizes().contains("Auto");
	}

	/*
	 * (non-Javadoc)
	 * @see moral.IScanStatusListener#onAborted(int, java.lang.String)
	 */
	@Override
	public void onAborted(int jobId, String reason) {
		Log.d(TAG, "onAborted."+reason);
		disconnect();
		sendBroadcast("Scan_Finished_with_Error", getString(R.string.err_scan_msg_fail));
	}

	/*
	 * (non-Javadoc)
	 * @see moral.IScanStatusListener#onCompleted(int)
	 */
	@Override
	public void onCompleted(int jobId) {
		// Cleared before disconnect so that the finished job is not sent a cancel.
		sequenceID = -1;
		disconnect();
		// A cancel that arrived during the scan skips both conversion and upload.
		if(isCanceled) {
			sendBroadcast("Scan_Finished_with_Error", "");
		} else {
			final String format = getStringValueFromPreference("ScanFormatType");
			// The handler gets its message only after convertFiles returns, so upload follows
			// conversion and is skipped if any file failed.
			final Handler handler = new Handler() {
				 @Override
				 public void handleMessage(Message msg) {
					 if(!isFailed) {
						uploadScannedDocuments();
					}
			    }
			};
			new Thread(new Runnable() {
				@Override
				public void run() {
					convertFiles(format);
					Message msg = new Message();
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see moral.IScanStatusListener#onFailed(int, java.lang.String)
	 */
	@Override
	public void onFailed(int jobId, String reason) {
		Log.d(TAG,"onFailed."+reason);
		disconnect();
		sendBroadcast("Scan_Finished_with_Error", getString(R.string.err_scan_msg_fail));
	}

	/**
	 * Pause, resume and start events need no action here.
	 */
	@Override
	public void onPaused(int jobId, String reason) {}

	@Override
	public void onResumed(int jobId) {}


	@Override
	public void onStarted(int jobId) {}


	/*
	 * (non-Javadoc)
	 * @see moral.IScanStatusListener#onFileStored(int, java.lang.String)
	 */
	@Override
	public void onFileStored(int jobId, String path) {
        File scannedFile = new File(path);
        // Files are appended in the order they are stored; convertFiles later replaces entries by
        // index.
        scannedFiles.add(Uri.fromFile(scannedFile));
	}

	/**
	 * Convert scanned file to selected file format.
	 * @param format
	 */
	private void convertFiles(final String format) {
		Log.d(TAG, "start conversion.");
		Bitmap.CompressFormat compForm;
		// The format is the preference read in onCompleted, and unrecognised values are re-encoded
		// as JPEG.
		if(format.equals("image/jpeg")) {
			compForm = Bitmap.CompressFormat.JPEG;
		} else if(format.equals("image/png")) {
			compForm = Bitmap.CompressFormat.PNG;
		} else if(format.equals("application/pdf")) {
			// nothing to do.
			return;
		} else {
			compForm = Bitmap.CompressFormat.JPEG;
		}

		for(int i=0; i<scannedFiles.size(); i++) {
			// A cancel between files stops the loop and broadcasts the cancel signal; files
			// already converted keep their new paths.
			if(isCanceled) {
				sendBroadcast("Scan_Finished_with_Error", "");
				break;
			}
            Uri uri = scannedFiles.get(i);
            String path = uri.getPath();
            path = convertJFIF(path, compForm);
            // An empty path means convertJFIF has already broadcast an error, and isFailed then
            // blocks the upload.
            if(path.length()==0) {
            	isFailed = true;
            	break;
            }
			File cfile = new File(path);
			// Replacing by index keeps scannedFiles in scan order while pointing at the converted
			// names.
			scannedFiles.set(i, Uri.fromFile(cfile));
		}
	}

	/**
	 * convert image file to selected image file.
	 * @param path
	 * @param format
	 * @return
	 */
	private String convertJFIF(String path, Bitmap.CompressFormat format) {
		File orgFile = new File(path);
		// A missing source is not treated as a failure; its path is returned unchanged.
		if(!orgFile.exists()) {
			return path;
		}

		// For example, /dir/Scan1.jfif with PNG gives /dir/Scan1.png.
		String outFileName = getOutputFileName(path, getExtension(format));
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(orgFile);
			Bitmap bm = BitmapFactory.decodeStream( fis );
			if(bm==null) {
				Log.e(TAG, "decoding image data is failed."+ path);
				sendBroadcast("Scan_Finished_with_Error", getString(R.string.err_scan_msg_fail));
				return "";
			} else {
				File outFile = new File(outFileName);
				// An existing output file is never overwritten; the unconverted .jfif path is
				// returned instead.
				if(outFile.exists()) {
					// already exists, keep the original file
					Log.e(TAG, "already file exists. "+ outFileName);
					return path;
				}
				fos = new FileOutputStream(outFile);
				// Quality 100 is the highest JPEG setting; PNG is lossless and ignores it.
				if(!bm.compress(format, 100, fos)) {
					Log.e(TAG, "encoding image data is failed."+ path);
					sendBroadcast("Scan_Finished_with_Error", getString(R.string.err_scan_msg_fail));
					return "";
				}
				fos.flush();
				// The original is deleted only after compress has succeeded and flush has returned
				// without throwing.
				orgFile.delete();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file conversion to jpeg is failed."+path);
			sendBroadcast("Scan_Finished_with_Error", getString(R.string.err_scan_msg_fail));
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "file conversion to jpeg is failed."+ e.getMessage());
			sendBroadcast("Scan_Finished_with_Error", getString(R.string.err_edit_msg_memory));
			return "";
		} catch (Throwable e) {
			Log.e(TAG, "file conversion failed."+ e.getMessage());
			sendBroadcast("Scan_Finished_with_Error", getString(R.string.err_edit_msg_memory));
			return "";
		} finally {
			// Both streams are closed on every path, including the early returns above.
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fos!=null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached only after a successful re-encode, and the caller stores this path in place of
		// the original.
		return outFileName;
	}

	/**
	 * returns extension of selected format
	 * @param format
	 * @return
	 */
	private String getExtension(Bitmap.CompressFormat format) {
		// convertFiles passes only JPEG or PNG, so it never gets the empty result.
		return (format == Bitmap.CompressFormat.JPEG)?".jpg":((format == Bitmap.CompressFormat.PNG)?".png":"");
	}

	/**
	 * returns the output file name.
	 * @param srcFileName
	 * @param ext
	 * @return
	 */
	private String getOutputFileName(String srcFileName, String ext) {
		// Cuts the path at the last ".jfif" and appends ext; for example, a/b.jfif with .jpg gives
		// a/b.jpg.
		int pos = srcFileName.lastIndexOf(".jfif");
		String subStr = srcFileName.substring(0, pos);
		return subStr+ext;
	}

	private void disconnect() {
		// With no device held this does nothing, so repeated calls from the callbacks, cancelScan
		// and onDestroy have no further effect.
		if(device !=null) {
			try {
				// A job still running is canceled on the device before the connection is closed.
				if(sequenceID != -1) {
					// canceling scan job
					device.cancel(sequenceID);
					Log.d(TAG, "Job Canceled. sequenceID:"+sequenceID);
				}
				device.disconnect();
				isCalledDisconnect = true;
			} catch (Throwable e) {
				// Errors from cancel or disconnect are only logged, and the state below is reset
				// either way.
				Log.e(TAG,String.valueOf(e.getMessage()));
			}
			sequenceID = -1;
			device = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.selnenia.documenthub.scan.ScanService#cancelScan()
	 */
	@Override
	protected void cancelScan() {
		super.cancelScan();
		Log.d(TAG, "cancelScan. device:"+device);
		// After the scan has finished, device is null here, so only the base cancel handling takes
		// effect.
		disconnect();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "service onDestroy.");
		// Closes the shared connection, and cancels any job still held in sequenceID, when this
		// instance is destroyed.
		disconnect();
		super.onDestroy();
	}
}

/*
 * Renders each print page to a JPEG in a per-job cache directory and passes the whole job to a
 * bound print service. The service writes the printer data to a file, which is then copied to the
 * printer output stream. beginJob resets the cache directory and builds the option set and an
 * empty page list. Each beginPage/endPage pair opens a numbered JPEG file, lets callers draw into
 * a PictureContext, rasterises the result and appends it as a page. endJob binds the service,
 * blocks on a semaphore until the connection callback has run print, and copies the output only if
 * the status callback reported a completed job. The cache directory is deleted and the service
 * unbound at the end of every endJob.
 */
package com.selnenia.documenthub.print.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sec.print.mobileprint.IPrintStatusCallback;
import com.sec.print.mobileprint.ISamsungPrintingService;
import com.sec.print.mobileprint.pagedata.FileImageData;
import com.sec.print.mobileprint.pagedata.Page;
import com.sec.print.mobileprint.pagedata.PageSet;
import com.sec.print.mobileprint.printerinfo.FileOutputInfo;
import com.sec.print.mobileprint.printerinfo.IOutputInfo;
import com.sec.print.mobileprint.printerinfo.PrinterInfo;
import com.sec.print.mobileprint.printoptionattribute.Chromaticity;
import com.sec.print.mobileprint.printoptionattribute.Collate;
import com.sec.print.mobileprint.printoptionattribute.Copies;
import com.sec.print.mobileprint.printoptionattribute.Media;
import com.sec.print.mobileprint.printoptionattribute.Orientation;
import com.sec.print.mobileprint.printoptionattribute.PrintOptionAttributeSet;
import com.sec.print.mobileprint.printoptionattribute.Resolution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class SPLContext extends PrintContextWithSpooling {
	private static final String TAG = "PrintUtil.SPLContext";
	/**
	 * Raster resolution for page bitmaps; pictureToPrintData scales pictures by this value divided
	 * by 72.
	 */
	private static final float outputDPI = 300.0f;
	/**
	 * Set in beginPage and cleared in endPage, so it is null outside a page.
	 */
	private GraphicsContext graphicsContext;
	/**
	 * Stream and file of the page being composed; endPage closes the stream and records the file
	 * as a page.
	 */
	private OutputStream pageDataStream_;
	private File pageDataFile_;
	/**
	 * Incremented once per page, so each page gets its own JPEG name in the cache directory.
	 */
	private int _pageFileIndex;

	private PrintOptionAttributeSet listPrintOptionAttribute;
	/**
	 * Pages collected in order by endPage and putBlankPage, then passed to the service in endJob.
	 */
	private PageSet listPrintedPages;
	File splCacheDir;
	public ISamsungPrintingService PrintService;
	/**
	 * Starts with one permit; endJob takes it and then blocks on a second acquire until
	 * onServiceConnected releases one.
	 */
	Semaphore semaphore = new Semaphore(1);
	/**
	 * Set only by the status callback on a completed-job event; endJob copies the output only when
	 * it is true.
	 */
	private boolean outputResult = false;
	private PrinterInfo printerInfo;
	private boolean isColorModel;
	int valueConnected = 0;
	boolean InProgress = true;

	public SPLContext(SocketAddress printerSocketAddress,
			PrintController printController, Context context, boolean isColor) {
		super(printerSocketAddress, printController, context);

		isColorModel = isColor;

		Log.d(TAG, "SPLContext instance created.");
	}

	@Override
	protected void putJobHeader(PrintJob job) {
	}

	@Override
	protected void putJobTrailer(PrintJob job) {
	}

	@Override
	protected void putBeginSession(PrintJob job) {
	}

	@Override
	protected void putEndSession(PrintJob job) {
	}

	@Override
	public boolean beginJob(PrintJob job) {
		boolean isSuccess = false;
		// Fails without touching the cache directory when the base class refuses the job.
		if (!super.beginJob(job)) {
			isSuccess = false;
		} else {
			splCacheDir = new File(context_.getExternalCacheDir()
					+ "/SPLCache");
			// Removes files left by an earlier job before the directory is created again.
			if (splCacheDir.exists()) {
				com.selnenia.documenthub.utils.Util.deleteFileOrDir(splCacheDir);
			}

			if (com.selnenia.documenthub.utils.Util.mkdir(splCacheDir.getAbsolutePath())) {
				// The option set is built once per job from the job settings. The create helpers
				// return null for enum values they do not handle, and the resolution is fixed at
				// 600 by 600 whatever outputDPI is.
				listPrintOptionAttribute = new PrintOptionAttributeSet();
				listPrintOptionAttribute.add(new Copies(job.getPageCopies()));
				listPrintOptionAttribute.add(createSecNewColor(job
						.getColorSpaceType()));
				listPrintOptionAttribute.add(createSecNewMedia(job
						.getMediaType()));
				listPrintOptionAttribute.add(createSecNewOrientation(job
						.getPageOrientation()));
				listPrintOptionAttribute.add(createSecNewCollate(job
						.isCollateOn()));
				listPrintOptionAttribute.add(new Resolution(600, 600));
				listPrintedPages = new PageSet();

				isSuccess = true;
			} else {
				Log.e(TAG, "make dir error!");
			}
		}

		return isSuccess;
	}

	@Override
	public void endJob(PrintJob job) {
		// The service writes the finished printer data to this file, which is later copied to the
		// printer output stream.
		File tempFile = new File(splCacheDir, "SPLContext.PageData");
		IOutputInfo outputInfo = new FileOutputInfo(tempFile.getAbsolutePath());
		String modelName;

		ArrayList<String> supportedPDLTypes = new ArrayList<String>();

		// Colour models get the "SPLC" data type and others get "SPL"; the model name and type
		// list go into PrinterInfo together with the output file.
		if (isColorModel) {
			supportedPDLTypes.add("SPLC");
			modelName = "Color SPL5";
		} else {
			supportedPDLTypes.add("SPL");
			modelName = "Mono SPL3";
		}

		printerInfo = new PrinterInfo(modelName, supportedPDLTypes,
				isColorModel, outputInfo);

		Intent intent = null;
		PrintingServiceConnection serviceConnection;
		serviceConnection = new PrintingServiceConnection();

		// Starts and binds the service within this app's own package; onServiceConnected then runs
		// the print call.
		intent = new Intent("com.sec.print.mobileprint.PrintService_test");
		intent.setPackage("com.selnenia.documenthub");
		context_.startService(intent);
		boolean ret = context_.bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);

		if (ret) { // wait for Service Connect
			try {
				// The first acquire takes the only permit, so the second blocks until
				// onServiceConnected releases it after print returns. The final release restores
				// the permit for the next job.
				semaphore.acquire();
				semaphore.acquire();
				semaphore.release();

				// Only a type-5 status from the callback sets this; a cancel or error status
				// leaves it false, and the job is marked failed.
				if (outputResult == true) {

					OutputStream out = getOutputStream();
					FileInputStream in = null;
					try {
						in = new FileInputStream(tempFile);

						byte[] bytes = new byte[1024];
						int c = -1;
						Log.d(TAG, "copy start");
						// Copies the service output in 1024-byte chunks. A failed read or write
						// marks the job failed, but both streams are still closed.
						while ((c = in.read(bytes)) != -1) {
							out.write(bytes, 0, c);
						}
						Log.d(TAG, "copy end");
					} catch (Exception e) {
						setFail();
						e.printStackTrace();
					} finally {
						Log.d(TAG, "copy complete");
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
								Log.e(TAG, "out close error." + e.getMessage());
							}
						}

						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
								Log.e(TAG, "in close error." + e.getMessage());
							}
						}
					}
					// The base class end-of-job step runs only after a copy attempt.
					super.endJob(job);
				} else {
					setFail();
				}

			} catch (InterruptedException e) {

				setFail();
				e.printStackTrace();
			}

		} else {
			setFail();
		}
		// Runs on every path, removing the page JPEGs and the service output file.
		com.selnenia.documenthub.utils.Util.deleteFileOrDir(splCacheDir);
		context_.unbindService(serviceConnection);
	}

	@Override
	protected void putBlankPage(PrintJob job) {
		// The blank page is a white JPEG of the job media size, appended like a drawn page; if
		// compression fails, no page is added.
		Bitmap bmp = Bitmap.createBitmap((int) job.getMediaSize().width,
				(int) job.getMediaSize().height, Bitmap.Config.RGB_565);
		bmp.eraseColor(Color.WHITE);
		File whitePage = new File(splCacheDir, "SPLContext.whitePage");
		FileOutputStream fos = Util.createFileOutputStream(whitePage);
		if (fos != null) {
			if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {

				Page pageOne = new Page();
				FileImageData imagedata = new FileImageData(
						whitePage.getAbsolutePath());
				pageOne.add(imagedata);
				listPrintedPages.add(pageOne);
			}

			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean beginPage(PrintJob job) {
		boolean isSuccess = false;
		if (!super.beginPage(job)) {
			isSuccess = false;
		} else {
			boolean result = true;
			File pageDataFile = null;
			OutputStream pageDataStream = null;
			try {
				if (result) {
					// Each call uses the next index, for example SPLContext.PageData0.jpg and then
					// SPLContext.PageData1.jpg.
					pageDataFile = new File(splCacheDir, "SPLContext.PageData"
							+ _pageFileIndex++ +".jpg");
					if (pageDataFile != null) {
						result = true;
					} else {
						result = false;
					}
				}
				if (result) {
					pageDataStream = Util.createFileOutputStream(pageDataFile);
					if (pageDataStream != null) {
						result = true;
					} else {
						result = false;
					}
				}
				// Ownership moves to the fields and the locals are nulled, so the finally block
				// closes and deletes only after a failed open.
				if (result) {
					pageDataFile_ = pageDataFile;
					pageDataFile = null;
					pageDataStream_ = pageDataStream;
					pageDataStream = null;
				}
			} finally {
				Util.close(pageDataStream);
				if (pageDataFile != null) {
					pageDataFile.delete();
				}
			}
			if (result) {
				graphicsContext = new PictureContext(outputDPI, false, job,
						getContext());
				CGSize mediaSize = job.getMediaSizeFromType();
				// For landscape, width and height are swapped so the composition surface is
				// landscape-sized. The -90 degree rotate and translate applied after
				// beginPageComposition map drawing onto that turned surface.
				boolean doRotate = job.getPageOrientation() == ePageOrientation.Landscape;
				if (doRotate) {
					float tmp = mediaSize.width;
					mediaSize.width = mediaSize.height;
					mediaSize.height = tmp;
				}
				if (!graphicsContext.beginPageComposition(mediaSize.width,
						mediaSize.height)) {
					setFail();
				} else {
					if (doRotate) {
						graphicsContext.rotateCTM(-90.f);
						graphicsContext.translateCTM(-mediaSize.height, 0.f);
					}
					isSuccess = true;
				}
			}
		}

		return isSuccess;
	}

	@Override
	protected float getPagePostProcessProgressRatio() {

		return super.getPagePostProcessProgressRatio();
	}

	@Override
	public void endPage(PrintJob job) {
		if (!isAborted()) {
			// Only a PictureContext yields a picture to rasterise; any other context skips
			// straight to cleanup.
			if (!(graphicsContext instanceof PictureContext)) {
			} else {
				graphicsContext.endPageComposition();
				Log.i(TAG, "=== endPageComposition: ===");

				// A null picture or a failed JPEG write marks the job failed.
				SuperPicture pic = graphicsContext.getPicture();
				if (pic == null) {
					setFail();
					Log.e(TAG, "SuperPicture is null!");
				} else if (!pictureToPrintData(pic)) {
					setFail();
				}
			}
		}
		graphicsContext = null;

		// The page file is added to the job only when the job was not aborted. The stream is
		// closed in either case, and a close failure marks the job failed.
		if (!isAborted()) {
			Page pageOne = new Page();
			FileImageData imagedata = new FileImageData(
					pageDataFile_.getAbsolutePath());
			pageOne.add(imagedata);
			listPrintedPages.add(pageOne);
		}

		if (!Util.close(pageDataStream_)) {
			setFail();
		}
		pageDataStream_ = null;

		super.endPage(job);
	}

	@Override
	public GraphicsContext getGraphicsContext() {
		return graphicsContext;
	}

	private boolean pictureToPrintData(SuperPicture picture) {
		boolean result = true;
		Log.i(TAG, "=== pictureToPrintData: enter. ===");

		// The scale is 300/72, so a 612 by 792 picture becomes a 2550 by 3300 white-filled bitmap;
		// the canvas scale lets the picture draw in its own units.
		float scale = outputDPI / (float) 72;

		float dstWidth = picture.getWidth() * scale;
		float dstHeight = picture.getHeight() * scale;

		Bitmap bmp = Bitmap.createBitmap(Math.round(dstWidth),
				Math.round(dstHeight), Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);

		Canvas canvas = new Canvas(bmp);
		canvas.scale(scale, scale);
		picture.draw(canvas);

		// Writes the JPEG at quality 100 to the page stream opened in beginPage.
		if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, pageDataStream_)) {
			result = false;
		}
		Log.i(TAG, "=== pictureToPrintData: exit. ===");
		return result;

	}

	/**
	 * Maps the job collate flag to the service collate option.
	 */
	private Collate createSecNewCollate(boolean collateOn) {
		Collate collate = null;
		if (collateOn)
			collate = new Collate(Collate.EnumCollate.COLLATE_COLLATE);
		else
			collate = new Collate(Collate.EnumCollate.COLLATE_UNCOLLATE);

		return collate;
	}

	/**
	 * Returns null for any orientation other than Landscape or Portrait.
	 */
	private Orientation createSecNewOrientation(ePageOrientation pageOrientation) {
		Orientation orientation = null;
		if (pageOrientation.equals(ePageOrientation.Landscape)) {
			orientation = new Orientation(
					Orientation.EnumOrientation.ORIENTATION_LANDSCAPE);
		} else if (pageOrientation.equals(ePageOrientation.Portrait)) {
			orientation = new Orientation(
					Orientation.EnumOrientation.ORIENTATION_PORTRAINT);
		}
		return orientation;
	}

	/**
	 * Only A4, A5, B5 and Letter map to a media option; any other type yields null.
	 */
	private Media createSecNewMedia(ePrintMediaType type) {
		Media media = null;
		if (type.equals(ePrintMediaType._A4)) {
			media = new Media("A4", 2480, 3507, "Normal", 50, 50, 50, 50);
		} else if (type.equals(ePrintMediaType._A5)) {
			media = new Media("A5", 1748, 2480, "Normal", 57, 57, 57, 57);
		} else if (type.equals(ePrintMediaType._B5)) {
			media = new Media("JISB5", 2149, 3035, "Normal", 50, 50, 50, 50);
		} else if (type.equals(ePrintMediaType._Letter)) {
			media = new Media("Letter", 2550, 3300, "Normal", 50, 50, 50, 50);
		}
		return media;
	}

	/**
	 * Returns null for any colour space other than Color or Gray.
	 */
	private Chromaticity createSecNewColor(eColorSpaceType type) {
		Chromaticity color = null;
		if (type.equals(eColorSpaceType.Color)) {
			color = new Chromaticity(Chromaticity.EnumChromaticity.COLOR);
		} else if (type.equals(eColorSpaceType.Gray)) {
			color = new Chromaticity(
					Chromaticity.EnumChromaticity.MONOCHROME);
		}
		return color;
	}

	/**
	 * Logs each status event. Type 5 (job completed) sets outputResult, and types 5, 6 and 7 clear
	 * InProgress; for type 7 the error text is chosen from value.
	 */
	private IPrintStatusCallback callbackPrintServiceStatus = new IPrintStatusCallback.Stub() {

		@Override
		public void statusChanged(int type, int value) throws RemoteException {
			String msg1 = "";
			String msg2 = "";
			switch (type) {
			case 0:
				msg1 = "prepare";
				msg2 = "" + value;
				break;
			case 1:
				msg1 = "start job";
				msg2 = "Total Page=" + value;
				break;
			case 2:
				msg1 = "start page";
				msg2 = "Page No=" + value;
				break;
			case 3:
				msg1 = "printing";
				msg2 = "percentage=" + value;
				break;
			case 4:
				msg1 = "completed page";
				msg2 = "completed page No=" + value;
				break;
			case 5:
				msg1 = "complted job";
				msg2 = "total Page=" + value;
				outputResult = true;
				InProgress = false;
				break;
			case 6:
				msg1 = "canceled";
				msg2 = "" + value;
				InProgress = false;
				break;
			case 7:
				msg1 = "error";
				switch (value) {
				case 1:
					msg2 = "Out of memory";
					break;
				case 2:
					msg2 = "printing option error";
					break;
				case 3:
					msg2 = "not supported contents";
					break;
				case 4:
			          msg2 = "Output stream error";
			          break;
				case 5:
					msg2 = "PrintService STILL_RUNNING";
					break;
				case 6:
			          msg2 = "NOT_SUPPORTED_PRINTER";
			          break;
				case 7:
			          msg2 = "Invalid contents";
			          break;
				default:
					break;
				}
				InProgress = false;
				break;
			}

			Log.d("Callback Status", "type : " + type + " " + msg1 + " value : "
					+ msg2);

		}

	};

	class PrintingServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("PrintService", "onServiceConnected() connected");

			// Runs print with the option set, page list and printer info built earlier, then
			// unregisters the callback. The permit is released even when a remote call throws, so
			// a failed call still lets endJob continue.
			PrintService = ISamsungPrintingService.Stub.asInterface(service);
			try {
				PrintService.registerCallback(callbackPrintServiceStatus);
				PrintService.print(listPrintOptionAttribute, listPrintedPages,
						printerInfo);
				PrintService.unregisterCallback(callbackPrintServiceStatus);

			} catch (RemoteException e) {
				Log.d("PrintService", "teatawe");
				e.printStackTrace();
			}
			semaphore.release();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only drops the proxy; it does not release the semaphore.
			PrintService = null;
			Log.d("PrintService", "onServiceDisconnected() disconnected");
		}
	};
}

/*
 * Turns rendered page rasters into a print job sent to a printer over a socket. bitmapToPrintData
 * runs screeningAndCompress. For each color plane, that method calls screening to reduce the plane
 * to packed 2-bit pixels and then compress to JBIG-encode it into a temp file. On success a
 * PageData_AIO keeps those files, and its put later calls putPage to stream them after a page
 * header. The writer field is created in putBeginJob and used by putPage, so a job must begin
 * before any page is put. Pages are rasterized at 300 DPI but described to the printer at 600 DPI.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class HBPL_AIO_Context extends HBPLContext
                              implements HBPL_AIO {
	private static final String TAG = "PrintUtil.HBPL_AIO_Context";

	/**
	 * The resolution reported in PJL and in each page header, and the basis of the paper pixel
	 * sizes; getRasterSize scales those sizes by rasterDPI / outputDPI.
	 */
	private static final float outputDPI = 600.0f;
	private static final float rasterDPI = 300.0f;

	private static final String[] planeNames = { "C", "M", "Y", "K" };

	/**
	 * The share of overall page progress given to screening and compression, passed to
	 * PagePostProcessProgress; the constructor sets the inherited rasterize share to the same
	 * 0.50.
	 */
	private float _ratioCompress;

	/**
	 * Created per job over the current output stream; putPage writes page start and end records
	 * through it, while plane data goes straight to the same stream in between.
	 */
	private HBPL_AIO_Writer writer;

	public HBPL_AIO_Context(SocketAddress printerSocketAddress,
							PrintController printController,
							Context context) {
		super(printerSocketAddress, printController, context);
		_ratioRasterize = 0.50f;
		_ratioCompress = 0.50f;
	}

	@Override
	protected void putPJL(XPJLWriter pjlWriter,
						  PrintJob job) {
		String docu = "Example Print Companion app for Android";
		String user = XPJLWriter.getUserID();
		String host = "";
		// An empty host is reported as Unknown.
		if (host == null || host.length() == 0) {
			host = "Unknown";
		}
		final int qty = 1;
		int copies = 1;
		boolean duplex = false;

		pjlWriter.putJOB("NAME", "PRINTER");
		pjlWriter.putSET("JOBATTR", "DOCU:" + docu);
		pjlWriter.putSET("JOBATTR", "OWNR:" + "SYSTEM");
		pjlWriter.putSET("JOBATTR", "USER:" + user);
		pjlWriter.putSET("JOBATTR", "HOST:" + host);
		pjlWriter.putSET("QTY", Integer.valueOf(qty));
		// With collation off, the page copy count is sent so the printer repeats each page, e.g. 3
		// copies sends COPIES=3; with collation on, 1 is sent.
		pjlWriter.putSET("COPIES", Integer.valueOf((!job.isCollateOn()) ? job.getPageCopies() : copies));
		pjlWriter.putSET("DUPLEX", (duplex) ? "ON" : "OFF");
		pjlWriter.putSET("IWAMANUALDUP", (duplex) ? "ON" : "OFF");
		pjlWriter.putSET("IWASIDE2START", Integer.valueOf(2));
		pjlWriter.putSET("MEDIASOURCE", Integer.valueOf(0));

		eColorSpaceType colorSpace = job.getColorSpaceType();
		// Bits per pixel matches the 2-bit planes that screening produces.
		pjlWriter.putRenderMode(colorSpace);
		pjlWriter.putSET("RESOLUTION", Integer.valueOf((int)outputDPI));
		pjlWriter.putSET("BITSPERPIXEL", Integer.valueOf(2));
	}

	@Override
	protected void putBeginJob(PrintJob job) {
		// A fresh writer is built for every job; the first argument follows the same collation
		// rule as COPIES in putPJL.
		writer = new HBPL_AIO_Writer(getOutputStream());
		writer.putSetJobParameters(job.isCollateOn() ? 1 : job.getPageCopies(),
							0,
							1,
							false,
							true);
	}

	/**
	 * No end-of-job record is written here.
	 */
	@Override
	protected void putEndJob(PrintJob job) {
	}

	/**
	 * Blank pages add nothing to the output.
	 */
	@Override
	protected void putBlankPage(PrintJob job) {
	}

	@Override
	protected ColorSpace getRasterColorSpace(PrintJob job) {
		eColorSpaceType colorSpaceType = job.getColorSpaceType();
		// Color jobs rasterize to four CMYK planes, all others to one gray plane, which
		// screeningAndCompress screens as K.
		return (colorSpaceType == eColorSpaceType.Color) ? ColorSpace.CMYK : ColorSpace.Gray;
	}

	@Override
	protected float getRasterDPI() {
		return rasterDPI;
	}

	@Override
	protected int getRasterUpsample() {
		return 2;
	}

	/**
	 * Takes the 600 DPI paper size in pixels and scales it by 300/600, truncating; e.g. an A4
	 * width of 5088 becomes 2544.
	 */
	@Override
	protected void getRasterSize(int[] outRasterSize,
								 PrintJob job) {
		ePrintMediaType mediaType = job.getMediaType();
		getOutputSizeInPixels(outRasterSize, mediaType);
		float scale = getRasterDPI() / outputDPI;
		outRasterSize[0] = (int)(outRasterSize[0] * scale);
		outRasterSize[1] = (int)(outRasterSize[1] * scale);
	}

	@Override
	protected void adjustPrintPosition(float[] outPos,
									   CGSize mediaSize,
									   PrintJob job) {
		// Only the listed media get a shift: A4 moves -10 on both axes, the others -12
		// horizontally and -10 vertically; any other media stays at zero.
		float dx = 0;
		float dy = 0;
		switch(job.getMediaType()) {
		case _A4:
			dx = -10f;
			dy = -10f;
			break;
		case _Letter:
			dx = -12f;
			dy = -10f;
			break;
		case _4_6inch:
			dx = -12f;
			dy = -10f;
			break;
		case _2L:
			dx = -12f;
			dy = -10f;
			break;
		case _Hagaki:
			dx = -12f;
			dy = -10f;
			break;
		case _L:
			dx = -12f;
			dy = -10f;
			break;
		default:
			break;
		}
		outPos[0] = dx;
		outPos[1] = dy;
	}

	@Override
	protected boolean bitmapToPrintData(Object[] storagesCMYK,
										int width,
										int height,
										PrintJob job) {
		File[] dataFiles = null;
		boolean result;
		try {
			// One temp file per source plane, named with an incrementing page index so each page
			// gets distinct files.
			dataFiles = createTempFiles("HBPL_AIO_Context.PageData" + (_pageFileIndex++), storagesCMYK.length, planeNamesCMYK);		// file create
			result = (dataFiles != null);
			if (result) {
				result = screeningAndCompress(dataFiles, storagesCMYK, width, height);
			}

			if (result) {
				addPage(new PageData_AIO(dataFiles, width, height));
				// Clearing the local hands ownership of the files to the page object, so the
				// finally block deletes them only on failure or an exception.
				dataFiles = null;
			}
		} finally {
			if (dataFiles != null) {
				deleteTempFiles(dataFiles);
			}
		}
		return result;
	}

	/**
	 * Keeps a page's encoded plane files and pixel size until the page is sent. destroy deletes
	 * the files and nulls the field, so a second call does nothing.
	 */
	private class PageData_AIO extends PrintContext.PageData {
		private File[] _dataFiles;
		private int _width;
		private int _height;

		public PageData_AIO(File[] dataFiles,
							int width,
							int height) {
			_dataFiles = dataFiles;
			_width  = width;
			_height = height;
		}

		// override PrintContext.PageData
		@Override
		public boolean put(PrintJob job,
						   Progress progress) {
			return putPage(_dataFiles,
						   _width,
						   _height,
						   job,
						   progress);
		}

		@Override
		public void destroy() {
			if (_dataFiles != null) {
				Log.i(TAG, "_dataFiles[0]=" + _dataFiles[0]);
				deleteTempFiles(_dataFiles);
				_dataFiles = null;
			}
		}
	}

	//-----------------------------------------------------------------------------
	// Util
	//
	private boolean screeningAndCompress(File[] dstStorages,
										 Object[] srcStorages,
										 int width,
										 int height) {
		// Each plane gets 1/n of _progress, split evenly between screening and compression; with 4
		// planes, compressing plane 2 covers 0.625 to 0.75. Any failure or cancellation stops the
		// loop and returns false.
		final String FuncName = "screeningAndCompress";
		Log.i(TAG, "=== " + "screening & compress" + ": Start. ===");
		boolean result = true;
		PrintJob.PagePostProcessProgress _progress = new PrintJob.PagePostProcessProgress(getProgress(), _ratioCompress);
		// One byte per pixel per plane before screening.
		final int bytes = width * height;
		ByteBuffer src = null;

		// A direct buffer is used only for file planes. It is rewound and reused for every plane,
		// so the source files themselves are not modified.
		if (srcStorages[0] instanceof File) {
			src = Util.allocateDirect(bytes);
			if (src != null) {
				Log.i(TAG, "+++ Use Direct Buffer for " + FuncName + " buffer.");
			}
		}

		float ratio = 1.0f / srcStorages.length;
		for (int color=0; color<srcStorages.length; ++color) {
			PartialProgress partProgress = new PartialProgress(_progress, color * ratio, ratio);

			Log.i(TAG, "--- color=" + color);
			if (_progress.isCancelled()) {
				result = false;
				break;
			}

			//------------------------------------------------------------------
			Object srcStorage = null;

			if (src != null) {
				RandomAccessFile srcFile = Util.createRandomAccessFile(((File)(srcStorages[color])), "r");
				if (srcFile != null) {
					int readBytes;
					try {
						((Buffer)src).rewind();
						readBytes = Util.read(srcFile.getChannel(), src);
					} finally {
						Util.close(srcFile);
					}

					// Only a full-size read uses the buffer; a short read or failed open falls
					// back to the File, which screening then maps itself.
					if (readBytes == bytes) {
						srcStorage = src;
					}
				}
			}
			if (srcStorage == null) {
				srcStorage = srcStorages[color];
			}

			//------------------------------------------------------------------
			{
				PartialProgress screenProgress = new PartialProgress(partProgress, 0.0f, 0.5f);
				// A single gray plane is screened with plane index 3.
				if (srcStorages.length == 1) {
					result = screening(srcStorage, width, height, 3, screenProgress);		// K(3) only
				} else {
					result = screening(srcStorage, width, height, color, screenProgress);
				}
			}
			if (result) {
				// Cancellation is checked again before the slower compression step.
				if (_progress.isCancelled()) {
					result = false;
					break;
				}
			} else {
				break;
			}

			//------------------------------------------------------------------
			{
				PartialProgress compressProgress = new PartialProgress(partProgress, 0.5f, 0.5f);
				result = compress(dstStorages[color], srcStorage, width, height, compressProgress);
			}
			if (!result) {
				break;
			}
		}
		if (result) {
			// Progress is completed only when every plane succeeded.
			_progress.setProgress(1.0f);
		}
		Log.i(TAG, "=== " + "screening & compress" + ": End. ===");
		return result;
	}

	private boolean screening(Object storage,
							  int width,
							  int height,
							  int color,
							  Progress progress) {
		// Screens one plane in place. A File is mapped read-write for width*height bytes, while a
		// ByteBuffer is used as is. dst_buf is a duplicate, so it shares content with src_buf and
		// the screened output overwrites the input. Each row of width bytes is then packed and its
		// first getRowBytes(width) bytes are written back. A packed row is never longer than a
		// source row, so writes stay behind reads. For width 100, a 100-byte row packs into 25
		// bytes.
		String FuncName = "screening";
		Log.i(TAG, "=== " + FuncName + ": Start. ===");
		boolean result = true;
		RandomAccessFile storage_file = null;
		try {
			final int dstRowBytes = getRowBytes(width);
			ByteBuffer src_buf = null;
			ByteBuffer dst_buf = null;
			//-----------------------------------------------------
			if (result) {
				if (storage instanceof File) {
					boolean allocated = false;
					storage_file = Util.createRandomAccessFile(((File)storage), "rw");
					if (storage_file != null) {
						allocated = true;
					} else {
						allocated = false;
					}
					if (allocated) {
						src_buf = Util.map(storage_file.getChannel(), FileChannel.MapMode.READ_WRITE, 0, width * height);
						if (src_buf != null) {
							allocated = true;
						} else {
							allocated = false;
						}
					}
					result = allocated;
				} else if (storage instanceof ByteBuffer) {
					src_buf = (ByteBuffer)storage;
					((Buffer)src_buf).rewind();
				} else {
					result = false;
				}
			}
			//-----------------------------------------------------
			if (result) {
				dst_buf = src_buf.duplicate();
			}
			//-----------------------------------------------------
			if (result) {
				PartialProgress _progress = new PartialProgress(progress, 0.0f, 0.5f);
				Util.screening(dst_buf, src_buf, width, height, color, _progress);
				((Buffer)src_buf).rewind();
				((Buffer)dst_buf).rewind();
				//-----------------------
				_progress = new PartialProgress(progress, 0.5f, 0.5f);
				// A flag for Util.packing, true when width is not a multiple of 8; for width 100,
				// 100 % 8 = 4.
				final boolean isPermitAdd = ((width % 8) != 0);
				byte[] buf = new byte[width];
				for (int y=0; y<height; ++y) {
					if (_progress.isCancelled()) {
						result = false;
						break;
					}
					_progress.setProgress((float)y / (float)height);

					Util.byteBufferGet(src_buf, buf);
					Util.packing(buf, width, isPermitAdd);
					dst_buf.put(buf, 0, dstRowBytes);
				}
			}
			//-----------------------------------------------------
			if (result) {
				// For a mapped file, the mapping is flushed and the file cut to the packed size,
				// so compress maps exactly that length. For a buffer, only its first
				// rowBytes*height bytes hold packed data.
				if (storage_file != null) {
					((MappedByteBuffer)dst_buf).force();
					if (!Util.setLength(storage_file, dstRowBytes * height)) {
						Log.e(TAG, FuncName + ": Util.setLength(iost) failed.");
						result = false;
					}
				}
			}
		} finally {
			Util.close(storage_file);
		}
		Log.i(TAG, "=== " + FuncName + ": End. ===");
		return result;
	}

	private boolean compress(File dstStorage,
							 Object srcStorage,
							 int width,
							 int height,
							 Progress progress) {
		// JBIG-encodes one packed plane into dstStorage. The source is mapped read-only for
		// rowBytes*height bytes, or the buffer is rewound. The destination is mapped with that
		// same length as room for the output and then truncated to the encoded length. A zero
		// length from Util.jBIGEncode, or a failed close of the output, makes the result false.
		String FuncName = "compress";
		Log.i(TAG, "=== " + FuncName + ": Start. ===");
		boolean result = true;
		PartialProgress _progress = new PartialProgress(progress, 0.0f, 1.0f);
		FileInputStream  storageStream_ist = null;
		RandomAccessFile storageStream_ost = null;
		try {
			final int rowBytes = getRowBytes(width);
			final int maxBytes = rowBytes * height;

			ByteBuffer   src = null;
			MappedByteBuffer dst = null;
			//-----------------------------------------------------
			if (result) {
				if (srcStorage instanceof File) {
					boolean allocated = false;
					storageStream_ist = Util.createFileInputStream((File)srcStorage);
					if (storageStream_ist != null) {
						allocated = true;
					} else {
						allocated = false;
					}
					if (allocated) {
						src = Util.map(storageStream_ist.getChannel(), FileChannel.MapMode.READ_ONLY, 0, maxBytes);
						if (src != null) {
							allocated = true;
						} else {
							allocated = false;
						}
					}
					result = allocated;
				} else if (srcStorage instanceof ByteBuffer) {
					src = (ByteBuffer)srcStorage;
					((Buffer)src).rewind();
				} else {
					result = false;
				}
			}
			//-----------------------------------------------------
			if (result) {
				boolean allocated = false;
				storageStream_ost = Util.createRandomAccessFile(dstStorage, "rw");
				if (storageStream_ost != null) {
					allocated = true;
				} else {
					allocated = false;
				}
				if (allocated) {
					dst = Util.map(storageStream_ost.getChannel(), FileChannel.MapMode.READ_WRITE, 0, maxBytes);
					if (dst != null) {
						allocated = true;
					} else {
						allocated = false;
					}
				}
				result = allocated;
			}
			//-----------------------------------------------------
			int maxCompressedBytes = 0;
			if (result) {
				maxCompressedBytes = Util.jBIGEncode(dst, src, width, height, _progress);
				Log.i(TAG, "encodedLength=" + maxCompressedBytes);
				result = (maxCompressedBytes != 0);
			}
			//-----------------------------------------------------
			if (result) {
				dst.force();
				if (!Util.setLength(storageStream_ost, maxCompressedBytes)) {
					Log.e(TAG, FuncName + ": Util.setLength(ost) failed.");
					result = false;
				}
			}
		} finally {
			Util.close(storageStream_ist);
			if (!Util.close(storageStream_ost)) {
				Log.e(TAG, FuncName + ": Util.close(ost) failed.");
				result = false;
			}
		}
		Log.i(TAG, "=== " + FuncName + ": End. ===");
		return result;
	}

	private boolean putPage(File[] srcFiles,
							int width,
							int height,
							PrintJob job,
							Progress progress) {
		// Writes one page: a header through writer.putStartPage, then every encoded plane file
		// copied raw to the output stream, then an end-page record. The header carries the summed
		// and per-plane encoded lengths. Paper size is given in tenths of a millimeter from a
		// rounded millimeter value; 595 pt rounds to 210 mm, sent as 2100.
		String FuncName = "putPage";
		Log.i(TAG, "=== " + FuncName + ": Start. ===");
		boolean result = true;

		//---------------------------------------------------------------------
		final ePrintMediaType mediaType = job.getMediaType();
		final int printSize = getMediaSize(mediaType);
		CGSize paperSize = MediaSize.getSize(mediaType);
		final int printMediaType = getMediaType(job.getPrintPaperType(), mediaType);
		final boolean isColor = (job.getColorSpaceType() == eColorSpaceType.Color);

		long lenC=0, lenM=0, lenY=0, lenK=0;
		final int[] cmap = { 0, 1, 2, 3 };

		if (isColor) {
			lenC = srcFiles[cmap[0]].length();
			lenM = srcFiles[cmap[1]].length();
			lenY = srcFiles[cmap[2]].length();
			lenK = srcFiles[cmap[3]].length();
		} else {
			lenK = srcFiles[0].length();
		}

		writer.putStartPage(width,
							height,
							isColor ? ((long)width * (long)height) : (getRowBytes(width) * (long)height),
							lenY + lenM + lenC + lenK,
							printSize,
							printMediaType,
							isColor ? 1 : 0,
							(int)outputDPI,
							lenY,
							lenM,
							lenC,
							lenK,
							Math.round(Units.point_to_mm(paperSize.width)) * 10,	// in tenths of millimeters
							Math.round(Units.point_to_mm(paperSize.height)) * 10	// in tenths of millimeters
							);

		// The send order of planes. For color, i = 0..3 picks planes 2, 1, 0, 3, so Y, M, C, K
		// follow the header's length order; for gray only i = 0 runs and picks the single file.
		final int[] map = { (isColor ? 2 : 0), 1, 0, 3 };

		//---------------------------------------------------------------------
		float ratio = 1f/srcFiles.length;
		for (int i=0; i<srcFiles.length; i++) {
			PartialProgress _progress = new PartialProgress(progress, i*ratio, ratio);
			if (_progress.isCancelled()) {
				result = false;
				break;
			}

			File srcFile = srcFiles[cmap[map[i]]];
			long fileSize = srcFile.length();

			InputStream fis = null;
			try {
				fis = Util.createFileInputStream(srcFile);
				if (fis != null) {
					OutputStream os = getOutputStream();
					int size = (int)fileSize;
					boolean isEof = false;
					int blockSize = 65536;
					byte[] buff = new byte[blockSize];
					// Copies in 64 KiB blocks, shortening the last block; 150000 bytes go as
					// 65536, 65536 and 18928. A short read or failed write ends the page with
					// failure.
					for (int remain=size; (remain > 0) && !isEof; remain -= blockSize) {
						if (_progress.isCancelled()) {
							result = false;
							break;
						}

						_progress.setProgress((float)(size - remain) / (float)size);

						if (remain < blockSize) {
							blockSize = remain;
						}
						int n = Util.read(fis, buff, 0, blockSize);
						if (n == blockSize) {
							if (!Util.write(os, buff, 0, blockSize)) {
								result = false;
								isEof = true;
							}
						} else {
							result = false;
							isEof = true;
						}
					}
				} else {
					Log.e(TAG, "open srcFile failed.");
					result = false;
				}
			} finally {
				if (fis != null) {
					if (!Util.close(fis)) {
						Log.e(TAG, FuncName + ": Util.close(ist) failed.");
					}
				}
			}
			if (!result) {
				break;
			}
		}
		//---------------------------------------------------------------------
		if (result) {
			// The end-page record is written only if every plane was sent.
			writer.putEndPage(false);
		}
		//---------------------------------------------------------------------
		if (result) {
			progress.setProgress(1.0f);
		}
		Log.i(TAG, "=== " + FuncName + ": End. ===");
		return result;
	}

	//-----------------------------------------------------------------------------
	// Util
	//
	private static int getMediaSize(ePrintMediaType mediaType) {
		// Maps media to the size code in the page header; L, 2L, 4x6 and any unlisted media get 0.
		int printSize = 0;
		switch(mediaType) {
			case _A4:			printSize =  1; break;
			case _B5:			printSize =  2; break;
			case _A5:			printSize =  3; break;
			case _Letter:		printSize =  4; break;
			case _Legal:		printSize =  7; break;
			case _Folio:		printSize =  6; break;
			case _Com10:		printSize =  9; break;
			case _Monarch:		printSize = 10; break;
			case _C5:			printSize = 11; break;
			case _DL:			printSize = 12; break;
			case _Hagaki:		printSize = 13; break;
			case _L:			printSize =  0; break;
			case _2L:			printSize =  0; break;
			case _4_6inch:		printSize =  0; break;
			default:			printSize =  0; break;
		}
		return printSize;
	}

	/**
	 * Widths are 600 DPI pixels. Listed media use fixed widths; the others convert points by
	 * 600/72, round up to a multiple of 32 and use at least 2400. E.g. 612 pt gives 5100, padded
	 * to 5120. Height is converted the same way without padding, e.g. 842 pt gives 7017.
	 */
	private void getOutputSizeInPixels(int[] outSize, ePrintMediaType mediaType) {
		CGSize size = MediaSize.getSize(mediaType);
		switch(mediaType) {
		case _A4: outSize[0] = 5088; break;
		case _Letter: outSize[0] = 5152; break;
		case _4_6inch: outSize[0] = 2400; break;
		case _2L:  outSize[0] = 3040; break;
		case _Hagaki: outSize[0] = 2560; break;
		default:
			// (600 / 72 = 8.333333f)
			outSize[0] = Math.round(8.333333f * size.width);
			int n = outSize[0] % 32;
			if (n != 0) {
				outSize[0] += (32 - n);
			}
			if (outSize[0] < 2400) {
				outSize[0] = 2400;
			}
			break;
		}

		// (600 / 72 = 8.333333f)
		outSize[1] = Math.round(8.333333f * size.height);
	}

	/**
	 * Maps paper type to the media code in the page header. Plain paper on Hagaki gets its own
	 * code, and unlisted paper types fall back to 1.
	 */
	private static int getMediaType(ePrintPaperType paperType, ePrintMediaType mediaSize) {
		int printMediaType = 1;
			switch(paperType) {
			case Plain:printMediaType = (mediaSize == ePrintMediaType._Hagaki) ? 14 : 1; break;
			case Covers:printMediaType = 3; break;
			case Plain_Rev:printMediaType = 8; break;
			case Covers_Side2:printMediaType = 10; break;
			default:printMediaType = 1; break;
			}
		return printMediaType;
	}

	// get ROWBYTES for 2bit
	private int getRowBytes(int width) {
		// Four pixels per byte, rounded up; width 5 needs (10 + 7) / 8 = 2 bytes.
		return (width * 2 + 7) / 8;
	}
}

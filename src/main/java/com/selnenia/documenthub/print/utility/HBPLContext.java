/*
 * Turns each page drawn into a recorded picture into raster planes and hands them to a subclass to
 * encode, framing the job in PJL. putJobHeader and putJobTrailer wrap the subclass's begin-job and
 * end-job data in UEL, PJL and an HBPL ENTER. beginPage opens a PictureContext sized to the media,
 * swapping width and height for landscape. endPage closes it and runs pictureToPrintData. That
 * method picks a plane layout from the subclass's color space, rasterizes into per-plane temporary
 * files, calls bitmapToPrintData, and deletes the files. graphicsContext is the state shared
 * between beginPage, getGraphicsContext and endPage.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public abstract class HBPLContext extends PrintContextWithSpooling
		implements HBPL {
	private static final String TAG = "PrintUtil.HBPLContext";

	/**
	 * Constant false, so the finally block in pictureToPrintData skips closing dstFiles, and the
	 * rasterizers' output(int) chooses its write path by _dstPixels alone.
	 */
	protected static final boolean _useMappedBuffer = false;

	protected static final boolean _useDirectBuffer = false;

	/**
	 * Plane names are appended to the temporary file prefix, one per plane, so each array's length
	 * must match the storage count pictureToPrintData picks for that color space.
	 */
	protected static final String[] planeNamesGray = new String[] { "Gray" };

	protected static final String[] planeNamesARGB = new String[] { "ARGB" };

	protected static final String[] planeNamesCMYK = new String[] { "C", "M",
			"Y", "K" };

	protected int _pageFileIndex;

	/**
	 * Passed with getProgress() into the PagePostProcessProgress that rasterize reports band
	 * progress through.
	 */
	protected float _ratioRasterize;

	protected static enum ColorSpace {
		Gray, ARGB, CMYK
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void putJobHeader(PrintJob printJob) {
		OutputStream ost = getOutputStream();
		XPJLWriter xpjl = new XPJLWriter(ost);

		// Order matters: UEL resets the printer, the subclass adds PJL settings, ENTER switches to
		// HBPL, and only then can the HBPL begin-job data follow.
		xpjl.putUEL();

		putPJL(xpjl, printJob);

		xpjl.putENTER("HBPL");

		putBeginJob(printJob);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void putJobTrailer(PrintJob printJob) {
		// End-job data goes out while the printer is still in HBPL, before the UEL returns it to
		// PJL for the EOJ.
		putEndJob(printJob);

		OutputStream ost = getOutputStream();
		XPJLWriter xpjl = new XPJLWriter(ost);

		xpjl.putUEL();

		xpjl.putEOJ(null);
	}

	protected abstract void putPJL(XPJLWriter xpjl, PrintJob printJob);

	protected abstract void putBeginJob(PrintJob printJob);

	protected abstract void putEndJob(PrintJob printJob);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void putBeginSession(PrintJob printJob) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void putEndSession(PrintJob printJob) {
	}

	/**
	 * Set by a successful beginPage and cleared in endPage, so it is null outside a page.
	 */
	private GraphicsContext graphicsContext;

	public HBPLContext(SocketAddress socketAddress,
			PrintController printController, Context context) {
		super(socketAddress, printController, context);
	}

	/**
	 * Start Print Action. return true on success, false if fail.
	 */
	@Override
	public boolean beginPage(PrintJob printJob) {
		boolean ret = false;
		// Nothing is composed unless the spooling superclass accepted the page; false is returned
		// then without setFail.
		if (super.beginPage(printJob)) {
			Log.i(TAG, "=== page composition: Start. ===");
			graphicsContext = new PictureContext(getRasterDPI(), false,
					printJob, getContext());
			CGSize size = printJob.getMediaSizeFromType();
			boolean rotate = (printJob.getPageOrientation() == ePageOrientation.Landscape);
			// For landscape the page is composed wide, e.g. a 595 x 842 point portrait size
			// becomes 842 x 595.
			if (rotate) {
				// exchange width, height
				float t = size.width;
				size.width = size.height;
				size.height = t;
			}
			if (graphicsContext.beginPageComposition(size.width, size.height)) {
				// The rotation and the shift by the swapped height map the content onto the wide
				// landscape page so it stays inside the visible area.
				if (rotate) {
					graphicsContext.rotateCTM(-90.0f);
					graphicsContext.translateCTM(-size.height, 0);
				}
				ret = true;
			} else {
				// A failed composition marks the job failed and beginPage returns false.
				setFail();
			}
		}
		return ret;
	}

	/**
	 * Finish Print Action.
	 * 
	 * @param printJob
	 *            information to project on selected media
	 */
	@Override
	public void endPage(PrintJob printJob) {
		// Needs the context from a successful beginPage; it is closed first so getPicture returns
		// the finished page.
		graphicsContext.endPageComposition();
		Log.i(TAG, "=== page composition: End. ===");

		// An aborted page skips conversion but still destroys the context and calls super.endPage,
		// so per-page cleanup always runs.
		if (!isAborted()) {
			SuperPicture pict = graphicsContext.getPicture();
			if (pict != null) {
				// A null picture is silently skipped; only a failed conversion fails the job.
				if (!pictureToPrintData(pict, printJob)) {
					setFail();
				}
			}
		}
		if (graphicsContext instanceof PictureContext) {
			PictureContext pc = (PictureContext) graphicsContext;
			pc.destroy();
		}
		graphicsContext = null;

		super.endPage(printJob);
	}

	public GraphicsContext getGraphicsContext() {
		return graphicsContext;
	}

	/**
	 * Resolution in dots per inch used to turn points into pixels; one point is 1/72 inch.
	 */
	protected abstract float getRasterDPI();

	/**
	 * Integer factor by which each pixel is repeated across a row and each row is repeated down
	 * the page.
	 */
	protected abstract int getRasterUpsample();

	protected abstract ColorSpace getRasterColorSpace(PrintJob printJob);

	/**
	 * Fills pixelSize[0] with the width and pixelSize[1] with the height in pixels, before
	 * upsampling.
	 */
	protected abstract void getRasterSize(int[] pixelSize, PrintJob printJob);

	/**
	 * Origin in points; rasterize scales it to pixels, so the default places the picture at the
	 * raster's top-left corner.
	 */
	protected void adjustPrintPosition(float[] originPt, CGSize size,
			PrintJob printJob) {
		originPt[0] = 0f;
		originPt[1] = 0f;
	}

	protected boolean pictureToPrintData(SuperPicture pict, PrintJob printJob) {
		int numBitmapStorage, numElementPerPixel;
		boolean ret = true;

		/* color space select. */
		final int numIndex = 0;
		String[] planeNames;
		ColorSpace colorSpace = getRasterColorSpace(printJob);
		// Gray uses one plane of one byte per pixel, ARGB one plane of four bytes, CMYK four
		// planes of one byte; any other value fails the page at once.
		switch (colorSpace) {
		case Gray:
			numBitmapStorage = 1;
			numElementPerPixel = 1;
			planeNames = planeNamesGray;
			break;
		case ARGB:
			numBitmapStorage = 1;
			numElementPerPixel = 4;
			planeNames = planeNamesARGB;
			break;
		case CMYK:
			numBitmapStorage = 4;
			numElementPerPixel = 1;
			planeNames = planeNamesCMYK;
			break;
		default:
			return false;
		}

		File[] tmpFiles = null;
		File srcFile = null;
		RandomAccessFile[] dstFiles = null;
		Object[] buf = null;
		try {
			int[] pixelSize = new int[2];
			getRasterSize(pixelSize, printJob);

			int upsample = getRasterUpsample();
			// Example: a 2480 x 3508 raster with upsample 2 gives 4960 x 7016 output pixels, the
			// size passed to bitmapToPrintData.
			int outputWidth = pixelSize[0] * upsample;
			int outputHeight = pixelSize[1] * upsample;

			// Points to output pixels: at 300 dpi and upsample 1 this is about 4.1667, so a 595
			// point width logs as about 2479 pixels.
			final float pointsize2pixelsize = getRasterDPI() * upsample
					* (1f / 72);
			Log.i(TAG, "+++ picture size(pt)="
					+ Util.vecStr(pict.getWidth(), pict.getHeight()));
			Log.i(TAG,
					"+++ picture size(px)="
							+ Util.vecStr(pict.getWidth()
									* pointsize2pixelsize, pict.getHeight()
									* pointsize2pixelsize));
			Log.i(TAG, "+++ rasterize size=" + Util.vecStr(pixelSize[0],
					pixelSize[1]));
			Log.i(TAG, "+++ output size=" + Util.vecStr(outputWidth, outputHeight));

			buf = new Object[numBitmapStorage];
			boolean useBuf = true;
			if (useBuf) {
				int pixelSizeTotal = outputWidth * outputHeight * numElementPerPixel;
				if (buf[numIndex] == null) {
					for (int i = 0; i < buf.length; i++) {
						buf[i] = null;
					}
					// One temporary file per plane, named by prefix plus plane name; on failure
					// the helper returns null, ret becomes false and neither rasterize nor
					// bitmapToPrintData runs.
					tmpFiles = createTempFiles("HBPLContext.TmpBitmap",
							buf.length, planeNames);
					ret = (tmpFiles != null);
					if (ret && buf[numIndex] == null) {
						for (int i = 0; i < buf.length; i++) {
							buf[i] = tmpFiles[i];
						}
					}
				}
				ColorSpace colorSpe = getRasterColorSpace(printJob);
				// Gray and CMYK use the rasterizer that can store raw ARGB bands in srcFile; ARGB
				// gets no source file.
				if (colorSpe == ColorSpace.CMYK || colorSpe == ColorSpace.Gray) {
					srcFile = createTempFile("HBPLContext.srcFile");
				}
			}
			
			if (ret) {
				ret = rasterize(buf, srcFile, pict, pixelSize[0],
						pixelSize[1], upsample, printJob);
			}
			if (ret) {
				ret = bitmapToPrintData(buf, outputWidth, outputHeight,
						printJob);
			}
		} finally {
			if (_useMappedBuffer) {
				if (dstFiles != null) {
					for (int i = 0; i < dstFiles.length; i++) {
						Util.close(dstFiles[i]);
					}
					dstFiles = null;
				}
			}
			// Plane files are deleted right after bitmapToPrintData returns, so a subclass must
			// finish reading buf inside that call.
			deleteTempFiles(tmpFiles);
			if(srcFile!=null){
				srcFile.delete();
			}
		}
		return ret;
	}
	
	protected abstract boolean bitmapToPrintData(Object[] buf,
			int outputWidth, int outputHeight, PrintJob printJob);

	/**
	 * Opens a stream for each File storage, converts the print origin to pixels, renders the
	 * picture band by band through one of two Rasterizer subclasses, then closes the streams,
	 * folding any close failure into the result.
	 */
	protected boolean rasterize(Object[] bitmapStorages, final File srcFile, SuperPicture pict,
			int pixelWidth, int pixelHeight, int upsample,
			final PrintJob printJob) {
		boolean ret = true;

		Log.i(TAG, "=== rasterize: Start. ===");

		final PrintJob.PagePostProcessProgress _progress = new PrintJob.PagePostProcessProgress(
				getProgress(), _ratioRasterize);

		/* output stream allocate. */
		OutputStream[] osts = null;
		try {
			final boolean isPhoto = (printJob.getColorAdjustment() == eColorAdjustment.Photo);
			// File storages are written through one stream per plane; ByteBuffer storages are
			// filled directly in output(int); any other storage type fails the call.
			if (bitmapStorages[0] instanceof File) {
				osts = new OutputStream[bitmapStorages.length];
				for (int i = 0; i < bitmapStorages.length; i++) {
					final OutputStream ost = Util
							.createFileOutputStream((File) bitmapStorages[i]);
					// On a failed stream the loop stops with ret false; the streams already opened
					// are closed further down.
					if (ost == null) {
						ret = false;
						break;
					}
					osts[i] = ost;
				}
			} else if (bitmapStorages[0] instanceof ByteBuffer) {
				;// actually, do nothing. buffer is used via bitmapStorages[i]
					// object in output().
			} else {
				ret = false;
			}
			if (ret) {
				/* compute margin. */
				float[] originPt = new float[2];
				CGSize mediaSize = printJob.getMediaSizeFromType();
				adjustPrintPosition(originPt, mediaSize, printJob);
				// Unlike pictureToPrintData this factor has no upsample, so the origin is in
				// raster pixels; e.g. 18 points at 300 dpi is 75 pixels.
				final float pointsize2pixelsize = getRasterDPI()
						* (1f / 72);
				originPt[0] *= pointsize2pixelsize;
				originPt[1] *= pointsize2pixelsize;

				final int outputWidth = pixelWidth * upsample;
				final ColorSpace rasterColorSpace = getRasterColorSpace(printJob);
				
				final int planeCount;
				final int componentCount;
				// planeCount and componentCount size _dstPixels: four one-byte planes for CMYK,
				// one four-byte plane for ARGB, one one-byte plane for Gray.
				if (rasterColorSpace == ColorSpace.CMYK) {
					planeCount = 4;
				} else {
					planeCount = 1;
				}
				if (rasterColorSpace == ColorSpace.ARGB) {
					componentCount = 4;
				} else {
					componentCount = 1;
				}
				
				final boolean isColor = (printJob.getColorSpaceType() == eColorSpaceType.Color);
				
				final OutputStream[] _osts = osts;
				
				// CMYK and Gray are handled by this first subclass; ARGB is handled by the second
				// one below.
				final PictureUtil.Rasterizer rasterizer = ((rasterColorSpace == ColorSpace.CMYK) || (rasterColorSpace == ColorSpace.Gray)) ? new PictureUtil.Rasterizer(
						pict, pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888,
						getRasterDPI(), originPt[0], originPt[1]) {
					private long _offset;

					@Override
					protected void allocateBuffer(int width, int height,
							Bitmap.Config bmpConfig) {
						super.allocateBuffer(width, height, bmpConfig);
						// _pixels holds one bitmap row; each _dstPixels row is widened to the
						// upsampled output width.
						_pixels = new int[width];
						_dstPixels = (byte[][]) Array.newInstance(byte.class,
								new int[] { planeCount, componentCount * outputWidth });
					}

					@Override
					protected void releaseBuffer() {
						_pixels = null;
						_dstPixels = null;
						if (_useMappedBuffer || (_dstFiles != null)) {
							deleteTempFiles(_dstFiles);
						}
						super.releaseBuffer();
					}

					private int[] _pixels;

					private byte[][] _dstPixels;

					private File[] _dstFiles;
					
					@Override
					protected boolean output(Bitmap bitmap) {
						// Gray: each bitmap row becomes one inverted gray row, written upsample
						// times so rows repeat down the page; e.g. upsample 2 on a 1000 pixel row
						// writes 2000 bytes twice.
						if (rasterColorSpace == ColorSpace.Gray) {
							final int bitmapWidth = bitmap.getWidth();
							final int bitmapHeight = bitmap.getHeight();
							for (int y = 0; y < bitmapHeight; y++) {
								bitmap.getPixels(_pixels, 0, bitmapWidth, 0, y,
										bitmapWidth, 1);
								if (!output(_pixels, bitmapWidth)) {
									return false;
								}
								for (int i = 0; i < upsample; i++) {
									if (!Util.write(_osts[0], _dstPixels[0])) {// pitchByte
										Log.e(TAG, "Util.write(st, line) failed.");
										return false;
									}
								}
							}
						} else {
							// CMYK: keep the raw ARGB rows in srcFile for the later conversion
							RandomAccessFile sraf = Util.createRandomAccessFile(
									srcFile, "rw");
							if (sraf != null) {
								// Bytes for the whole band; bands are appended at _offset, so
								// srcFile ends up holding the full page in band order for the
								// split after the loop.
								final long bufSize = bitmap.getRowBytes()
										* bitmap.getHeight();
								final ByteBuffer srcBuffer = Util.map(
										sraf.getChannel(),
										FileChannel.MapMode.READ_WRITE,
										_offset, bufSize);
								bitmap.copyPixelsToBuffer(srcBuffer);
								// Advancing the offset keeps bands contiguous; rasterize resets it
								// to zero before the first band.
								_offset += bufSize;
								try {
									sraf.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								return false;
							}
						}
						return true;
					}

					protected boolean output(final int[] pixels, int pixelWidth) {

						final IntBuffer src = IntBuffer.wrap(pixels);
						final ByteBuffer dst = ByteBuffer
								.wrap(_dstPixels[0]);
						for (int x = 0; x < pixelWidth; x++) {
							int r, g, b, k;
							int argb = src.get();
							r = (argb >> 16) & 0xff;
							g = (argb >> 8) & 0xff;
							b = (argb >> 0) & 0xff;
							// Inverts gray so white paper is 0 and black is 255; each value is
							// repeated upsample times across the row.
							k = 255 - GraphicsUtil.getGray(r, g, b);
							for (int i = 0; i < upsample; i++) {
								dst.put((byte)k);
							}
						}
						return true;
					}

					@Override
					public boolean rasterize(Progress progress) {
						boolean result = true;
						_offset = 0;
						{
							// Scale from source rectangle units to bitmap pixels, applied to the
							// canvas for every band.
							final float ratioSrcToBitmapX = (_dstRect.size.width / _srcRect.size.width);
							final float ratioSrcToBitmapY = (_dstRect.size.height / _srcRect.size.height);

							final float srcToBitmapOriginY = (-_srcRect.origin.y * ratioSrcToBitmapY);

							Bitmap bitmap = null;

							// Places the whole picture relative to the current band; its origin
							// moves up by each band's height so the next band shows the next
							// slice.
							CGRect pictureDstRect = CGRect.make(
									-_srcRect.origin.x * ratioSrcToBitmapX,
									srcToBitmapOriginY, _picture.getWidth()
											* ratioSrcToBitmapX,
									_picture.getHeight() * ratioSrcToBitmapY);
							RandomAccessFile drafC = null, drafM = null, drafY = null, drafK = null;
							try {

								// bitmapHeight starts above _outputHeight to force allocation on
								// the first pass. The bitmap may come back shorter, which sets the
								// band height. Example: 3508 rows with 1000-row bitmaps gives
								// bands at 0, 1000, 2000 and 3000, and the last band reallocates
								// for the remaining 508 rows.
								for (int y = 0, bitmapHeight = _outputHeight + 1; y < _outputHeight; y += bitmapHeight) {
									// Cancellation is checked once per band, and progress is the
									// fraction of rows done before this band.
									if (progress != null) {
										if (progress.isCancelled()) {
											result = false;
											break;
										}
										Log.i(TAG, "progress=" + (float) y
												/ _outputHeight);
										progress.setProgress((float) y
												/ _outputHeight);
									}

									// A new bitmap is allocated only when the current one is
									// taller than the rows left, which happens on the first pass
									// and at most once at the end.
									if (bitmapHeight > (_outputHeight - y)) {
										releaseBitmap(bitmap);
										bitmap = allocateBitmap(_outputWidth,
												(_outputHeight - y),
												_bitmapConfig);
										if (bitmap != null) {
											bitmapHeight = bitmap.getHeight();
											bitmapChanged(bitmap);
											Log.i(TAG,
													"PictureToBitmap.convert: bitmap allocated. "
															+ Util.vecStr(
																	bitmap.getWidth(),
																	bitmap.getHeight()));
										} else {
											result = false;
											break;
										}
									}

									Canvas canvas = new Canvas(bitmap);
									// Fills the band with opaque white first so areas the picture
									// does not cover come out as blank paper.
									canvas.drawARGB(255, 255, 255, 255);
									canvas.translate(_dstRect.origin.x,
											_dstRect.origin.y);
									canvas.translate(pictureDstRect.origin.x,
											pictureDstRect.origin.y);
									canvas.scale(ratioSrcToBitmapX,
											ratioSrcToBitmapY);
									_picture.draw(canvas);

									if (bitmap != null) {
										if (!output(bitmap)) {
											result = false;
											break;
										}
									}
									pictureDstRect.origin.y -= bitmapHeight;
								}
								// Four storages means CMYK: once every band is in srcFile, the
								// whole page is split into the four plane files in one pass.
								if (bitmapStorages.length == 4) {
									ByteBuffer srcBuffer = null, dstBufferC = null, dstBufferM = null, dstBufferY = null, dstBufferK = null;
									{
										// Four bytes per pixel; e.g. 2480 x 3508 x 4 is 34,799,360
										// bytes, mapped for the source and for each plane.
										final long bufSize = _outputWidth
												* _outputHeight * 4;
										
										RandomAccessFile sraf = Util.createRandomAccessFile(
												srcFile, "rw");
										if (sraf != null) {
											srcBuffer = Util.map(
													sraf.getChannel(), FileChannel.MapMode.READ_WRITE, 0,
													bufSize);
										}
										
										drafC = Util.createRandomAccessFile((File)bitmapStorages[0],
												"rw");
										if (drafC != null) {
											dstBufferC = Util.map(
													drafC.getChannel(),
													FileChannel.MapMode.READ_WRITE, 0,
													bufSize);
										}
										drafM = Util.createRandomAccessFile((File)bitmapStorages[1],
												"rw");
										if (drafM != null) {
											dstBufferM = Util.map(
													drafM.getChannel(),
													FileChannel.MapMode.READ_WRITE, 0,
													bufSize);
										}
										drafY = Util.createRandomAccessFile((File)bitmapStorages[2],
												"rw");
										if (drafY != null) {
											dstBufferY = Util.map(
													drafY.getChannel(),
													FileChannel.MapMode.READ_WRITE, 0,
													bufSize);
										}
										drafK = Util.createRandomAccessFile((File)bitmapStorages[3],
												"rw");
										if (drafK != null) {
											dstBufferK = Util.map(
													drafK.getChannel(),
													FileChannel.MapMode.READ_WRITE, 0,
													bufSize);
										}
										// The split runs only when the source and all four planes
										// are mapped. Otherwise the planes are left as they are and
										// result is set to false.
										if (srcBuffer != null
												&& dstBufferC != null
												&& dstBufferM != null
												&& dstBufferY != null
												&& dstBufferK != null) {
											Util.dlutDoubler(srcBuffer, dstBufferC,
													dstBufferM, dstBufferY,
													dstBufferK, _outputWidth,
													_outputHeight, isPhoto);
										} else {
											result = false;
										}
										if (sraf != null) {
											sraf.close();
										}
									}
								}
								
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (drafC != null) {
									try {
										drafC.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (drafM != null) {
									try {
										drafM.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (drafY != null) {
									try {
										drafY.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (drafK != null) {
									try {
										drafK.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								
								// The bitmap and row buffers are released whether the loop
								// finished, was cancelled or failed.
								releaseBitmap(bitmap);
								releaseBuffer();
							}
						}
						// Progress reaches 1 only on success, so a cancelled or failed page leaves
						// the last band's fraction.
						if (result && progress != null) {
							progress.setProgress(1f);
						}
						return result;
					}

				}
				:
				new PictureUtil.Rasterizer(
						pict, pixelWidth, pixelHeight,
						Bitmap.Config.ARGB_8888, getRasterDPI(), originPt[0],
						originPt[1]) {
					@Override
					protected void allocateBuffer(int width, int height,
							Bitmap.Config bmpConfig) {
						super.allocateBuffer(width, height, bmpConfig);
						_pixels = new int[width];
						if (rasterColorSpace == ColorSpace.CMYK) {
							_dstPixels = (byte[][]) Array.newInstance(
									byte.class,
									new int[] {
											planeCount,
											componentCount
													* outputWidth
													* 2 });
						} else {
							_dstPixels = (byte[][]) Array.newInstance(
									byte.class,
									new int[] {
											planeCount,
											componentCount
													* outputWidth });
						}
					}

					@Override
					protected void releaseBuffer() {
						_pixels = null;
						_dstPixels = null;
						_mappedBufs = null;
						if (_useMappedBuffer || (_dstFiles != null)) {
							deleteTempFiles(_dstFiles);
						}
						super.releaseBuffer();
					}

					private int[] _pixels;

					private byte[][] _dstPixels;

					private MappedByteBuffer[] _mappedBufs;

					private File[] _dstFiles;
					
					@Override
					protected boolean output(Bitmap bitmap) {
						// Copies the whole bitmap straight into the buffer only when no per-pixel
						// conversion or duplication is needed: not ARGB, upsample 1, and a single
						// ByteBuffer storage.
						boolean toDirect = (rasterColorSpace != ColorSpace.ARGB
								&& upsample == 1
								&& bitmapStorages.length == 1 && (bitmapStorages[0] instanceof ByteBuffer));
						if (toDirect) {
							ByteBuffer bb = (ByteBuffer) bitmapStorages[0];
							bitmap.copyPixelsToBuffer(bb);
							return true;
						} else {
							final int bitmapWidth = bitmap.getWidth();
							final int bitmapHeight = bitmap.getHeight();
							for (int y = 0; y < bitmapHeight; y++) {
								bitmap.getPixels(_pixels, 0, bitmapWidth, 0, y,
										bitmapWidth, 1);
								if (!output(_pixels, bitmapWidth)) {
									return false;
								}
							}
							return true;
						}
					}

					protected boolean output(int[] pixels, int width) {
						switch (rasterColorSpace) {
						case Gray: {
							final IntBuffer src = IntBuffer.wrap(pixels);
							final ByteBuffer dst = ByteBuffer
									.wrap(_dstPixels[0]);
							for (int x = 0; x < width; x++) {
								int r, g, b;
								int gray;
								int argb = src.get();
								r = (argb >> 16) & 0xff;
								g = (argb >> 8) & 0xff;
								b = (argb >> 0) & 0xff;
								gray = 255 - GraphicsUtil.getGray(r, g, b);
								for (int i = 0; i < upsample; i++) {
									dst.put((byte) (gray));
								}
							}
							if (!output(upsample)) {
								return false;
							}
							break;
						}
						case ARGB: {
							final IntBuffer src = IntBuffer.wrap(pixels);
							// A ByteBuffer is big-endian by default, so each pixel lands as bytes
							// A, R, G, B, repeated upsample times across the row.
							final IntBuffer dst = ByteBuffer
									.wrap(_dstPixels[0]).asIntBuffer();
							for (int x = 0; x < width; x++) {
								int argb = src.get();
								for (int i = 0; i < upsample; i++) {
									dst.put(argb);
								}
							}
							if (!output(upsample)) {
								return false;
							}
							break;
						}
						case CMYK: {
							// rgbToCmyk receives upsample itself, so the rows it produces are
							// written once.
							Util.rgbToCmyk(pixels, _dstPixels[0],
									_dstPixels[1], _dstPixels[2],
									_dstPixels[3], width, upsample,
									isPhoto);
							if (!output(1)) {
								return false;
							}
							break;
						}
						default:
							break;
						}
						return true;
					}

					// Writes each plane's current row upsample times, e.g. 8 writes per source row
					// for four planes with upsample 2. Rows go to the plane streams, or are put
					// into the ByteBuffer storages when there are no streams.
					protected boolean output(int upsample) {
						for (int i = 0; i < bitmapStorages.length; i++) {
							final int index = i;
							for (int j = 0; j < upsample; j++) {
								if (_osts != null) {
									// With _useMappedBuffer false, the path depends only on
									// _dstPixels, which allocateBuffer sets and releaseBuffer
									// clears.
									if (_useMappedBuffer || _dstPixels != null) {
										if (!Util.write(_osts[index],
												_dstPixels[index])) {// pitchByte
											Log.e(TAG,
													"Util.write(st, line) failed.");
											return false;
										}
									} else {
										if (!Util.write(_osts[index],
												_mappedBufs[index].array())) {// pitchByte
											Log.e(TAG,
													"Util.write(st, line) failed.");
											return false;
										}
									}
								} else {
									((ByteBuffer) bitmapStorages[index])
											.put(_dstPixels[index]);
								}
							}
						}
						return true;
					}

				};
				// The result of the band loop becomes this method's result before the streams are
				// closed.
				ret = rasterizer.rasterize(_progress);
			}
		} catch (Throwable e) {
			if (osts != null) {
				for (int i = 0; i < osts.length; i++) {
					if (!Util.close(osts[i])) {
						Log.e(TAG, "convert: Util.close(osts[" + i
								+ "] failed.");
					}
				}
			}
			throw e;
		}
		if (osts != null) {
			for (int i = 0; i < osts.length; i++) {
				// A failed close also fails the page, so possibly incomplete plane files are not
				// passed on.
				if (!Util.close(osts[i])) {
					Log.e(TAG, "convert: Util.close(osts[" + i
							+ "] failed.");
					ret = false;
				}
			}
		}
		if (ret) {
			_progress.setProgress(1f);
		}

		Log.i(TAG, "=== rasterize: End. ===");

		return ret;
	}

	protected File createTempFile(String prefix) {
		return createTempFile(prefix, getContext());
	}

	/**
	 * All or nothing: the first failed creation deletes the files already made and returns null.
	 * Names are prefix plus plane name, e.g. "HBPLContext.TmpBitmapC".
	 */
	protected File[] createTempFiles(String prefix, int num, String[] name) {
		final File[] tmpFile = new File[num];
		for (int i = 0; i < num; i++) {
			tmpFile[i] = createTempFile(prefix + name[i], getContext());
			if (tmpFile[i] == null) {
				deleteTempFiles(tmpFile);
				return null;
			}
		}
		return tmpFile;
	}

	/**
	 * Accepts a null array and null entries, as left by a partial createTempFiles.
	 */
	protected void deleteTempFiles(File[] tmpFile) {
		if (tmpFile != null) {
			for (int i = 0; i < tmpFile.length; i++) {
				if (tmpFile[i] != null) {
					tmpFile[i].delete();
				}
			}
		}
	}

}

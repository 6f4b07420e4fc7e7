/*
 * Wraps one printable image, held either as an in-memory Bitmap or as a file or content URI, and
 * produces bitmaps sized and oriented for a print Drawer. The constructors resolve a file URI to
 * its media-store row and read the image path and rotation from it through setupInfo;
 * getOrientation falls back to EXIF, read by reflection. getSize and getBitmap pick a decode input
 * with selectInput, measure it with a bounds-only decode, then decode with a power-of-two sample
 * size; the downscaledOnly overload applies scale and orientation with a Matrix. draw ties these
 * together, and sizes, orientation and the thumbnail path are cached in fields on first use.
 */
package com.selnenia.documenthub.print.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class PrintImage {
	private static final String TAG = "Printing.PrintImage";
	private static final boolean DEBUG_LOG_ON = false;
	/**
	 * These values follow the EXIF Orientation tag, because getOrientation stores the parsed tag
	 * value directly; 0 means no orientation is known.
	 */
	public static final int ORIENTATION_UNDEFINED = 0;
	public static final int ORIENTATION_NORMAL = 1;
	public static final int ORIENTATION_ROTATE_180 = 3;
	public static final int ORIENTATION_ROTATE_90 = 6;
	public static final int ORIENTATION_ROTATE_270 = 8;
	public static final int ORIENTATION_FLIP_HORIZONTAL = 2;  // left right reversed mirror
	public static final int ORIENTATION_FLIP_VERTICAL = 4;    // upside down mirror
	public static final int ORIENTATION_TRANSPOSE = 5;
	public static final int ORIENTATION_TRANSVERSE = 7;
	private String _imagePath;
	/**
	 * -1 means not yet resolved; getOrientation resolves it lazily, while setupInfo or the Bitmap
	 * constructor may set it first.
	 */
	private int _orientation = -1;
	/**
	 * Zero means not measured; getSize fills these pairs already swapped for 90/270-degree
	 * orientations, so they describe the image as displayed.
	 */
	private int _imageWidth;
	private int _imageHeight;
	private String _thumbnailPath;
	private int _thumbnailWidth;
	private int _thumbnailHeight;
	private Context _context;
	private Uri _uri;
	/**
	 * When set, this bitmap takes precedence over every URI path and recycle never recycles it.
	 */
	private Bitmap _bitmap;
	private boolean _selected;

	public PrintImage(Bitmap bitmap, Context ctx) {
		// Only the content resolver is used from this context.
		_context = ctx.getApplicationContext();
		_bitmap = bitmap;
		// Marking the orientation as known keeps getOrientation from looking for EXIF data, so no
		// rotation is applied to this bitmap.
		_orientation = ORIENTATION_UNDEFINED;
	}

	public PrintImage(Uri uri, Context ctx) {
		_context = ctx.getApplicationContext();

		// A file URI is looked up in the external media store and then the internal one; on a
		// match _uri becomes the row's content URI and that row supplies path and orientation.
		if (uri.getScheme().equals("file")) {  // if file:// URI
			Uri contentUri = Images.Media.EXTERNAL_CONTENT_URI;
			Cursor cur = getImageCursor(uri, contentUri);
			if (cur == null) {
				contentUri = Images.Media.INTERNAL_CONTENT_URI;
				cur = getImageCursor(uri, contentUri);
			}
			if (cur != null) {
				try {
					int index = cur.getColumnIndex(Images.Media._ID);
					_uri = ContentUris.withAppendedId(contentUri, cur.getLong(index));
					setupInfo(cur);
				} finally {
					cur.close();
				}
				return;
			}
		}

		// A file URI without a media-store row is kept as is, with no image path, so
		// getOrientation later resolves to undefined.
		_uri = uri;
		if (uri.getScheme().equals("content")) {  // if content:// URI
			final String sortOrder = null;
			Cursor cur = _context.getContentResolver().query(_uri, null, null, null, sortOrder);
			if (cur == null) {
				Log.e(TAG, "query(\"" + _uri + "\") failed. returns null.");
			} else {
				try {
					// The cursor must be moved onto a row before setupInfo reads its columns; an
					// empty result leaves path and orientation unset.
					if (cur.moveToFirst()) setupInfo(cur);
				} finally {
					cur.close();
				}
			}
		}
	}

	/**
	 * The caller's cursor must already sit on the image's row, and the caller keeps it open and
	 * must close it.
	 */
	public PrintImage(Cursor cur, Uri contentUri, Context ctx) {
		_context = ctx.getApplicationContext();
		_uri = contentUri;
		setupInfo(cur);
	}

	/**
	 * Every call without a bitmap opens a stream on _uri and closes it at once, so this is a real
	 * I/O check.
	 */
	public boolean isExists() {
		if (_bitmap != null) return true;
		if (_uri == null) return false;
		InputStream ist = Util.openInputStream(_context.getContentResolver(), _uri);
		if (ist != null) Util.close(ist);
		return ist != null;
	}

	public Uri getUri() {
		return _uri;
	}

	/**
	 * Order of use: the bitmap's own size, then a cached size, then a bounds-only decode. Measured
	 * sizes are swapped for rotated orientations, so a 4000x3000 file tagged ORIENTATION_ROTATE_90
	 * reports 3000x4000. A thumbnail request may fall back to the full image, and that size is
	 * then cached as the thumbnail size.
	 */
	public CGSize getSize(boolean thumbnail) {
		CGSize ret;
		if (_bitmap != null) {
			ret = CGSize.make(_bitmap.getWidth(), _bitmap.getHeight());
		} else if (thumbnail && _thumbnailWidth > 0) {
			ret = CGSize.make(_thumbnailWidth, _thumbnailHeight);
		} else if (!thumbnail && _imageWidth > 0) {
			ret = CGSize.make(_imageWidth, _imageHeight);
		} else if (isExists()) {
			ret = getSize(selectInput(thumbnail));
			switch (getOrientation()) {
			case ORIENTATION_TRANSVERSE:
			case ORIENTATION_ROTATE_270:
			case ORIENTATION_TRANSPOSE:
			case ORIENTATION_ROTATE_90:
				float tmp = ret.width;  ret.width = ret.height;  ret.height = tmp;  // swap width & height
			}
			if (thumbnail) {
				_thumbnailWidth = (int)ret.width;  _thumbnailHeight = (int)ret.height;
			} else {
				_imageWidth = (int)ret.width;  _imageHeight = (int)ret.height;
			}
		} else {
			// Neither a bitmap nor a readable URI exists, so the size is 0x0 and is not cached.
			ret = CGSize.make(0, 0);
		}
		return ret;
	}

	/**
	 * The value set from the media store by setupInfo wins, because EXIF is read only while
	 * _orientation is still negative. ExifInterface is used by reflection: getAttribute first,
	 * then the getAttributes map.
	 */
	public int getOrientation() {
		if (_orientation < 0) {
			_orientation = ORIENTATION_UNDEFINED;
			if (_imagePath != null) {
				Object exifIf = getExifInterface(_imagePath);
				if (exifIf != null) {
					String attr = (String) Util.invokeMethod(exifIf, "getAttribute", "Orientation");
					if (attr == null) {
						HashMap<String, String> attrs = (HashMap<String, String>) Util.invokeMethod(exifIf, "getAttributes");
						if (attrs != null) attr = attrs.get("Orientation");
					}
					if (attr != null) _orientation = Integer.parseInt(attr);
				}
			}
		}
		return _orientation;
	}

	/**
	 * Returns false only when no bitmap can be produced; the decoded bitmap is recycled before
	 * returning.
	 */
	public boolean draw(Drawer drawer, CGRect dstRect, boolean thumbnail, boolean downscaledOnly, Progress progress) {
		CGSize drawSize = drawer.getDrawSize(this, dstRect);
		Bitmap bitmap = getBitmap(Math.round(drawSize.width), Math.round(drawSize.height), Bitmap.Config.ARGB_8888, thumbnail, downscaledOnly);
		if (bitmap == null) {
			Log.e(TAG, "drawImage: get(Scaled)Bitmap() failed.");
			return false;
		}

		Canvas canvas = drawer.getCanvas(); 
		if (canvas != null) {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			if (drawer.getRederingColorSpaceType() == eColorSpaceType.Gray) {
				ColorMatrix colorMatrix = new ColorMatrix();
				// Saturation 0 turns the colour matrix into a grayscale conversion for gray
				// rendering.
				colorMatrix.setSaturation(0);
				paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));  // make gray scale
			}
			// A null source rect draws the whole bitmap stretched into dstRect.
			canvas.drawBitmap(bitmap, null, dstRect.getRectF(), paint);
		} else {
			// Without a canvas the drawer gets the bitmap itself; it is recycled right after, so
			// the drawer must be done with it before returning.
			drawer.drawBitmap(bitmap, dstRect, progress);
		}

		recycle(bitmap);
		return true;
	}

	/**
	 * Dimensions are compared as displayed, so for rotated orientations the bitmap's width and
	 * height are swapped first. The bitmap is only shrunk when it is larger than the target on
	 * both sides: a decoded 2000x1500 with target 1000x600 gives scale min(0.5, 0.4) = 0.4,
	 * producing 800x600.
	 */
	public Bitmap getBitmap(int dstWid, int dstHei, Bitmap.Config config, boolean thumbnail, boolean downscaledOnly) {
		Bitmap orgBitmap = getBitmap(dstWid, dstHei, config, thumbnail);
		if (orgBitmap == null) return null;
		int orientation = getOrientation();
		float scale = 1;
		if (downscaledOnly) {
			int bitmapWid = orgBitmap.getWidth();
			int bitmapHei = orgBitmap.getHeight();
			switch (orientation) {
			case ORIENTATION_TRANSVERSE:
			case ORIENTATION_ROTATE_270:
			case ORIENTATION_TRANSPOSE:
			case ORIENTATION_ROTATE_90:
				int tmp = bitmapWid;  bitmapWid = bitmapHei;  bitmapHei = tmp;
			}
			if (dstWid < bitmapWid && dstHei < bitmapHei) {
				if (dstWid == 0 || dstHei == 0) {
					scale = 1;
				} else {
					scale = Math.min((float)dstWid / bitmapWid, (float) dstHei / bitmapHei);
					if (scale > 1) scale = 1;
				}
			}
		}

		// With no scaling and no rotation or mirror, the decoded bitmap is returned untouched.
		if (Float.compare(scale, 1) == 0 && (orientation == ORIENTATION_UNDEFINED || orientation == ORIENTATION_NORMAL)) return orgBitmap;

		Bitmap bitmap = null;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// doSetTranslate is false because createBitmap with a matrix places the transformed result
		// at the origin itself.
		applyOrientation(matrix, orgBitmap, false);
		try {
			bitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);
		} catch (Throwable e) {  // falls back to BitmapUtil.createBitmap below
		}
		if (bitmap != null) {
			// createBitmap can hand back its source unchanged, so the source is recycled only when
			// a different bitmap came back.
			if (!bitmap.equals(orgBitmap)) recycle(orgBitmap);
		} else {
			Log.i(TAG, "getBitmap: Bitmap.createBitmap(matrix) failed. Trying BitmapUtil.createBitmap(matrix). bitmap=" + Util.vecStr(orgBitmap.getWidth(), orgBitmap.getHeight()) + " orientation=" + orientation);
			// Routes BitmapUtil's recycling through this.recycle so _bitmap is never recycled.
			class Recycler implements BitmapUtil.Recycler {
				@Override public Bitmap recycle(Bitmap bitmap) {
					return PrintImage.this.recycle(bitmap);
				}
			}
			bitmap = BitmapUtil.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true, new Recycler(), _context);
		}
		return bitmap;
	}

	public Bitmap getBitmap(int dstWid, int dstHei, Bitmap.Config config, boolean thumbnail) {
		// A supplied bitmap is returned at its own size; the requested size is ignored.
		if (_bitmap != null) return _bitmap;

		if (!isExists()) return null;

		Object input = selectInput(thumbnail);

		CGSize imageSize = getSize(input);
		if (Float.compare(imageSize.width, 0) == 0 || Float.compare(imageSize.height, 0) == 0) {
			Log.e(TAG, "Image is invalid. (" + _imagePath + ")");
			return null;
		}
		int imageWid = (int)imageSize.width;
		int imageHei = (int)imageSize.height;

		// flip dstWid and dstHei if needs
		if ((imageWid < imageHei) != (dstWid < dstHei)) {
			int tmp = dstWid;  dstWid = dstHei;  dstHei = tmp;  // flip
		}

		// calculates sampleSize
		double sampleSize;
		if (dstWid == 0 || dstHei == 0) {
			sampleSize = 1;
		} else {
			// Flooring and then taking the largest power of two not above the result keep the
			// sample at or below the real ratio, so the decode is at least as big as the target
			// along the tighter side. Example: 4000x3000 to 1000x700 gives max(4.0, 4.29), floor
			// 4, sample 4, about 1000x750.
			double scale = Math.max((double)imageWid / dstWid, (double)imageHei / dstHei);
			sampleSize = Math.floor(scale);  // shrink little more than actual scale
			if (sampleSize < 1) sampleSize = 1;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// n-th power of two
		int iSampleSize = 1;
		while (iSampleSize <= sampleSize) iSampleSize *= 2;
		iSampleSize /= 2;
		options.inSampleSize = iSampleSize;
		options.inPreferredConfig  = config;
		options.inPurgeable        = true;
		Bitmap bitmap = null;
		// A null result or OutOfMemoryError doubles the sample and retries, until either side
		// divided by the sample would be 0; any other Throwable aborts with null.
		while (true) {
			try {
				bitmap = decode(input, options);
				if (bitmap != null) break;
			} catch (OutOfMemoryError e) {
				// retry with a larger sample size
			} catch (Throwable e) {
				Log.e(TAG, "getBitmap: decode failed. " + e);
				return null;
			}
			options.inSampleSize *= 2;
			if (imageWid / options.inSampleSize == 0 || imageHei / options.inSampleSize == 0) break;
		}
		if (bitmap == null) {
			Log.e(TAG, "getBitmap: decode failed. returns null. size=(" + imageSize.width + "," + imageSize.height + ")");
			return null;
		}

		// Only logs when the decode came out smaller than the target, which is capped at the image
		// size.
		int targetWid = Math.min(dstWid, imageWid);
		int targetHei = Math.min(dstHei, imageHei);
		if (bitmap.getWidth() < targetWid || bitmap.getHeight() < targetHei) {
			Log.i(TAG, "decode: shrinked GOT (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")" +
					" DST (" + dstWid + "x" + dstHei + ")" +
					" ORG (" + imageWid + "x" + imageHei + ")" +
					" SampleSize=" + options.inSampleSize
					);
		}
		return bitmap;
	}

	/**
	 * Returns null after recycling, or the same object when it is _bitmap, so callers can assign
	 * the result.
	 */
	public Bitmap recycle(Bitmap bitmap) {
		if (!bitmap.equals(_bitmap)) {
			bitmap.recycle();  bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Transforms are post-concatenated onto matrix, which may already hold a scale. Mirror steps
	 * always translate back into view; doSetTranslate also shifts rotated results. For ROTATE_90,
	 * (x,y) maps to (-y,x), so x spans [-h,0] and the shift is h. Returns false for 0, 1 and any
	 * unknown value.
	 */
	public boolean applyOrientation(Matrix matrix, Bitmap bitmap, boolean doSetTranslate) {
		switch (getOrientation()) {
		default:
		case ORIENTATION_UNDEFINED:
		case ORIENTATION_NORMAL:
			return false;
		case ORIENTATION_ROTATE_180:
			matrix.postRotate(180);
			if (doSetTranslate) matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());
			break;
		// Falls through into the 90-degree case after mirroring, as ORIENTATION_TRANSVERSE does
		// into 270.
		case ORIENTATION_TRANSPOSE:   // left-right reverse + rotate 90
			matrix.postScale(-1, 1);  matrix.postTranslate(bitmap.getWidth(), 0);  // left-right reverse
		case ORIENTATION_ROTATE_90:
			matrix.postRotate(90);
			if (doSetTranslate) matrix.postTranslate(bitmap.getHeight(), 0);
			break;
		case ORIENTATION_FLIP_VERTICAL:
			matrix.postScale(1, -1);
			matrix.postTranslate(0, bitmap.getHeight());
			break;
		case ORIENTATION_FLIP_HORIZONTAL:
			matrix.postScale(-1, 1);
			matrix.postTranslate(bitmap.getWidth(), 0);
			break;
		case ORIENTATION_TRANSVERSE:  // left-right reverse + rotate 270
			matrix.postScale(-1, 1);  matrix.postTranslate(bitmap.getWidth(), 0);  // left-right reverse
		case ORIENTATION_ROTATE_270:
			matrix.postRotate(270);
			if (doSetTranslate) matrix.postTranslate(0, bitmap.getWidth());
			break;
		}
		return true;
	}

	public boolean isSelected() {
		return _selected;
	}

	public void setSelected(boolean selected) {
		_selected = selected;
	}

	/**
	 * getDrawSize gives the pixel size to decode; a null getCanvas sends the bitmap to drawBitmap
	 * instead.
	 */
	public interface Drawer {
		public CGSize getDrawSize(PrintImage printImage, CGRect originRect);
		public Canvas getCanvas();
		public void drawBitmap(Bitmap bitmap, CGRect dstRect, Progress progress);
		public eColorSpaceType getRederingColorSpaceType();
	}

	/**
	 * Reads the current row only. Rotation in degrees maps to the EXIF-style codes; other or
	 * missing values leave _orientation as it was.
	 */
	private void setupInfo(Cursor cur) {
		_imagePath = Util.getColumnString(cur, Images.Media.DATA);
		String orientation = Util.getColumnString(cur, Images.Media.ORIENTATION);
		if (orientation != null) {
			switch (Integer.decode(orientation)) {
			case 0:   _orientation = ORIENTATION_NORMAL;  break;
			case 90:  _orientation = ORIENTATION_ROTATE_90;  break;
			case 180: _orientation = ORIENTATION_ROTATE_180;  break;
			case 270: _orientation = ORIENTATION_ROTATE_270;  break;
			default:
			}
		}
	}

	/**
	 * Returns a byte[] or a Uri, tried in order: the EXIF embedded thumbnail, a media-store
	 * thumbnail file with nonzero bounds, the image file path, then _uri.
	 */
	private Object selectInput(boolean thumbnail) {
		Object ret = null;
		if (thumbnail) {
			if (_imagePath != null) {
				Object exifIf = getExifInterface(_imagePath);
				if (exifIf != null) {
					ret = (byte[]) Util.invokeMethod(exifIf, "getThumbnail");
				}
			}
			if (ret == null) {
				String thumbnailPath = getThumbnailPath();
				if (thumbnailPath != null) {
					Uri uri = Uri.fromFile(new File(thumbnailPath));
					CGSize size = getSize(uri);
					if (size.width > 0 && size.height > 0) {
						ret = uri;
					}
				}
			}
		}
		if (ret == null) {
			if (_imagePath != null) {
				ret = Uri.fromFile(new File(_imagePath));
			} else {
				ret = _uri;
			}
		}
 		return ret;
	}

	/**
	 * Only content URIs have a media-store id; the MICRO kind is queried only when the MINI query
	 * returns null, not when it returns no rows.
	 */
	private String getThumbnailPath() {
		if (_thumbnailPath != null) return _thumbnailPath;  // cached

		if (!_uri.getScheme().equals("content")) return null;

		long id = ContentUris.parseId(_uri);
		Cursor cur = queryMiniThumbnail(id, Images.Thumbnails.MINI_KIND);
		if (cur == null) {
			cur = queryMiniThumbnail(id, Images.Thumbnails.MICRO_KIND);
		}
		if (cur == null) return null;

		try {
			if (!cur.moveToFirst()) return null;
			_thumbnailPath = Util.getColumnString(cur, Images.Thumbnails.DATA);
		} finally {
			cur.close();
		}
		return _thumbnailPath;
	}

	private CGSize getSize(Object input) {
		BitmapFactory.Options options  = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		decode(input, options);
		return CGSize.make(options.outWidth, options.outHeight);
	}

	/**
	 * Inputs other than Uri or byte[] decode to null.
	 */
	private Bitmap decode(Object input, BitmapFactory.Options options) {
		Bitmap ret = null;
		if (input instanceof Uri) ret = decode((Uri)input, options);
		else if (input instanceof byte[]) ret = decode((byte[])input, options);
		return ret;
	}

	private Bitmap decode(byte[] input, BitmapFactory.Options options) {
		return BitmapFactory.decodeByteArray(input, 0, input.length, options);
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) {
		Bitmap ret = null;
		InputStream ist = Util.openInputStream(_context.getContentResolver(), uri);
		if (ist == null) return ret;

		try {
			Rect outPadding = new Rect();
			ret = BitmapFactory.decodeStream(ist, outPadding, options);
		} finally {
			// The stream is closed even when decoding throws, so the out-of-memory retries in
			// getBitmap do not leave streams open.
			Util.close(ist);  ist = null;
		}
		return ret;
	}

	/**
	 * Scans every row of the media table, comparing DATA with the file path. On a match it returns
	 * the cursor still open on that row, and the caller must close it; otherwise the cursor is
	 * closed here and null returned.
	 */
	private Cursor getImageCursor(Uri fileUri, Uri contentUri) {
		Cursor ret = null;
		String filePath = fileUri.getPath();
		Cursor cur = _context.getContentResolver().query(contentUri, null, null, null, null);
		if (cur != null) {
			boolean moveResult = cur.moveToFirst();
			while (moveResult) {
				String path = Util.getColumnString(cur, Images.Media.DATA);
				if (path != null && path.equals(filePath)) {
					int index = cur.getColumnIndex(Images.Media._ID);
					if (index >= 0) {
						ret = cur;
						break;
					}
				}
				moveResult = cur.moveToNext();
			}
			if (ret == null) cur.close();
		} else {
			Log.e(TAG, "query(\"" + contentUri + "\") returns null.");
		}
		return ret;
	}

	private Cursor queryMiniThumbnail(long origId, int kind) {
		return MediaStore.Images.Thumbnails.queryMiniThumbnail(_context.getContentResolver(), origId, kind, null);
	}

	/**
	 * Builds ExifInterface by reflection: first with the path constructor; if that yields null,
	 * with the no-argument constructor plus setFilename. A thrown error returns null instead of
	 * trying the second way.
	 */
	private static Object getExifInterface(String imagePath) {
		Object ret;
		try {
			ret = Util.newInstance("android.media.ExifInterface", imagePath);
			if (ret != null) return ret;
		} catch (Throwable e) {
			Log.e(TAG, "new ExifInterface(" + imagePath + ") failed. " + e);
			return null;
		}
		ret = Util.newInstance("android.media.ExifInterface");
		if (ret == null) return null;
		if (!Util.invokeMethodVoid(ret, "setFilename", imagePath)) ret = null;
		return ret;
	}
}

/*
 * Static helpers for a print pipeline. The I/O and reflection wrappers catch exceptions and report
 * failure as a logged message plus a null, false or READ_FAILED result, or a supplied default,
 * instead of throwing. The image routines check the enableNativeCode flag, which the static
 * initializer sets once, and then either call the JNI library or fall back to Java code or a
 * logged no-op. Reflection calls chain from an object or class name through getClass,
 * getArgClasses and getMethod or getField down to the Method and Field overloads that do the work.
 * transfer and doProcWithMappedByteBuffer are built from the stream and file wrappers here; the
 * rest covers drawing, preferences, notifications and formatting.
 */
package com.selnenia.documenthub.print.utility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Util {
	/**
	 * Returned by the read wrappers when the underlying call throws. It is -2 so callers can tell
	 * it apart from the -1 that marks end of stream.
	 */
	public static final int READ_FAILED = -2;
	private static final boolean DEBUG_LOG_ON = false;
	private static final String TAG = "PrintUtil.Util";

	/**
	 * Callback that doProcWithMappedByteBuffer runs on the mapped file, with a buffer covering the
	 * whole file from offset 0. Returning true is the only way that method reports success.
	 */
	public interface ProcWithMappedByteBuffer {
		boolean doProc(ByteBuffer buffer);
	}

	/**
	 * True only when the static initializer loaded the JNI library. Every native wrapper below
	 * checks it, so a failed load falls back to the Java paths instead of raising
	 * UnsatisfiedLinkError on first call.
	 */
	private static boolean enableNativeCode = false;
	static {
		// Runs once at class initialization. Throwable is caught because a missing library raises
		// UnsatisfiedLinkError, which is an Error and would pass through a catch of Exception.
		try {
			System.loadLibrary("Util-jni");
			enableNativeCode = true;
		} catch (Throwable t) {
			Log.e(TAG, "System.loadLibrary(\"Util-jni\") failed. " + t);
		}
		Log.i(TAG, "libUtil-jni.so loaded.");
	}
	/**
	 * Shared formatter used by format and dateStr. Its pattern gives only a time of day, down to
	 * milliseconds, with no date part.
	 */
	public static DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Entry points into the JNI library. The private ones are reached only through the public
	 * wrappers in this class, which check enableNativeCode first.
	 */
	private static native void nativeRgbToCmyk(int[] srcLine, byte[] dstLine0,
			byte[] dstLine1, byte[] dstLine2, byte[] dstLine3, int outPixels,
			int scale, boolean isPhoto);

	private static native void nativeDlutDoubler(ByteBuffer dotT_buf,
			ByteBuffer dstBufLine0, ByteBuffer dstBufLine1,
			ByteBuffer dstBufLine2, ByteBuffer dstBufLine3, int width,
			int height, boolean isPhoto);

	private native static void nativeScreening(ByteBuffer destImageBuf,
			ByteBuffer srcImageBuf, int width, int height, int imageType,
			Progress progress);

	private static native void nativePacking(byte[] line, int width,
			boolean even);

	private static native int nativeJBIGEncode(ByteBuffer destImageBuf,
			ByteBuffer srcImageBuf, int width, int height, Progress progress);

	private static native boolean nativeAlla5Proc(String srcImageFilePath,
			String destImageFilePath, String tempFilePath, int width,
			int height, boolean isPhoto, int[] result, Progress progress);

	public static native void nativeArgb2Cmyk(int[] argbBuf, int size,
			boolean printColorAtPrinter);

	private static native void nativeByteBufferGet(ByteBuffer bb,
			int position, byte[] dst);

	/**
	 * Converts outPixels source pixels into four byte planes and writes each converted pixel scale
	 * times in a row. Every dstLine must therefore hold at least outPixels * scale bytes; with
	 * outPixels 2 and scale 3, each plane receives 6 bytes.
	 */
	public static void rgbToCmyk(int[] srcLine, byte[] dstLine0,
			byte[] dstLine1, byte[] dstLine2, byte[] dstLine3, int outPixels,
			int scale, boolean isPhoto) {
		if (!enableNativeCode) {
			int pos = 0;
			int[] cmyk = new int[4];
			for (int i = 0; i < outPixels; i++) {
				int src = srcLine[i];
				// A fully transparent pixel (alpha byte 0) becomes zero in all four planes instead
				// of being converted.
				if (((src >> 24) & 0xff) == 0) {
					cmyk[0] = 0;
					cmyk[1] = 0;
					cmyk[2] = 0;
					cmyk[3] = 0;
				} else {
					// Passes the three lower bytes, bits 0 to 7 first, as signed bytes.
					// GraphicsUtil.getCMYK fills cmyk, and each value is truncated to a byte when
					// stored.
					GraphicsUtil.getCMYK(cmyk, (byte) ((src >> 0) & 0xff),
							(byte) ((src >> 8) & 0xff),
							(byte) ((src >> 16) & 0xff));
				}
				// pos advances once per copy, so source pixel i lands at positions i * scale
				// through i * scale + scale - 1.
				for (int i2 = 0; i2 < scale; i2++) {
					dstLine0[pos] = (byte) cmyk[0];
					dstLine1[pos] = (byte) cmyk[1];
					dstLine2[pos] = (byte) cmyk[2];
					dstLine3[pos] = (byte) cmyk[3];
					pos++;
				}
			}
		} else {
			nativeRgbToCmyk(srcLine, dstLine0, dstLine1, dstLine2, dstLine3,
					outPixels, scale, isPhoto);
		}
	}

	/**
	 * Without the native library this only logs, and the destination buffers are left untouched;
	 * screening and argb2Cmyk behave the same way.
	 */
	public static void dlutDoubler(ByteBuffer dotT_buf,
			ByteBuffer dstBufLine0, ByteBuffer dstBufLine1,
			ByteBuffer dstBufLine2, ByteBuffer dstBufLine3, int width,
			int height, boolean isPhoto) {
		if (!enableNativeCode) {
			Log.e(TAG, "dlutDoubler: no native code.");
		} else {
			nativeDlutDoubler(dotT_buf, dstBufLine0, dstBufLine1, dstBufLine2,
					dstBufLine3, width, height, isPhoto);
		}
	}

	public static void screening(ByteBuffer destImageBuf,
			ByteBuffer srcImageBuf, int width, int height, int imageType,
			Progress progress) {
		if (!enableNativeCode) {
			Log.e(TAG, "JBIGEncode: Can't encode. no native code.");
		} else {
			nativeScreening(destImageBuf, srcImageBuf, width, height, imageType,
					progress);
		}
	}

	/**
	 * The write index pos equals i / 4 and never passes the read index, so each value is read
	 * before its slot is overwritten by packed output.
	 */
	public static void packing(byte[] line, int width, boolean even) {
		if (!enableNativeCode) {
			// packs four 2-bit values per byte, most significant first, in place
			byte dst = 0;
			int pos = 0;
			int shift = 6;
			for (int i = 0; i < width; i++) {
				// Each input value must lie in 0 to 3 so that it fills only its own two bits.
				dst = (byte) (line[i] << shift | dst);
				if (shift == 0) {
					line[pos] = dst;
					pos++;
					shift = 6;
					dst = 0;
				} else {
					shift -= 2;
				}
			}
			// A trailing partial byte is stored only when even is true. With width 6, values a to
			// d fill line[0], and e and f land in the top four bits of line[1]. When width is a
			// multiple of four, a true even writes a zero byte at line[width / 4].
			if (even) {
				line[pos] = dst;
			}
		} else {
			nativePacking(line, width, even);
		}
	}

	/**
	 * Returns the size reported by the native encoder, or 0 when the library is absent.
	 */
	public static int jBIGEncode(ByteBuffer destImageBuf,
			ByteBuffer srcImageBuf, int width, int height, Progress progress) {
		int size = 0;
		if (!enableNativeCode) {
			Log.e(TAG, "JBIGEncode: Can't encode. no native code.");
		} else {
			size = nativeJBIGEncode(destImageBuf, srcImageBuf, width, height,
					progress);
		}
		return size;
	}

	public static void argb2Cmyk(int[] argbBuf, int size,
			boolean printColorAtPrinter) {
		if (!enableNativeCode) {
			Log.e(TAG, "argb2Cmyk: no native code.");
		} else {
			nativeArgb2Cmyk(argbBuf, size, printColorAtPrinter);
		}
	}

	/**
	 * Returns the native result, or false without the library. The result array and progress are
	 * passed straight to native code.
	 */
	public static boolean alla5Proc(String srcImageFilePath,
			String destImageFilePath, String tempFilePath, int width,
			int height, boolean isPhoto, int[] result, Progress progress) {
		boolean size = false;
		if (!enableNativeCode) {
			Log.e(TAG, "alla5Proc: Can't encode. no native code.");
		} else {
			size = nativeAlla5Proc(srcImageFilePath, destImageFilePath,
					tempFilePath, width, height, isPhoto, result, progress);
		}
		return size;
	}

	/**
	 * Logs every public method, inherited ones included, as getMethods returns them. An unknown
	 * class name only logs that it was not found.
	 */
	public static void dumpMethods(String className) {
		Class<?> clazz = getClass(className);
		if (clazz != null) {
			Log.i(TAG, "Dump methods start.");
			Method[] methods = clazz.getMethods();
			for (Method method : methods) {
				Log.i(TAG, "  " + method);
			}
			Log.i(TAG, "Dump methods end.");
		} else {
			Log.i(TAG, className + " is not found.");
		}
	}

	/**
	 * Returns null instead of throwing when the class cannot be loaded or initialized.
	 */
	public static Class<?> getClass(String className) {
		Class<?> clazz = null;
		try {
			clazz = Class.forName(className);
		} catch (Throwable t) {
		}
		return clazz;
	}

	/**
	 * Accepts either an instance or a Class object and returns a Class as it is. The overloads
	 * below then detect static access by checking clazz == obj. A null object throws
	 * NullPointerException.
	 */
	public static Class<?> getClass(Object object) {
		return object instanceof Class<?> ? (Class<?>) object : object
				.getClass();
	}

	/**
	 * Lists public constructors and methods at verbose level, and logs nothing when the class is
	 * missing.
	 */
	public static void printConstructors(String className) {
		Class<?> clazz = getClass(className);
		if (clazz != null) {
			Log.v(TAG, className + " constructors:");
			for (Constructor<?> c : clazz.getConstructors()) {
				Log.v(TAG, "    " + c);
			}
			Log.v(TAG, className + " methods:");
			for (Method m : clazz.getMethods()) {
				Log.v(TAG, "    " + m);
			}
		}
	}

	/**
	 * A null args array uses the no-argument constructor. Otherwise the constructor is found by
	 * the exact classes from getArgClasses. Any failure, including a missing class or constructor,
	 * yields null.
	 */
	public static Object newInstance(String className, Object... args) {
		Object instance = null;
		Class<?> clazz = getClass(className);
		if (clazz != null) {
			if (args == null) {
				try {
					instance = clazz.newInstance();
				} catch (Throwable t) {
				}
			} else {
				try {
					Constructor<?> con = clazz.getConstructor(getArgClasses(args));
					instance = con.newInstance(args);
				} catch (Throwable t) {
				}
			}
		}
		return instance;
	}

	/**
	 * Reads a public static field of the named class. Null means the class, field or read failed,
	 * or that the field itself holds null.
	 */
	public static Object getFieldValue(String className, String fieldName) {
		Class<?> clazz = getClass(className);
		return clazz != null ? getFieldValue(clazz, fieldName) : null;
	}

	/**
	 * When obj is a Class, null is passed on as the target, which reads a static field; otherwise
	 * obj is the instance that is read.
	 */
	public static Object getFieldValue(Object obj, String fieldName) {
		Class<?> clazz = getClass(obj);
		return getFieldValue(clazz, clazz == obj ? null : obj, fieldName);
	}

	public static Object getFieldValue(Class<?> clazz, Object obj,
			String fieldName) {
		Object value = null;
		// getField finds only public fields, whether declared or inherited.
		Field field = getField(clazz, fieldName);
		if (field != null) {
			try {
				value = field.get(obj);
			} catch (Throwable t) {
			}
		}
		return value;
	}

	/**
	 * Resolves the field on obj's runtime class. Returns false when no public field has that name
	 * or when Field.set rejects the value.
	 */
	public static boolean setFieldValue(Object obj, String fieldName,
			Object value) {
		boolean success = false;
		Field field = getField(obj.getClass(), fieldName);
		if (field != null) {
			try {
				field.set(obj, value);
				success = true;
			} catch (Throwable t) {
			}
		}
		return success;
	}

	public static Field getField(Class<?> clazz, String fieldName) {
		Field field = null;
		try {
			field = clazz.getField(fieldName);
		} catch (Throwable t) {
		}
		return field;
	}

	/**
	 * Returns defaultValue when the method is missing, throws, or returns null. A non-Integer
	 * return fails the cast with ClassCastException.
	 */
	public static int invokeMethodInt(Object obj, String methodName,
			int defaultValue, Object... args) {
		Integer value = (Integer) invokeMethod(obj, methodName, args);
		return value != null ? value : defaultValue;
	}

	/**
	 * Same contract as invokeMethodInt, with a Float result.
	 */
	public static float invokeMethodFloat(Object obj, String methodName,
			float defaultValue, Object... args) {
		Float value = (Float) invokeMethod(obj, methodName, args);
		return value != null ? value : defaultValue;
	}

	/**
	 * Reports only whether the call completed, for methods whose result is not needed.
	 */
	public static boolean invokeMethodVoid(Object obj, String methodName,
			Object... args) {
		Class<?> clazz = getClass(obj);
		return invokeMethodVoid(clazz, clazz == obj ? null : obj, methodName,
				args);
	}

	/**
	 * Passing a Class calls a static method with a null receiver; passing an instance calls the
	 * method on that instance.
	 */
	public static Object invokeMethod(Object obj, String methodName,
			Object... args) {
		Class<?> clazz = getClass(obj);
		return invokeMethod(clazz, clazz == obj ? null : obj, methodName, args);
	}

	public static boolean invokeMethodVoid(Class<?> clazz, Object obj,
			String methodName, Object... args) {
		// The lookup matches only public methods whose parameter types equal the classes from
		// getArgClasses exactly.
		Method method = getMethod(clazz, methodName, getArgClasses(args));
		return method == null ? false : invokeMethodVoid(method, obj, args);
	}

	public static Object invokeMethod(Class<?> clazz, Object obj,
			String methodName, Object... args) {
		Method method = getMethod(clazz, methodName, getArgClasses(args));
		return method == null ? null : invokeMethod(method, obj, args);
	}

	/**
	 * obj goes through getClass, so both a Class and an instance work. The lookup covers public
	 * methods, inherited ones included, and returns null on failure.
	 */
	public static Method getMethod(Object obj, String methodName,
			Class<?>... params) {
		Class<?> clazz = getClass(obj);
		Method method = null;
		try {
			method = clazz.getMethod(methodName, params);
		} catch (Throwable t) {
		}
		return method;
	}

	/**
	 * Returns true only when invoke returned normally.
	 */
	public static boolean invokeMethodVoid(Method method, Object obj,
			Object... args) {
		boolean success = false;
		try {
			method.invoke(obj, args);
			success = true;
		} catch (Throwable t) {
		}
		return success;
	}

	/**
	 * Swallows everything Method.invoke throws, including exceptions raised inside the invoked
	 * method, and returns null. A method that returns null looks the same as a failure.
	 */
	public static Object invokeMethod(Method method, Object obj, Object... args) {
		Object result = null;
		try {
			result = method.invoke(obj, args);
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Maps each argument to its runtime class and turns Boolean, Byte, Integer, Long, Float and
	 * Double into primitives so that primitive parameters match. For example, args (5, "x", true)
	 * give {int, String, boolean}. Short and Character stay boxed, and a subclass argument does
	 * not match a declared supertype.
	 */
	private static Class<?>[] getArgClasses(Object... args) {
		int nArgs = args.length;
		Class<?>[] argClass = new Class[nArgs];
		for (int i = 0; i < nArgs; i++) {
			if (args[i] == null) {
				// The type of a null argument cannot be known, so the whole array becomes null.
				// Reflection treats a null parameter list like an empty one.
				argClass = null;
				break;
			} else {
				Class<?> clazz = args[i].getClass();
				if (clazz == Boolean.class) {
					clazz = boolean.class;
				} else if (clazz == Byte.class) {
					clazz = byte.class;
				} else if (clazz == Integer.class) {
					clazz = int.class;
				} else if (clazz == Long.class) {
					clazz = long.class;
				} else if (clazz == Float.class) {
					clazz = float.class;
				} else if (clazz == Double.class) {
					clazz = double.class;
				}
				argClass[i] = clazz;
			}
		}
		return argClass;
	}

	/**
	 * Builds a readable signature such as java.lang.String#substring(int,int) from the class name,
	 * the method name and the parameter class names.
	 */
	public static String getMethodSignature(Class<?> clazz, String methodName,
			Class<?>... params) {
		StringBuffer str = new StringBuffer();
		str.append(clazz.getName()).append("#").append(methodName).append("(");
		String delim = "";
		for (Class<?> p : params) {
			str.append(delim + p.getName());
			delim = ",";
		}
		str.append(")");
		return str.toString();
	}

	/**
	 * An interrupt ends the sleep early and is swallowed without notice.
	 */
	public static void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (Throwable t) {
		}
	}

	/**
	 * Waits with no timeout. A null thread is ignored, and an interrupt is logged and ends the
	 * wait.
	 */
	public static void join(Thread thread) {
		if (thread != null) {
			try {
				thread.join();
			} catch (Throwable t) {
				Log.e(TAG, "thread.join() failed. " + t);
			}
		}
	}

	/**
	 * From here on, the file, stream and channel wrappers log the exception and return null, false
	 * or READ_FAILED, so callers must check the result.
	 */
	public static File createTempFile(String prefix, String suffix,
			File directory) {
		File file = null;
		try {
			file = File.createTempFile(prefix, suffix, directory);
		} catch (Throwable t) {
			Log.e(TAG, "File.createTempFile() failed. " + t);
		}
		return file;
	}

	/**
	 * Returns false both when the file already exists and when creation throws.
	 */
	public static boolean createNewFile(File file) {
		boolean success = false;
		try {
			success = file.createNewFile();
		} catch (Throwable t) {
			Log.e(TAG, "file.createNewFile() failed. " + t);
		}
		return success;
	}

	public static FileInputStream createFileInputStream(File file) {
		FileInputStream ist = null;
		try {
			ist = new FileInputStream(file);
		} catch (Throwable t) {
			Log.e(TAG, "new FileInputStream(file) failed. " + t);
		}
		return ist;
	}

	public static FileDescriptor getFD(FileInputStream fileIn) {
		FileDescriptor fd = null;
		try {
			fd = fileIn.getFD();
		} catch (Throwable t) {
			Log.e(TAG, "stream.getFD() failed. " + t);
		}
		return fd;
	}

	public static FileOutputStream createFileOutputStream(File file) {
		FileOutputStream ost = null;
		try {
			ost = new FileOutputStream(file);
		} catch (Throwable t) {
			Log.e(TAG, "new FileOutputStream(file) failed. " + t);
		}
		return ost;
	}

	public static RandomAccessFile createRandomAccessFile(File file, String mode) {
		RandomAccessFile acc = null;
		try {
			acc = new RandomAccessFile(file, mode);
		} catch (Throwable t) {
			Log.e(TAG, "new RandomAccessFile(file, " + mode + ") failed. " + t);
		}
		return acc;
	}

	public static RandomAccessFile createRandomAccessFile(String path,
			String mode) {
		RandomAccessFile acc = null;
		try {
			acc = new RandomAccessFile(path, mode);
		} catch (Throwable t) {
			Log.e(TAG, "new RandomAccessFile(" + path + ", " + mode
					+ ") failed. " + t);
		}
		return acc;
	}

	public static InputStream openInputStream(ContentResolver cr, Uri uri) {
		InputStream ist = null;
		try {
			ist = cr.openInputStream(uri);
		} catch (Throwable t) {
			Log.e(TAG, "contentResolver.openInputStream(" + uri + ") failed. "
					+ t);
		}
		return ist;
	}

	public static OutputStream openOutputStream(ContentResolver cr, Uri uri) {
		OutputStream ost = null;
		try {
			ost = cr.openOutputStream(uri);
		} catch (Throwable t) {
			Log.e(TAG,
					"contentResolver.openOutputStream(" + uri + ") failed. " + t);
		}
		return ost;
	}

	/**
	 * Accepts null and treats it as success, so it can run in finally blocks whether or not the
	 * resource was opened.
	 */
	public static boolean close(Closeable c) {
		boolean success = true;
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
				Log.e(TAG, "closeable.close() failed. " + t);
				success = false;
			}
		}
		return success;
	}

	/**
	 * Returns the byte count, -1 at end of stream, or READ_FAILED if read throws.
	 */
	public static int read(InputStream ist, byte[] buffer) {
		int nRead;
		try {
			nRead = ist.read(buffer);
		} catch (Throwable t) {
			nRead = READ_FAILED;
			Log.e(TAG, "InputStream#read(buffer) failed. " + t);
		}
		return nRead;
	}

	public static int read(RandomAccessFile acc, byte[] buffer) {
		int nRead;
		try {
			nRead = acc.read(buffer);
		} catch (Throwable t) {
			nRead = READ_FAILED;
			Log.e(TAG, "RandomAccessFile#read(buffer) failed. " + t);
		}
		return nRead;
	}

	public static int read(InputStream ist, byte[] buffer, int offset,
			int byteCount) {
		// Starts at READ_FAILED so the catch path needs no assignment.
		int nRead = READ_FAILED;
		try {
			nRead = ist.read(buffer, offset, byteCount);
		} catch (Throwable t) {
			Log.e(TAG, "InputStream#read(buffer) failed. " + t);
		}
		return nRead;
	}

	public static boolean write(OutputStream ost, byte[] buffer) {
		boolean success = true;
		try {
			ost.write(buffer);
		} catch (Throwable t) {
			success = false;
			Log.e(TAG, "OutputStream#write(buffer) failed. " + t);
		}
		return success;
	}

	public static boolean write(OutputStream ost, byte[] buffer, int offset,
			int count) {
		boolean success = true;
		try {
			ost.write(buffer, offset, count);
		} catch (Throwable t) {
			success = false;
			Log.e(TAG, "OutputStream#write(buffer, " + offset + ", " + count
					+ ") failed. " + t);
		}
		return success;
	}

	public static boolean write(RandomAccessFile acc, byte[] buffer,
			int offset, int count) {
		boolean success = true;
		try {
			acc.write(buffer, offset, count);
		} catch (Throwable t) {
			success = false;
			Log.e(TAG, "RandomAccessFile#write(buffer, " + offset + ", "
					+ count + ") failed. " + t);
		}
		return success;
	}

	public static boolean write(FileChannel ch, ByteBuffer buffer) {
		boolean success = true;
		try {
			ch.write(buffer);
		} catch (Throwable t) {
			success = false;
			Log.e(TAG, "FileChannel#write(buffer) failed. " + t);
		}
		return success;
	}

	/**
	 * Copies exactly size bytes in chunks of at most bufSize and sets progress before each chunk
	 * to the fraction already done. With size 1000 and bufSize 400, reads of 400, 400 and 200
	 * report 0, 0.4 and 0.8. Success requires all size bytes; cancellation, a failed write or an
	 * early end of stream leave remain positive and return false. A size of 0 or less returns true
	 * without touching the streams; otherwise progress must be non-null.
	 */
	public static boolean transfer(OutputStream ost, InputStream ist,
			long size, int bufSize, Progress progress) {
		boolean success = false;
		byte[] buffer = new byte[bufSize];
		long remain = size;
		while (remain > 0) {
			if (progress.isCancelled()) {
				break;
			}
			progress.setProgress((float) (size - remain) / size);
			// Shrinks the request for the last chunk so no bytes beyond size are read. The buffer
			// keeps its original length.
			if (bufSize > remain) {
				bufSize = (int) remain;
			}
			int nRead = read(ist, buffer, 0, bufSize);
			// End of stream (-1) and READ_FAILED (-2) count as failure. A short read copies what arrived.
			if (nRead <= 0) {
				break;
			}
			if (!write(ost, buffer, 0, nRead)) {
				break;
			}
			remain -= nRead;
		}
		success = remain <= 0;
		return success;
	}

	public static boolean setLength(RandomAccessFile file, long length) {
		boolean success = false;
		try {
			file.setLength(length);
			success = true;
		} catch (Throwable t) {
			Log.e(TAG, "file.setLength(" + length + ") failed. " + t);
		}
		return success;
	}

	public static boolean seek(RandomAccessFile file, long pos) {
		boolean success = false;
		try {
			file.seek(pos);
			success = true;
		} catch (Throwable t) {
			Log.e(TAG, "file.seek(" + pos + ") failed. " + t);
		}
		return success;
	}

	/**
	 * Returns null when the allocation fails, for example when capacity is negative or memory runs
	 * out.
	 */
	public static ByteBuffer allocateDirect(int capacity) {
		ByteBuffer buffer = null;
		try {
			buffer = ByteBuffer.allocateDirect(capacity);
		} catch (Throwable t) {
			Log.e(TAG, "ByteBuffer.allocateDirect(" + capacity + ") failed. "
					+ t);
		}
		return buffer;
	}

	/**
	 * Returns bytes read, -1 at end of channel, or READ_FAILED on an exception.
	 */
	public static int read(FileChannel ch, ByteBuffer buffer) {
		int nRead;
		try {
			nRead = ch.read(buffer);
		} catch (Throwable t) {
			nRead = READ_FAILED;
			Log.e(TAG, "FileChannel#read(ByteBuffer) failed. " + t);
		}
		return nRead;
	}

	/**
	 * A null channel yields null without logging, so a failed open upstream simply shows up as a
	 * null buffer.
	 */
	public static MappedByteBuffer map(FileChannel channel,
			FileChannel.MapMode mode, long position, long size) {
		MappedByteBuffer buffer = null;
		if (channel != null) {
			try {
				buffer = channel.map(mode, position, size);
			} catch (Throwable t) {
				Log.e(TAG, "channel.map() failed. " + t);
			}
		}
		return buffer;
	}

	/**
	 * On both paths, the buffer's position ends up dst.length bytes past where it started, as with
	 * ByteBuffer.get(byte[]).
	 */
	public static void byteBufferGet(ByteBuffer bb, byte[] dst) {
		if (!enableNativeCode) {
			bb.get(dst);
		} else {
			// The position is passed explicitly and advanced here by hand, so the Java view of the
			// buffer stays in step with the native read.
			int position = bb.position();
			nativeByteBufferGet(bb, position, dst);
			bb.position(position + dst.length);
		}
	}

	/**
	 * Opens the file read-write, sets its length to exactly size (truncating or extending it),
	 * maps bytes 0 to size and hands the mapping to proc. Each failing step is logged and yields
	 * false. The finally block closes the file even if proc throws.
	 */
	public static boolean doProcWithMappedByteBuffer(File file, long size,
			ProcWithMappedByteBuffer proc) {
		boolean success = false;
		RandomAccessFile acc = createRandomAccessFile(file, "rw");
		try {
			if (acc == null) {
				Log.e(TAG, "createRandomAccessFile() failed.");
			} else if (!setLength(acc, size)) {
				Log.e(TAG, "setLength() failed.");
			} else {
				MappedByteBuffer buffer = map(acc.getChannel(),
						FileChannel.MapMode.READ_WRITE, 0, size);
				if (buffer == null) {
					Log.e(TAG, "map() failed.");
				} else {
					if (proc.doProc(buffer)) {
						success = true;
					}
				}
			}
		} finally {
			close(acc);
		}
		return success;
	}

	public static SocketChannel openSocketChannel() {
		SocketChannel channel = null;
		try {
			channel = SocketChannel.open();
		} catch (Throwable t) {
			Log.e(TAG, "SocketChannel.open() failed. " + t);
		}
		return channel;
	}

	public static boolean configureBlocking(SelectableChannel channel,
			boolean block) {
		boolean success = false;
		try {
			channel.configureBlocking(block);
			success = true;
		} catch (Throwable t) {
			Log.e(TAG, "channel.configureBlocking() failed. " + t);
		}
		return success;
	}

	/**
	 * SRC transfer mode replaces the covered pixels with opaque white, alpha included, instead of
	 * blending over what is there.
	 */
	public static void clearPicture(Canvas canvas, CGRect rect) {
		Paint paint = new Paint();
		paint.setARGB(255, 255, 255, 255); // WHITE
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		canvas.drawRect(rect.getRectF(), paint);
	}

	/**
	 * Rounds the float result; with density 1.5, 3 dip gives 4.5, which rounds to 5.
	 */
	public static int dipToPx(Context context, double dip) {
		return Math.round(dipToPxF(context, dip));
	}

	/**
	 * dip is narrowed to float before it is scaled by DisplayMetrics.density; with density 2.0,
	 * 10.5 dip gives 21.0 px.
	 */
	public static float dipToPxF(Context context, double dip) {
		Resources resouces = context.getResources();
		DisplayMetrics metrics = resouces.getDisplayMetrics();
		float scale = metrics.density;
		return (float) dip * scale;
	}

	/**
	 * A drawable with no intrinsic size reports -1 for it, which gives an empty bounds rect.
	 */
	public static void setIntrinsicBounds(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(0, 0, w, h);
	}

	/**
	 * Uses (x, y) as the top-left corner at intrinsic size, and the drawable keeps these bounds
	 * after the call.
	 */
	public static void drawAtPoint(Canvas canvas, Drawable drawable, int x,
			int y) {
		Rect rect = new Rect(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight()); // 描画領域
		rect.offset(x, y);
		drawable.setBounds(rect);
		drawable.draw(canvas);
	}

	/**
	 * Visits only the direct children of the screen. Preferences inside a nested group are not
	 * reached, because the single-preference overload ignores groups.
	 */
	public static void syncronizeSummayWithValue(PreferenceScreen preferenceScreen) {
		for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
			Preference p = preferenceScreen.getPreference(i);
			syncronizeSummayWithValue(p);
		}
	}

	/**
	 * Copies the current value into the summary: the text for an EditTextPreference, and the
	 * displayed entry rather than the stored value for a ListPreference. Other types and null are
	 * left alone.
	 */
	public static void syncronizeSummayWithValue(Preference p) {
		if (p != null) {
			if (p instanceof EditTextPreference) {
				EditTextPreference editPref = (EditTextPreference) p;
				p.setSummary(editPref.getText());
			} else if (p instanceof ListPreference) {
				ListPreference listPref = (ListPreference) p;
				p.setSummary(listPref.getEntry());
			}
		}
	}

	/**
	 * Removes the keys one by one so that each is logged. commit writes synchronously, and an
	 * empty store skips the commit.
	 */
	public static void clearPreference(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		Map<String, ?> prefKeys = pref.getAll();
		if (prefKeys.size() > 0) {
			for (String key : prefKeys.keySet()) {
				Log.i(TAG, "clearPreference: key=" + key);
				editor.remove(key);
			}
			editor.commit();
		}
	}

	/**
	 * Returns null when the cursor has no such column. The cursor must already be positioned on a
	 * row.
	 */
	public static String getColumnString(Cursor cur, String columnName) {
		int columnIndex = cur.getColumnIndex(columnName);
		return columnIndex < 0 ? null : cur.getString(columnIndex);
	}

	/**
	 * Stamps the notification with the current time, and flag replaces any existing flags. The
	 * PendingIntent uses request code 0 and no flags, so for an intent equal to an earlier one
	 * Android returns the existing PendingIntent with its original extras.
	 */
	public static Notification createNotification(int iconId,
			CharSequence tickerText, CharSequence contentTitle,
			CharSequence contentText, Intent intent, int flag, Context context) {
		Notification notif = new Notification(iconId, tickerText,
				System.currentTimeMillis());
		notif.flags = flag;
		notif.setLatestEventInfo(context.getApplicationContext(), contentTitle,
				contentText,
				PendingIntent.getActivity(context, 0, intent, 0));
		return notif;
	}

	/**
	 * Formats using float toString, for example (1.0,2.0).
	 */
	public static String vecStr(CGSize size) {
		return vecStr(size.width, size.height);
	}

	public static String vecStr(float x, float y) {
		return "(" + x + "," + y + ")";
	}

	public static String vecStr(float x, float y, float v1, float v2) {
		return "(" + x + "," + y + "," + v1 + "," + v2 + ")";
	}

	public static String dateStr() {
		return format(new Date());
	}

	public static String format(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * Logs this process's open file descriptors by running ls -l on /proc/<pid>/fd and copying
	 * each output line to the log. The output is drained before waitFor. Errors are logged at info
	 * level, and the reader is closed and the child destroyed whatever happens.
	 */
	public static void lsof() {
		Process process = null;
		BufferedReader reader = null;
		try {
			int pid = android.os.Process.myPid();
			Log.i(TAG, "pid=" + pid);
			String[] progArray = { "/system/bin/ls", "-l", "/proc/" + pid
					+ "/fd" };
			process = Runtime.getRuntime().exec(progArray, null, null);
			reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Log.i(TAG, line);
			}
			process.waitFor();
		} catch (Throwable t) {
			Log.i(TAG, "exec: " + t);
		} finally {
			close(reader);
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks and truncates any existing destination. Any exception while
	 * opening, reading or writing is printed and returned as false. Close errors are only logged,
	 * so true means the copy loop completed.
	 */
	public static boolean copyFile(String destFilePath, String srcFilePath) throws IOException {
		FileInputStream fin = null;
		FileOutputStream fos = null;
		try {
			//ファイルインプットストリームを取得します
			fin = new FileInputStream(srcFilePath);
			
			//ファイルアウトプットストリームを取得します
			fos = new FileOutputStream(destFilePath, false);
			byte[] buf = new byte[1024];
			int c;
			while ((c = fin.read(buf)) != -1) {
				//ファイルへ書き込みます
				fos.write(buf, 0, c);
			}
			Log.d("PrintUtil.Util", "copy end");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			Log.d("PrintUtil.Util", "copy complete");
			//終了処理
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					Log.e("PrintUtil.Util", "fos close error:" + e.getMessage());
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
					Log.e("PrintUtil.Util", "fin close error:" + e.getMessage());
				}
			}
		}
		return true;
	}
	
	/**
	 * Creates the directory at path, recursing to build missing ancestors when a plain mkdir of
	 * the parent fails. If the final mkdir fails, the path is deleted and created again, so an
	 * existing plain file or empty directory there is replaced by a new empty directory. A
	 * non-empty directory cannot be deleted and gives false. path must have a parent component,
	 * since getParentFile is used unchecked.
	 */
	public static boolean mkdir(String path) {
		boolean ret=false;
		File file = new File(path);
		File dir = file.getParentFile();
		if(!dir.exists()){
			if(!dir.mkdir()){
				// The recursion builds dir together with its missing ancestors. Its result is
				// ignored; the following file.mkdir shows whether it worked.
				mkdir(dir.getPath());
			}
			ret = file.mkdir();
		}else{
			ret = file.mkdir();
		}
		if(!ret){
			//ファイルが既に存在する場合
			file.delete();
			ret = file.mkdir();
		}
		return ret;
	}
	
	/**
	 * Deletes depth-first, children before the directory, because a directory must be empty to be
	 * deleted. Delete results are ignored, and a missing path does nothing. When listFiles returns
	 * null, for example on an I/O error, the directory is left in place.
	 */
	public static void deleteFileOrDir(File file) {
		if (file.exists()) {
			if(file.isFile()) {
				file.delete();
			} else if(file.isDirectory()) {
				File[] files = file.listFiles();
				if(files == null) {
					return;
				}
				int count = files.length;
				for(int i = 0; i < count; i++) {
					deleteFileOrDir(files[i]);
				}
				file.delete();
			}
		}
	}
}

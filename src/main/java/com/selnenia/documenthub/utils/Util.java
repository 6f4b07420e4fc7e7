/*
 * Collects static helpers of four kinds: pixel conversion, bit packing and encoding steps that run
 * in a native library when it loads; reflection lookups; exception-swallowing wrappers around
 * file, stream, channel and socket calls; and Android bitmap, preference, orientation and MIME
 * helpers. The static initializer tries once to load the library and records success in a flag.
 * Every native wrapper checks that flag first. When it is off, rgbToCmyk, byteBufferGet and
 * packing compute in Java, while the others only log and return a default. The I/O wrappers log
 * and turn exceptions into null, false or READ_FAILED, so callers test return values instead of
 * catching. The reflection helpers chain getClass, getArgClasses, getMethod and invoke, and a
 * Class argument becomes a static call with a null receiver.
 */
package com.selnenia.documenthub.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Time;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.print.utility.PreferenceModel;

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

/**
 * Holds only static members, so callers use it without an instance. The only mutable static state
 * is the native-library flag and the public date formatter.
 */
public class Util {
    private static final String TAG = "PrintUtil.Util";
    private static final boolean DEBUG_LOG_ON = false;
    /**
     * Set true only when loadLibrary returns normally. Every native wrapper below reads it to
     * choose between the native call and the Java fallback or error log.
     */
    private static boolean enableNativeCode = false;
    /**
     * Returned by the read wrappers when the underlying call throws. It differs from -1, which
     * they pass through as end of stream, so callers can tell a failure from a normal end.
     */
    public static final int READ_FAILED = -2;

    static {
        // Catching Throwable covers UnsatisfiedLinkError, so a missing library leaves the flag
        // false instead of failing class initialization.
        try {
            System.loadLibrary("Util-jni");
            enableNativeCode = true;
        }
        catch (Throwable e) {
            Log.e(TAG, "System.loadLibrary(\"Util-jni\") failed. " + e);
        }

        Log.i(TAG, "libUtil-jni.so loaded.");
    }

    /**
     * Converts xSize packed ARGB pixels into four separate byte planes and repeats each output
     * value scale times horizontally. Each dst array must therefore hold at least xSize * scale
     * bytes: with xSize 3 and scale 2, each plane gets six entries. isPhoto only reaches the
     * native routine.
     */
    public static void rgbToCmyk(
                                 int[] src,
                                 byte[] dst0,
                                 byte[] dst1,
                                 byte[] dst2,
                                 byte[] dst3,
                                 int xSize,
                                 int scale,
                                 boolean isPhoto) {
        // In the Java fallback, m is the write index shared by all four planes and advances scale
        // times per source pixel. The array c is reused for every pixel.
        if (!enableNativeCode) {
            int m = 0;
            int[] c = new int[4];
            for (int i = 0; i < xSize; i++) {
                // A pixel whose top byte (alpha) is zero produces zero in all four planes without
                // calling the converter, whatever its color bytes hold.
                if (((src[i] >> 24) & 0xff) == 0) {
                    c[0] = (byte) 0x00;
                    c[1] = (byte) 0x00;
                    c[2] = (byte) 0x00;
                    c[3] = (byte) 0x00;
                }
                else {
                    // Passes bits 0-7 first, then bits 8-15, then bits 16-23. The byte casts hand
                    // values above 127 over as negative bytes.
                    GraphicsUtil.getCMYK(c,
                                         (byte) ((src[i] >> 0) & 0xff),
                                         (byte) ((src[i] >> 8) & 0xff),
                                         (byte) ((src[i] >> 16) & 0xff));
                }

                // Horizontal replication: scale 1 copies each value once, and scale 0 writes
                // nothing for any pixel.
                for (int j = 0; j < scale; j++) {
                    dst0[m] = (byte) c[0];
                    dst1[m] = (byte) c[1];
                    dst2[m] = (byte) c[2];
                    dst3[m] = (byte) c[3];
                    m++;
                }
            }

            return;
        }

        nativeRgbToCmyk(src, dst0, dst1, dst2, dst3, xSize, scale, isPhoto);
    }

    private static native void nativeRgbToCmyk(
            int[] src,
            byte[] dst0,
            byte[] dst1,
            byte[] dst2,
            byte[] dst3,
            int xSize,
            int scale,
            boolean isPhoto);

    /**
     * Forwards a combined buffer, four per-channel buffers and two sizes to native code. Without
     * the library it only logs and leaves every buffer untouched, so the caller gets no signal
     * besides the log.
     */
    public static void dlutDoubler(ByteBuffer pCMYK,
            ByteBuffer pCMYK_c,
            ByteBuffer pCMYK_m,
            ByteBuffer pCMYK_y,
            ByteBuffer pCMYK_k,
            int cmykfileSize,
            int cmykdlutfileSize,
            boolean isColorData){
        if (!enableNativeCode) {
            Log.e(TAG, "dlutDoubler: no native code.");
        }
        else {
            nativeDlutDoubler(
                    pCMYK,
                    pCMYK_c,
                    pCMYK_m,
                    pCMYK_y,
                    pCMYK_k,
                    cmykfileSize,
                    cmykdlutfileSize,
                    isColorData);
        }
    }
    private static native void nativeDlutDoubler(
            ByteBuffer pCMYK,
            ByteBuffer pCMYK_c,
            ByteBuffer pCMYK_m,
            ByteBuffer pCMYK_y,
            ByteBuffer pCMYK_k,
            int cmykfileSize,
            int cmykdlutfileSize,
            boolean isColorData);

    /**
     * Hands both buffers, the dimensions, the color space and the progress object to native code.
     * Without the library it logs and returns, leaving pdata as it was.
     */
    public static void screening(ByteBuffer pCMYK,
        ByteBuffer pdata,
        int width,
        int height,
        int colorSpace,
        Progress progress) {
        if (!enableNativeCode) {
            Log.e(TAG, "JBIGEncode: Can't encode. no native code.");
        }
        else {
            nativeScreening(
                pCMYK,
                pdata,
                width,
                height,
                colorSpace,
                progress);
        }
    }
    private static native void nativeScreening(
        ByteBuffer pCMYK,
        ByteBuffer pdata,
        int width,
        int height,
        int colorSpace,
        Progress progress);

    /**
     * Copies data.length bytes from buff's current position and advances the position by the same
     * amount on either path, so consecutive calls read consecutive slices. On the Java path, fewer
     * remaining bytes than data.length makes get throw BufferUnderflowException.
     */
    public static void byteBufferGet(ByteBuffer buff, byte[] data) {
        if (!enableNativeCode) {
            buff.get(data);

            return;
        }

        // The native call gets the absolute start offset. The position is then advanced here by
        // data.length, which matches what get(byte[]) does on the Java path.
        nativeByteBufferGet(buff, buff.position(), data);
        buff.position(buff.position() + data.length);
    }

    private static native void nativeByteBufferGet(ByteBuffer src, int offset, byte[] desc);

    //----------------------------------------------------------------

    public static void packing (byte[] src, int length, boolean flag)
    {
        // The Java fallback packs four 2-bit values per byte in place, with the first value in the
        // top two bits: inputs 1, 2, 3, 0 give (1<<6)|(2<<4)|(3<<2)|0 = 108 in src[0]. The write
        // index j moves once per four reads, so it never passes the read index i and no unread
        // input is overwritten.
        if (!enableNativeCode) {
            int i = 0;
            int j = 0, byt = 0x00, shift = 6;

            for( i = 0; i < length; i++ ){
                // Inputs must be 0 to 3. Nothing masks them, so other values spread into
                // neighboring bit pairs.
                byt |= ( src[i]<< shift );

                // After the fourth value (shift 0) the byte is stored and the accumulator reset.
                // Otherwise the next value goes two bits lower.
                if( shift == 0 ){
                    src[j++] = (byte)byt;
                    byt = 0x00;
                    shift = 6;
                }
                else{
                    shift -= 2;
                }
            }
            // flag stores the pending partial byte. With five inputs, src[1] then holds the fifth
            // value in its top bits and zeros below. When length is a multiple of four, flag true
            // writes an extra zero byte.
            if( flag == true ){
                src[j++] = (byte)byt;
            }
       }
       else{
            nativePacking(src, length, flag);
       }
    }

    private static native void nativePacking (byte[] src, int length, boolean flag);

    /**
     * Returns the length reported by the native encoder, or 0 when the library is missing.
     */
    public static int jBigEncode(
            ByteBuffer writer,
            ByteBuffer pMap,
            int xSize,
            int ySize,
            Progress progress) {
        int len = 0;

        if (!enableNativeCode) {
            Log.e(TAG, "JBIGEncode: Can't encode. no native code.");
        }
        else {
            len = nativeJBIGEncode(
                    writer,
                    pMap,
                    xSize,
                    ySize,
                    progress);
        }

        return len;
    }
    
    private static native int nativeJBIGEncode(
        ByteBuffer writer,
        ByteBuffer pMap,
        int xSize,
        int ySize,
        Progress progress);

    /**
     * Hands the argb array, ti and isGrayscale to native code with no separate output buffer.
     * Without the library the array is left unchanged and only a log line is written.
     */
    public static void argb2Cmyk(
        int[] argb,
        int ti,
        boolean isGrayscale) {
        
        if (!enableNativeCode) {
            Log.e(TAG, "argb2Cmyk: no native code.");
        }
        else {
            nativeArgb2Cmyk(
                argb,
                ti,
                isGrayscale);
        }
    }

    public static native void nativeArgb2Cmyk(
        int[] argb,
        int ti,
        boolean isGrayscale);

    //----------------------------------------------------------------

    public static boolean alla5Proc(String rstPath, String frgPath,
            String prfPath, int colorspace, int iOutputLength, boolean is8Bit,
            int[] intEncDat, Progress progress) {
        
        // Stays false when the library is missing, so a false result covers both that case and a
        // false native result. The paths, flags, intEncDat and progress go to native code
        // unchanged.
        boolean result = false;

        if (!enableNativeCode) {
            Log.e(TAG, "alla5Proc: Can't encode. no native code.");
        }
        else {
            result = nativeAlla5Proc(
                rstPath,
                frgPath,
                prfPath,
                colorspace,
                iOutputLength,
                is8Bit,
                intEncDat,
                progress);
        }

        return result;
   }
    
    
    private static native boolean nativeAlla5Proc(
        String rstPath,
        String frgPath,
        String prfPath,
        int colorspace,
        int iOutputLength,
        boolean is8Bit,
        int[] intEncDat,
        Progress progress);

    //----------------------------------------------------------------

    public static void dumpMethods (String cls) {
        Class<?> x;

        // A String argument selects the getClass(String) overload, so the name is looked up with
        // Class.forName. getMethods lists only public methods, including inherited ones.
        if ((x = getClass(cls)) != null) {
            Log.i(TAG, "Dump methods start.");

            Method[] ms = x.getMethods();

            for (Method m : ms) {
                Log.i(TAG, "  " + m);
            }

            Log.i(TAG, "Dump methods end.");
        }
        else {
            Log.i(TAG, cls + " is not found.");
        }
    }

    /**
     * A Class argument is returned as is; anything else yields its runtime class. The reflection
     * helpers rely on this to treat a Class as a request for static members. A null argument
     * throws NullPointerException.
     */
    public static Class<?> getClass (Object arg) {
        return (arg instanceof Class<?>) ? (Class<?>) arg : arg.getClass();
    }

    /**
     * Returns null for any lookup failure, including an unknown name or a static initializer that
     * throws, because Throwable is caught.
     */
    public static Class<?> getClass (String cls) {
        Class<?> x = null;

        try {
            x = Class.forName(cls);
        }
        catch (Throwable t) {
        }

        return x;
    }

    /**
     * Logs at verbose level, unlike dumpMethods, and does nothing when the class is not found.
     */
    public static void printConstructors(String cls) {
        Class<?> x;

        if ((x = getClass(cls)) != null) {
            Log.v(TAG, cls + " constructors:");

            for (Constructor<?> c : x.getConstructors()) {
                Log.v(TAG, "    " + c);
            }

            Log.v(TAG, cls + " methods:");
            Method[] ms = x.getMethods();

            for (Method m : ms) {
                Log.v(TAG, "    " + m);
            }
        }
    }

    /**
     * Creates an instance by class name and returns null on any failure: unknown class, no
     * matching public constructor, or a constructor that throws. Passing null as args, rather than
     * an empty array, takes the no-argument path through Class.newInstance.
     */
    public static Object newInstance(String cls, Object... args) {
        Class<?> x;
        Object ret = null;

        if ((x = getClass(cls)) != null) {
            if (args == null) {
                try {
                    ret = x.newInstance();
                }
                catch (Throwable t) {
                }
            }
            else {
                try {
                    // Constructor lookup needs exact parameter types as built by getArgClasses.
                    // Wrapper arguments map to primitive parameters, so a constructor declared
                    // with Integer, or with a supertype of an argument's class, is not matched.
                    Constructor<?> ct = x.getConstructor(getArgClasses(args));
                    ret = ct.newInstance(args);
                }
                catch (Throwable t) {
                }
            }
        }

        return ret;
    }

    //----------------------------------------------------------------

    public static Object getFieldValue(String cls, String f) {
        Class<?> x = getClass(cls);

        // Returns null when the class is not found. Otherwise the Class object goes to the Object
        // overload, which reads a static field.
        return (x == null) ? null : getFieldValue(x, f);
    }

    public static Object getFieldValue(Object obj, String f) {
        Class<?> cls = getClass(obj);

        // When obj is itself a Class, cls == obj and the receiver becomes null, so Field.get reads
        // a static field. Otherwise it reads obj's instance field.
        return getFieldValue(cls, (cls == obj) ? null : obj, f);
    }

    /**
     * Only public fields are found, inherited ones included. A missing field, a null receiver for
     * an instance field or an access error all give null, so this result cannot be told apart from
     * a field that holds null.
     */
    public static Object getFieldValue(Class<?> cls, Object obj, String f) {
        Object ret = null;
        Field x = getField(cls, f);

        if (x != null) {
            try {
                ret = x.get(obj);
            }
            catch (Throwable t) {
            }
        }

        return ret;
    }

    /**
     * Unlike the getters, this looks up fields on obj.getClass(), so passing a Class targets
     * fields of java.lang.Class itself. Returns true only when Field.set completes.
     */
    public static boolean setFieldValue(Object obj, String f, Object v) {
        boolean ret = false;
        Field x = getField(obj.getClass(), f);

        if (x != null) {
            try {
                x.set(obj, v);
                ret = true;
            }
            catch (Throwable t) {
            }
        }

        return ret;
    }

    /**
     * Class.getField finds public fields declared in cls or inherited by it; any failure returns
     * null.
     */
    public static Field getField(Class<?> cls, String f) {
        Field ret = null;

        try {
            ret = cls.getField(f);
        }
        catch (Throwable t) {
        }

        return ret;
    }

    //----------------------------------------------------------------

    public static int invokeMethodInt(Object obj, String m, int ret, Object... args) {
        // ret is the fallback. It is returned when the call fails or the method returns null,
        // which includes void methods. Otherwise the result is unboxed from Integer.
        Object tmp = invokeMethod(obj, m, args);

        if (tmp != null) {
            ret = (Integer) tmp;
        }

        return ret;
    }

    /**
     * Same pattern as invokeMethodInt with a Float result: a failed lookup with ret 1.0f returns
     * 1.0f.
     */
    public static float invokeMethodFloat(Object obj, String m, float ret, Object... args) {
        Object tmp = invokeMethod(obj, m, args);

        if (tmp != null) {
            ret = (Float) tmp;
        }

        return ret;
    }

    /**
     * Routes a Class argument to a static call with a null receiver, as invokeMethod does. True
     * means the method was found and returned without throwing.
     */
    public static boolean invokeMethodVoid(Object obj, String m, Object... args) {
        Class<?> cls = getClass(obj);

        return invokeMethodVoid(cls, (cls == obj) ? null : obj, m, args);
    }

    /**
     * Null is returned on failure and also for void methods or methods that return null. Use
     * invokeMethodVoid when success must be known.
     */
    public static Object invokeMethod(Object obj, String m, Object... args) {
        Class<?> cls = getClass(obj);

        return invokeMethod(cls, (cls == obj) ? null : obj, m, args);
    }
    
    /**
     * Parameter types come from the runtime classes of args, so the lookup needs an exact public
     * signature. False covers both lookup failure and invocation failure.
     */
    public static boolean invokeMethodVoid(
            Class<?> cls,
            Object obj,
            String m,
                    Object... args) {
        
        boolean r = false;
        Method x = getMethod(cls, m, getArgClasses(args));

        if (x != null) {
            r = invokeMethodVoid(x, obj, args);
        }

        return r;
    }

    /**
     * Same lookup as invokeMethodVoid but returns the method's result, boxed for primitives, or
     * null on failure.
     */
    public static Object invokeMethod(
            Class<?> cls,
            Object obj,
            String m,
                    Object... args) {

        Object r = null;
        Method x = getMethod(cls, m, getArgClasses(args));

        if (x != null) {
            r = invokeMethod(x, obj, args);
        }

        return r;
    }

    /**
     * Goes through getClass(Object), so obj may be a Class or an instance. Class.getMethod
     * searches public methods, inherited ones included, and any failure returns null.
     */
    public static Method getMethod(Object obj, String m, Class<?>... ac) {
        Class<?> c = getClass(obj);
        Method method = null;

        try {
            method = c.getMethod(m, ac);
        }
        catch (Throwable t) {
        }

        return method;
    }

    /**
     * InvocationTargetException, access errors and argument mismatches are all swallowed. Only a
     * normal return gives true.
     */
    public static boolean invokeMethodVoid(Method m, Object obj, Object... args) {
        boolean ret = false;

        try {
            m.invoke(obj, args);
            ret = true;
        }
        catch (Throwable t) {
        }

        return ret;
    }

    /**
     * Method.invoke boxes primitive results. Any throwable gives null.
     */
    public static Object invokeMethod(Method m, Object obj, Object... args) {
        Object ret = null;

        try {
            ret = m.invoke(obj, args);
        }
        catch (Throwable t) {
        }

        return ret;
    }

    /**
     * Builds the parameter-type array for exact getMethod and getConstructor lookups. Wrapper
     * classes become primitives so an Integer argument matches an int parameter: for (5, "a") the
     * result is {int.class, String.class}. Short and Character are not mapped, so those arguments
     * only match Short or Character parameters.
     */
    private static Class<?>[] getArgClasses(Object... args) {
        Class<?>[] rtn = new Class<?>[args.length];

        for (int i = 0; i < args.length; i++) {
            // A null argument has no class to inspect, so the whole array becomes null and the
            // loop stops.
            if (args[i] == null) {
                rtn = null;

                break;
            }

            Class<?> c = args[i].getClass();

            if (c == Boolean.class) {
                c = boolean.class;
            }
            else if (c == Byte.class) {
                c = byte.class;
            }
            else if (c == Integer.class) {
                c = int.class;
            }
            else if (c == Long.class) {
                c = long.class;
            }
            else if (c == Float.class) {
                c = float.class;
            }
            else if (c == Double.class) {
                c = double.class;
            }

            rtn[i] = c;
        }

        return rtn;
    }

    /**
     * Formats as ClassName#method(type1,type2) using Class.getName. For example, String's
     * substring with two int parameters gives java.lang.String#substring(int,int).
     */
    public static String getMethodSignature(Class<?> cls, String m, Class<?>... ac) {
        StringBuffer sb = new StringBuffer();
        sb.append(cls.getName());
        sb.append("#");
        sb.append(m);
        sb.append("(");

        String sp = "";

        for (Class<?> x : ac) {
            sb.append(sp + x.getName());
            sp = ",";
        }

        sb.append(")");

        return sb.toString();
    }

    //----------------------------------------------------------------

    public static void sleep(int msec) {
        // Returns early without any signal when interrupted, because every throwable is caught.
        try {
            Thread.sleep(msec);
        }
        catch (Throwable t) {
        }
    }

    /**
     * Waits for t to finish. A null t is ignored, and an interrupt ends the wait early with only a
     * log line.
     */
    public static void join(Thread t) {
        if (t != null) {
            try {
                t.join();
            }
            catch (Throwable e) {
                Log.e(TAG, "thread.join() failed. " + e);
            }
        }
    }

    //----------------------------------------------------------------

    public static File createTempFile(final String prefix, final String suffix,
            final File dir) {

        // Returns null after logging if creation fails, for example when dir does not exist or
        // prefix is shorter than three characters.
        File file = null;

        try {
            file = File.createTempFile(prefix, suffix, dir);
        }
        catch (final Throwable e) {
            Log.e(TAG, "File.createTempFile() failed. " + e);
        }

        return file;
    }

    /**
     * Returns false both when the file already existed and when creation threw; only the log tells
     * the two apart.
     */
    public static boolean createNewFile(final File file) {
        boolean result = false;

        try {
            result = file.createNewFile();
        }
        catch (final Throwable e) {
            Log.e(TAG, "file.createNewFile() failed. " + e);
        }

        return result;
    }

    /**
     * Returns null after logging when the file is missing or unreadable. The caller owns a
     * returned stream and must close it.
     */
    public static FileInputStream createFileInputStream(final File file) {
        FileInputStream ist = null;

        try {
            ist = new FileInputStream(file);
        }
        catch (final Throwable e) {
            Log.e(TAG, "new FileInputStream(file) failed. " + e);
        }

        return ist;
    }

    /**
     * Opens the file for overwrite, truncating any existing content. Returns null after logging on
     * failure.
     */
    public static FileOutputStream createFileOutputStream(final File file) {
        FileOutputStream ost = null;

        try {
            ost = new FileOutputStream(file);
        }
        catch (final Throwable e) {
            Log.e(TAG, "new FileOutputStream(file) failed. " + e);
        }

        return ost;
    }

    /**
     * Any failure, including a null stream, gives null because Throwable is caught.
     */
    public static FileDescriptor getFD(final FileInputStream ist) {
        FileDescriptor x = null;

        try {
            x = ist.getFD();
        }
        catch (final Throwable e) {
            Log.e(TAG, "stream.getFD() failed. " + e);
        }

        return x;
    }

    /**
     * return null on error.
     */
    public static RandomAccessFile createRandomAccessFile(final File file, final String mode) {
        RandomAccessFile ras = null;

        try {
            ras = new RandomAccessFile(file, mode);
        }
        catch (final Throwable e) {
            Log.e(TAG, "new RandomAccessFile(file, " + mode + ") failed. " + e);
        }

        return ras;
    }

    /**
     * return null on error.
     */
    public static RandomAccessFile createRandomAccessFile(final String name, final String mode) {
        RandomAccessFile ras = null;

        try {
            ras = new RandomAccessFile(name, mode);
        }
        catch (final Throwable e) {
            Log.e(TAG, "new RandomAccessFile(" + name + ", " + mode + ") failed. " + e);
        }

        return ras;
    }

    /**
     * Wraps ContentResolver.openInputStream. A missing provider or file gives null after logging,
     * and the caller must close a returned stream.
     */
    public static InputStream openInputStream(final ContentResolver resolver, final Uri uri) {
        InputStream ist = null;

        try {
            ist = resolver.openInputStream(uri);
        }
        catch (final Throwable e) {
            Log.e(TAG, "contentResolver.openInputStream(" + uri + ") failed. " + e);
        }

        return ist;
    }

    /**
     * Output counterpart of openInputStream, with the same null-on-failure rule.
     */
    public static OutputStream openOutputStream(final ContentResolver resolver, final Uri uri) {
        OutputStream ost = null;

        try {
            ost = resolver.openOutputStream(uri);
        }
        catch (final Throwable e) {
            Log.e(TAG, "contentResolver.openOutputStream(" + uri + ") failed. " + e);
        }

        return ost;
    }

    /**
     * Null is treated as nothing to close and returns true. False comes only when close() throws,
     * so finally blocks can call this without their own try.
     */
    public static boolean close(final Closeable closeable) {
        boolean result = true;

        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (final Throwable t) {
                Log.e(TAG, "closeable.close() failed. " + t);
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns the byte count from one read call, which may be fewer than buffer.length; -1 at end
     * of stream; or READ_FAILED if the call threw.
     */
    public static int read(final InputStream ist, final byte[] buffer) {
        int result = -1;

        try {
            result = ist.read(buffer);
        }
        catch (final Throwable e) {
            Log.e(TAG, "InputStream#read(buffer) failed. " + e);
            result = READ_FAILED;
        }

        return result;
    }

    /**
     * Uses the same result codes as the stream version.
     */
    public static int read(final RandomAccessFile ras, final byte[] buffer) {
        int result = -1;

        try {
            result = ras.read(buffer);
        }
        catch (final Throwable e) {
            Log.e(TAG, "RandomAccessFile#read(buffer) failed. " + e);
            result = READ_FAILED;
        }

        return result;
    }

    /**
     * Reads at most length bytes into buffer starting at offset. transfer relies on this result
     * equalling the requested count.
     */
    public static int read(final InputStream ist, final byte[] buffer, final int offset,
            final int length) {
        int result = -1;

        try {
            result = ist.read(buffer, offset, length);
        }
        catch (final Throwable e) {
            Log.e(TAG, "InputStream#read(buffer) failed. " + e);
            result = READ_FAILED;
        }

        return result;
    }

    /**
     * True only when the whole buffer was written without an exception.
     */
    public static boolean write(final OutputStream ost, final byte[] buffer) {
        boolean result = false;

        try {
            ost.write(buffer);
            result = true;
        }
        catch (final Throwable e) {
            Log.e(TAG, "OutputStream#write(buffer) failed. " + e);
        }

        return result;
    }

    /**
     * return false on writing error.
     */
    public static boolean write(final OutputStream ost, final byte[] buffer, final int offset,
            final int count) {
        boolean result = false;

        try {
            ost.write(buffer, offset, count);
            result = true;
        }
        catch (final Throwable e) {
            Log.e(TAG, "OutputStream#write(buffer, " + offset + ", " + count + ") failed. "
                       + e);
        }

        return result;
    }

    /**
     * return false on writing error.
     */
    public static boolean write(final RandomAccessFile ras, final byte[] buffer, final int offset,
            final int count) {
        boolean result = false;

        try {
            ras.write(buffer, offset, count);
            result = true;
        }
        catch (final Throwable e) {
            Log.e(TAG, "RandomAccessFile#write(buffer, " + offset + ", " + count + ") failed. "
                       + e);
        }

        return result;
    }

    /**
     * A single FileChannel.write call may write fewer than buffer.remaining() bytes. True means
     * only that it did not throw, so the buffer's remaining count shows whether everything was
     * written.
     */
    public static boolean write(final FileChannel channel, final ByteBuffer buffer) {
        boolean result = false;

        try {
            channel.write(buffer);
            result = true;
        }
        catch (final Throwable e) {
            Log.e(TAG, "FileChannel#write(buffer) failed. " + e);
        }

        return result;
    }

    /**
     * Copies exactly length bytes from ist to ost in chunks of at most bufferSize. Before each
     * chunk it checks for cancellation and reports a 0-to-1 fraction. With length 10000 and
     * bufferSize 4096 the chunks are 4096, 4096 and 1808, and progress reports 0, 0.4096 and
     * 0.8192. A length of 0 copies nothing and returns true.
     */
    public static boolean transfer(
            final OutputStream ost,
            final InputStream ist,
            final long length,
            final int bufferSize,
            final Progress progress) {
        boolean result = false;
        final byte[] buffer = new byte[bufferSize];
        long remaining = length;

        while (remaining > 0) {
            // Cancellation is checked between chunks, so a cancelled copy stops at a chunk
            // boundary and returns false.
            if (progress.isCancelled()) {
                break;
            }

            progress.setProgress((float)(length - remaining) / (float)length);

            // The last chunk shrinks to what is left, so no more than length bytes are read from
            // ist.
            final int count = (bufferSize > remaining) ? (int) remaining : bufferSize;
            final int read = read(ist, buffer, 0, count);

            // A short read, end of stream or read error ends the copy with false, because the read
            // must return exactly count bytes.
            if ((read != count) || !write(ost, buffer, 0, count)) {
                break;
            }

            remaining -= count;
        }

        // remaining reaches 0 only when every chunk succeeded.
        result = (remaining <= 0);

        return result;
    }

    /**
     * Grows or truncates the file to newLength. True when no exception occurred.
     */
    public static boolean setLength(final RandomAccessFile file, final long newLength) {
        boolean result = false;

        try {
            file.setLength(newLength);
            result = true;
        }
        catch (final Throwable e) {
            Log.e(TAG, "file.setLength(" + newLength + ") failed. " + e);
        }

        return result;
    }

    /**
     * Moves the file pointer. Seeking past the end is allowed and does not change the length until
     * a write.
     */
    public static boolean seek(final RandomAccessFile file, final long pos) {
        boolean result = false;

        try {
            file.seek(pos);
            result = true;
        }
        catch (final Throwable e) {
            Log.e(TAG, "file.seek(" + pos + ") failed. " + e);
        }

        return result;
    }

    /**
     * return null on any error.
     */
    public static ByteBuffer allocateDirect(final int capacity) {
        // A negative capacity or lack of memory gives null.
        ByteBuffer buffer = null;

        try {
            buffer = ByteBuffer.allocateDirect(capacity);
        }
        catch (final Throwable e) {
            Log.e(TAG, "ByteBuffer.allocateDirect(" + capacity + ") failed. " + e);
        }

        return buffer;
    }

    /**
     * return READ_FAILED on any error.
     */
    public static int read(final FileChannel channel, final ByteBuffer dst) {
        // Passes the byte count through, 0 included, and -1 at end of stream.
        int result = 0;

        try {
            result = channel.read(dst);
        }
        catch (final Throwable e) {
            Log.e(TAG, "FileChannel#read(ByteBuffer) failed. " + e);
            result = READ_FAILED;
        }

        return result;
    }

    /**
     * A null channel gives null without logging. A failing map call logs and gives null.
     */
    public static MappedByteBuffer map(
            final FileChannel channel,
            final FileChannel.MapMode mode,
            final long position,
            final long size) {
        MappedByteBuffer result = null;

        if (channel != null) {
            try {
                result = channel.map(mode, position, size);
            }
            catch (final Throwable e) {
                Log.e(TAG, "channel.map() failed. " + e);
            }
        }

        return result;
    }

    /**
     * Callback for doProcWithMappedByteBuffer. It receives the whole mapped file at position 0 and
     * returns whether its work succeeded, which becomes that method's result.
     */
    public interface ProcWithMappedByteBuffer {
        public boolean doProc(final ByteBuffer buffer);
    }

    /**
     * Opens or creates the file for reading and writing, sets its length, maps all of it and runs
     * proc on the mapping. Setting the length first also truncates a longer existing file, which
     * mapping alone would not do. Returns false when any step fails or proc returns false.
     */
    public static boolean doProcWithMappedByteBuffer(
            final File file,
            final long length,
            final ProcWithMappedByteBuffer proc) {
        boolean result = false;
        final RandomAccessFile ras = createRandomAccessFile(file, "rw");

        try {
            if (ras != null) {
                if (setLength(ras, length)) {
                    final MappedByteBuffer buffer = map(
                            ras.getChannel(),
                            FileChannel.MapMode.READ_WRITE,
                            0,
                            length);

                    if (buffer != null) {
                        if (proc.doProc(buffer)) {
                            result = true;
                        }
                    }
                    else {
                        Log.e(TAG, "map() failed.");
                    }
                }
                else {
                    Log.e(TAG, "setLength() failed.");
                }
            }
            else {
                Log.e(TAG, "createRandomAccessFile() failed.");
            }
        }
        finally {
            // Closing runs on every path, including when proc throws.
            close(ras);
        }

        return result;
    }

    /**
     * return null on failed.
     */
    public static SocketChannel openSocketChannel() {
        SocketChannel x = null;

        try {
            x = SocketChannel.open();
        }
        catch (final Throwable e) {
            Log.e(TAG, "SocketChannel.open() failed. " + e);
        }

        return x;
    }

    /**
     * Switches the channel between blocking and non-blocking mode. False after logging if the
     * change throws.
     */
    public static boolean configureBlocking(final SelectableChannel channel, final boolean block) {
        boolean result = false;

        try {
            channel.configureBlocking(block);
            result = true;
        }
        catch (final Throwable e) {
            Log.e(TAG, "channel.configureBlocking() failed. " + e);
        }

        return result;
    }

    /**
     * Fills rectangle r on c with opaque white. The SRC transfer mode replaces pixels instead of
     * blending, so transparent areas also become solid white.
     */
    public static void clearPicture(Canvas c, CGRect r) {
        Paint p = new Paint();
        p.setARGB(255, 255, 255, 255);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        c.drawRect(r.getRectF(), p);
    }

    /**
     * Rounds the float result: at density 2.0, 10.3 dip is 20.6 px and becomes 21.
     */
    public static int dipToPx(Context ctx, double dip) {
        return Math.round(dipToPxF(ctx, dip));
    }

    /**
     * Multiplies by the display's density factor, which is 1.0 at the baseline density, after
     * narrowing dip to float.
     */
    public static float dipToPxF(Context ctx, double dip) {
    	float scale = ctx.getResources().getDisplayMetrics().density;
    	return (float)dip * scale;
    }

    /**
     * Sets the bounds to the drawable's own size at the origin. A drawable without an intrinsic
     * size reports -1 for both, giving empty bounds.
     */
    public static void setIntrinsicBounds(Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Draws at intrinsic size with the top-left corner at (x, y). The drawable keeps these bounds
     * afterwards.
     */
    public static void drawAtPoint(Canvas canvas, Drawable drawable, int x, int y) {
        Rect r = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        r.offset(x, y);
        drawable.setBounds(r);
        drawable.draw(canvas);
    }

    /**
     * Visits only direct children of the screen. Preferences inside a nested category or screen
     * are not reached, because the per-preference method does not recurse.
     */
    public static void syncronizeSummayWithValue(PreferenceScreen ps) {
        for( int i = 0; i < ps.getPreferenceCount(); ++i ) {
            Preference preference = ps.getPreference(i);
            Util.syncronizeSummayWithValue(preference);
        }
    }
    /**
     * Shows the current value as the summary: the text for an edit-text preference, or the
     * displayed entry (not the stored value) for a list. Other types and null are left unchanged.
     */
    public static void syncronizeSummayWithValue(Preference pref) {

        if ( pref != null ) {
            if ( pref instanceof EditTextPreference ) {
                pref.setSummary(((EditTextPreference)pref).getText());
            } 
            else if ( pref instanceof ListPreference ) {
                pref.setSummary(((ListPreference)pref).getEntry());
            }
        }
    }

    /**
     * Removes every key from the default shared preferences one at a time, logging each, then
     * commits synchronously. An empty store skips the commit.
     */
    public static void clearPreference(Context context) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Map<String,?> keys = prefs.getAll();
        if( keys.size() > 0 ) {
            for(Map.Entry<String,?> entry : keys.entrySet()) {
                Log.i(TAG, "clearPreference: key=" + entry.getKey());
                editor.remove(entry.getKey());
            }
            editor.commit();
        }
    }

    /**
     * Returns null when the cursor has no such column, instead of passing the -1 index to
     * getString.
     */
    public static String getColumnString(Cursor cur, String columnName) {
        int idx = cur.getColumnIndex(columnName);
        if ( idx < 0 ) {
            return null;
        }
        return cur.getString(idx);
    }

    /**
     * Builds a notification with the given flags that launches intent as an activity when tapped.
     * The PendingIntent request code and flags are both 0, and the application context is used for
     * the event info.
     */
    public static Notification createNotification(int iconResID, CharSequence tickerText, CharSequence contentTitle , 
                                                  CharSequence contentText, Intent intent, int flags, Context context) {
        Notification notification = new Notification(iconResID, tickerText, System.currentTimeMillis());
        notification.flags = flags;
        Context app = context.getApplicationContext();
        notification.setLatestEventInfo(app, contentTitle, contentText, 
                PendingIntent.getActivity(context, 0, intent, 0));
        return notification;
    }

    /**
     * Formats sizes and points as text: vecStr(1.5f, 2f) gives "(1.5,2.0)".
     */
    public static String vecStr(CGSize vec) {
        return vecStr(vec.width, vec.height);
    }
    public static String vecStr(float v1, float v2) {
        return "(" + v1 + "," + v2 + ")";
    }
    public static String vecStr(float v1, float v2, float v3, float v4) {
        return "(" + v1 + "," + v2 + "," + v3 + "," + v4 + ")";
    }

    /**
     * Returns the current time of day with milliseconds, such as 14:03:07.250, with no date part.
     */
    public static String dateStr() {
        return format(new Date());
    }

    /**
     * Public and non-final, so reassigning it changes what format and dateStr produce everywhere.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS") ;
    public static String format(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Logs this process's open file descriptors by running ls -l on its /proc fd directory. Output
     * is read to the end before waitFor so the child is not left blocked on a full pipe, and the
     * process is destroyed in finally.
     */
    public static void lsof() {
        java.lang.Process p = null;
        BufferedReader in = null;
        try {
            int pid = android.os.Process.myPid();
            Log.i(TAG, "pid=" + pid);
            String[] progArray = {"/system/bin/ls",  "-l",  "/proc/" + pid + "/fd" };
            p = Runtime.getRuntime().exec(progArray, null, null);
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while( (line = in.readLine()) != null) {
                Log.i(TAG,line);
            }
            p.waitFor();
        }
        catch( Throwable e ) {
            Log.i(TAG, "exec: " + e);
        } finally {
            Util.close(in);
            if ( p != null ) {
                p.destroy();
            }
        }
    }

    /**
     * Deletes depth-first: children go before their directory because File.delete only removes
     * empty directories. Failures are ignored and leave the remaining entries in place, and a
     * missing path does nothing.
     */
    public static void deleteFileOrDir(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            }
            else if (file.isDirectory()) {
                // listFiles returns null for an unreadable directory; then only the directory
                // delete is attempted.
                File files[] = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        deleteFileOrDir(files[i]);
                    }
                }
                file.delete();
            }
        }
    }

    /**
     * Decodes an image scaled down by a power of two chosen from its larger side: above 4096 px
     * the sample size is 8, above 2048 it is 4, and above 1024 it is 2. A 3000 x 2000 image gets
     * size 4 and decodes to about 750 x 500. Returns null if decoding fails or memory runs out
     * twice.
     */
    public static Bitmap openBitmapImage(String ImagePath) {
        Bitmap rtnBitmap = null;

        BitmapFactory.Options optC = new BitmapFactory.Options();
        BitmapFactory.Options optJ = new BitmapFactory.Options();

        //Bitmap dataTakeOut
        optC.inJustDecodeBounds = true;
        // A bounds-only decode reads width and height without allocating pixels. If the file
        // cannot be decoded, the sizes stay -1 and no sampling is used.
        BitmapFactory.decodeFile(ImagePath, optC);
        if (optC.outWidth > 4096 || optC.outHeight > 4096) {
            optJ.inSampleSize = 8;
        } else if (optC.outWidth > 2048 || optC.outHeight > 2048) {
            optJ.inSampleSize = 4;
        } else if (optC.outWidth > 1024 || optC.outHeight > 1024) {
            optJ.inSampleSize = 2;
        }

        //Bitmap create
        try {
            rtnBitmap = BitmapFactory.decodeFile(ImagePath, optJ);
        } catch (java.lang.OutOfMemoryError e1) {
            // One retry after requesting garbage collection; a second OutOfMemoryError gives null.
            System.gc();
            try {
                rtnBitmap = BitmapFactory.decodeFile(ImagePath, optJ);
            } catch (java.lang.OutOfMemoryError e2) {
                Log.d(TAG, "OutOfMemory has occured on BitmapFactory.decodeFile().");
                rtnBitmap = null;
            }
        }

        return rtnBitmap;
    }

    /**
     * Decodes at full size, without the sampling used by openBitmapImage, then applies the EXIF
     * orientation. Decoding and rotation each get one retry after System.gc(). If rotation still
     * fails the unrotated bitmap is returned, and null comes only when decoding itself failed.
     */
    public static Bitmap openRotatedBitmapImage(String ImagePath) {
        Bitmap srcBmp = null;
        try {
            srcBmp = BitmapFactory.decodeFile(ImagePath);
        } catch (java.lang.OutOfMemoryError e1) {
            System.gc();
            try {
                srcBmp = BitmapFactory.decodeFile(ImagePath);
            } catch (java.lang.OutOfMemoryError e2) {
                Log.d(TAG, "OutOfMemory has occured on BitmapFactory.decodeFile().");
                srcBmp = null;
            }
        }

        Bitmap rotateBmp = null;
        if (srcBmp != null) {
            try {
                rotateBmp = rotateBitmap(ImagePath, srcBmp);
            } catch (java.lang.OutOfMemoryError e1) {
                System.gc();
                try {
                    rotateBmp = rotateBitmap(ImagePath, srcBmp);
                } catch (java.lang.OutOfMemoryError e2) {
                    Log.d(TAG, "OutOfMemory has occured on Bitmap rotation.");
                    rotateBmp = null;
                }
            }
        }

        // Prefers the rotated bitmap. rotateBitmap returns the source itself when no transform
        // applies, so both branches can yield srcBmp.
        Bitmap rtnBitmap = null;
        if (rotateBmp != null) {
            rtnBitmap = rotateBmp;
        } else if (srcBmp != null) {
            rtnBitmap = srcBmp;
        }

        return rtnBitmap;
    }

    /**
     * Creates a new filtered bitmap only when the EXIF data calls for a transform. Otherwise the
     * same source object is returned, so source must not be recycled while the result is in use.
     */
    public static Bitmap rotateBitmap(String imagePath, Bitmap source) {
        Matrix matrix = getMatrixFromExif(imagePath);
        if (matrix != null) {
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                    source.getHeight(), matrix, true);
        }
        return source;
    }

    /**
     * Maps the EXIF orientation tag to a matrix of rotations and mirror flips. Returns null for
     * undefined orientation, any unlisted value, or EXIF data that cannot be read, and null means
     * the image is left as it is.
     */
    public static Matrix getMatrixFromExif(String imagePath) {
        Matrix matrix = new Matrix();
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // ORIENTATION_NORMAL has no case and falls to default, so an upright image yields null
            // rather than an identity matrix.
            switch(orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                // postScale applies after the rotation: rotate 90, then flip horizontally.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                // Rotate -90, then flip horizontally.
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    matrix = null;
            }
            return matrix;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates path as a directory, building missing ancestors recursively when the direct parent
     * cannot be made in one step. If mkdir then fails, the entry at path is deleted and creation
     * retried once. An existing empty directory or a plain file at path is replaced; a non-empty
     * existing directory makes the result false.
     */
    public static boolean mkdir(String path) {
        boolean rtn = false;
        File fd = new File(path);
        File parent = fd.getParentFile();
        if (!parent.exists()) {
            if (!parent.mkdir()) {
                // parent.mkdir fails when its own parent is missing too, so the recursive call
                // builds the chain from the top down. Its result is not checked; the following
                // fd.mkdir reports the outcome.
                mkdir(parent.getPath());
            }
            rtn = fd.mkdir();
        } else {
            rtn = fd.mkdir();       
        }
        if (!rtn) {
        	fd.delete();
        	rtn = fd.mkdir();
        }
        return rtn;
    }
    
    /** Get current time info Japan */
    public static String getCurrentTimeString() {
        // The fields come from the Asia/Tokyo zone whatever the device's zone setting.
        Time t=new Time("Asia/Tokyo");
        t.setToNow();
        // Fields are joined without separators or zero padding, so a one-digit field adds a single
        // character and the string's length varies.
        String dateTimeString = String.valueOf(t.year) + 
                                String.valueOf(t.month + 1) + 
                                String.valueOf(t.monthDay) + 
                                String.valueOf(t.hour) + 
                                String.valueOf(t.minute) + 
                                String.valueOf(t.second); // (month + 1): January is 0
        return dateTimeString;
    }

    /**
     * Case-insensitive match against ten MIME type strings from resources. A null mimeType matches
     * none, since equalsIgnoreCase(null) is false.
     */
    public static boolean isSupportFileType(Context context, String mimeType) {
        if (context.getString(R.string.cmn_txt_mime_png).equalsIgnoreCase(mimeType) || 
            context.getString(R.string.cmn_txt_mime_jpg).equalsIgnoreCase(mimeType) || 
            context.getString(R.string.cmn_txt_mime_img).equalsIgnoreCase(mimeType) || 
            context.getString(R.string.cmn_txt_mime_pdf).equalsIgnoreCase(mimeType) || 
            context.getString(R.string.cmn_txt_mime_doc).equalsIgnoreCase(mimeType) ||
            context.getString(R.string.cmn_txt_mime_docx).equalsIgnoreCase(mimeType) ||  
            context.getString(R.string.cmn_txt_mime_xls).equalsIgnoreCase(mimeType) || 
            context.getString(R.string.cmn_txt_mime_xlsx).equalsIgnoreCase(mimeType) || 
            context.getString(R.string.cmn_txt_mime_ppt).equalsIgnoreCase(mimeType) || 
            context.getString(R.string.cmn_txt_mime_pptx).equalsIgnoreCase(mimeType)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the resource extension for nine of the MIME types accepted by isSupportFileType.
     * cmn_txt_mime_img has no branch and, like any unknown or null type, gives null.
     */
    public static String getExtentionFromMime(Context context, String mimeType) {
        String strExtention = null;
        if (context.getString(R.string.cmn_txt_mime_png).equalsIgnoreCase(mimeType)) {
            strExtention = context.getString(R.string.cmn_txt_ext_png);
        } else if (context.getString(R.string.cmn_txt_mime_jpg).equalsIgnoreCase(mimeType)) {
            strExtention = context.getString(R.string.cmn_txt_ext_jpg);
        } else if (context.getString(R.string.cmn_txt_mime_pdf).equalsIgnoreCase(mimeType)) {
            strExtention = context.getString(R.string.cmn_txt_ext_pdf);
        } else if (context.getString(R.string.cmn_txt_mime_doc).equalsIgnoreCase(mimeType)) {
            strExtention = context.getString(R.string.cmn_txt_ext_doc);
        } else if (context.getString(R.string.cmn_txt_mime_docx).equalsIgnoreCase(mimeType)) {
            strExtention = context.getString(R.string.cmn_txt_ext_docx);
        } else if (context.getString(R.string.cmn_txt_mime_xls).equalsIgnoreCase(mimeType)) {
            strExtention = context.getString(R.string.cmn_txt_ext_xls);
        } else if (context.getString(R.string.cmn_txt_mime_xlsx).equalsIgnoreCase(mimeType)) {
            strExtention = context.getString(R.string.cmn_txt_ext_xlsx);
        } else if (context.getString(R.string.cmn_txt_mime_ppt).equalsIgnoreCase(mimeType)) {
            strExtention = context.getString(R.string.cmn_txt_ext_ppt);
        } else if (context.getString(R.string.cmn_txt_mime_pptx).equalsIgnoreCase(mimeType)) {
            strExtention = context.getString(R.string.cmn_txt_ext_pptx);
        }
        
        return strExtention;
    }
    
    /**
     * True when the text after the last dot matches, ignoring case, one of the six extension
     * strings named doc, docx, xls, xlsx, ppt and pptx in resources. A path with no dot compares
     * the whole path, because lastIndexOf gives -1 and substring(0) keeps everything.
     */
    public static Boolean isConviniPrintFile(Context mContext, String mStrSysFilePath) {
        
        String file_extension = mStrSysFilePath.substring(mStrSysFilePath.lastIndexOf(".")+1);

        if (!file_extension.equalsIgnoreCase(mContext.getString(R.string.cmn_txt_ext_doc))  && 
            !file_extension.equalsIgnoreCase(mContext.getString(R.string.cmn_txt_ext_docx)) &&
            !file_extension.equalsIgnoreCase(mContext.getString(R.string.cmn_txt_ext_xls))  &&
            !file_extension.equalsIgnoreCase(mContext.getString(R.string.cmn_txt_ext_xlsx)) &&
            !file_extension.equalsIgnoreCase(mContext.getString(R.string.cmn_txt_ext_ppt))  &&
            !file_extension.equalsIgnoreCase(mContext.getString(R.string.cmn_txt_ext_pptx))) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Gives "" for a missing key or a null value, so callers never receive null. Other values go
     * through toString.
     */
    public static String getStringFromMap (Map<String,Object> fileMap, String key) {
        String rtn = "";
        Object item = fileMap.get(key); 
        if (item != null) {
            rtn = item.toString();
        }
        return rtn;
    }

    /* copy doc preference to image preference */
    public static void setDocPreferenceToImagePref(Context context) {
        // Reads each setting from the document preference model and writes it as a string under a
        // fixed key in the default shared preferences; collate becomes the text On or Off. One
        // synchronous commit at the end applies all six keys together.
        PreferenceModel docPrefModel = PreferenceModel.getPreferenceModelInstanceForDoc();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("print_page_copies", String.valueOf(docPrefModel.getPrefsPrintPageCopies(context)));
        editor.putString("print_colorspace_type", docPrefModel.getPrefsPrintColorSpaceType(context).toString());
        if (docPrefModel.getPrefsCollateOnOff(context)) {
            editor.putString("print_collate_onoff", "On");
        } else {
            editor.putString("print_collate_onoff", "Off");
        }
        editor.putString("print_duplex_simplex", docPrefModel.getPrefsDuplexSimplex(context).toString());
        editor.putString("print_media_type", docPrefModel.getPrefsPrintMediaType(context).toString());
        
        String prefsPrintNupType = docPrefModel.getPrefsPrintNUpType(context).toString();
        editor.putString("print_nup_type", prefsPrintNupType);
        editor.commit();
    }

    /**
     * Lock screen orientation for specific activity
     */
    public static void lockScreenOrientation(Activity act, Boolean flg) {
        // True locks the current orientation; false hands the choice back to the system with
        // UNSPECIFIED.
        if (flg) {
            // From JELLY_BEAN_MR2 on, one constant locks whatever orientation is current. Older
            // releases need the orientation worked out from rotation and configuration below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                // Find the current orientation
                int currentOrientation = act.getResources().getConfiguration().orientation;

                int currentRotation = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay().getRotation();

                // The meaning of a rotation value depends on the device's natural orientation,
                // so it is combined with the current configuration orientation
                switch (currentRotation) {
                    case Surface.ROTATION_90:
                        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        else
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                        break;

                    case Surface.ROTATION_180:
                        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        else
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                        break;

                    case Surface.ROTATION_270:
                        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        else
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                        break;

                    // ROTATION_0 lands here: the display is unrotated, so the current
                    // configuration orientation is requested without reversal.
                    default:
                        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        else
                            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        break;
                }
            }
        } else {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * read file from Assets
     */
    public static StringBuilder readJsonFromAsset(Context context, String assetFilename) {
        // Joins the asset's lines without line breaks and decodes with the platform default
        // charset. Returns null when the asset cannot be opened or read.
        StringBuilder buf = new StringBuilder();
        InputStream json;
        try {
            json = context.getAssets().open(assetFilename);
            BufferedReader in = new BufferedReader(new InputStreamReader(json));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e) {
            buf = null;
        }
        return buf;
    }
}

/*
 * Finds and cleans directories for temporary print files. It uses the app's internal files
 * directory and, when external storage is mounted, an app directory on external storage.
 * getTempDir first clears old temp files from both, using either a supplied Deleter or a filename
 * prefix, and then picks whichever has more free space. createTempFile makes the file in that
 * chosen directory.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;

public class FileManager {

    /**
     * Lets a caller supply its own cleanup for each candidate directory in place of prefix-based
     * deletion.
     */
    public static abstract class Deleter {
        public abstract void delete(File dir);
    }

    private static final String TAG = "Printing.FileManager";
    private static boolean _debug_log_on = false;

    public static File getEmbDir(Context context) {
        return context.getFilesDir();
    }

    public static File getExtDir(Context context) {
        File extdir = null;

        // Without mounted external storage this returns null, and callers then use internal
        // storage only.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // getExternalFilesDir is looked up by reflection and called when it exists; otherwise
            // a folder named after the package under the external storage root is used instead.
            Method method = Util.getMethod(context, "getExternalFilesDir", String.class);
            // may be unavailable, so check null object.
            if (method != null) {
                extdir = (File) Util.invokeMethod(method, context, "");
            } else {
                extdir = Environment.getExternalStorageDirectory();

                File d = new File(extdir, context.getPackageName());

                // Returns null when the folder cannot be created or a plain file already has its
                // name.
                if (!d.exists()) {
                    if (!d.mkdirs()) {
                        Log.e(TAG, "File(\"" + d.getAbsolutePath() + "\").mkdirs() failed.");

                        return null;
                    }
                } else if (d.isDirectory() == false) {
                    Log.e(TAG, "create dir(\"" + d.getAbsolutePath() + "\") failed. same name file exists.");

                    return null;
                }

                extdir = d;
            }
        }

        return extdir;
    }

    public static File getTempDir(final String filePrefix, Deleter deleter, Context context) {

        File embdir = getEmbDir(context);
        File extdir = getExtDir(context);

        // A supplied Deleter takes precedence over the prefix; with neither given, nothing is
        // deleted.
        if (deleter != null) {
            deleter.delete(embdir);
            if (extdir != null) deleter.delete(extdir);
        } else if (filePrefix != null) {
            delete(embdir, filePrefix);
            if (extdir != null) delete(extdir, filePrefix);
        }


        // Let's ballot the folder which has bigger free.

        StatFs embStatFs = new StatFs(embdir.getAbsolutePath());
        StatFs extStatFs = null;
        if (extdir != null) extStatFs = new StatFs(extdir.getAbsolutePath());

        if (_debug_log_on) {
            Log.v(TAG, "emb: \"" + embdir.getAbsolutePath() + "\"" + " free=" + ((long) embStatFs.getAvailableBlocks()) * ((long) embStatFs.getBlockSize()));
            if (extdir != null) Log.v(TAG, "ext: \"" + extdir.getAbsolutePath() + "\"" + " free=" + ((long) extStatFs.getAvailableBlocks()) * ((long) extStatFs.getBlockSize()));
        }

        File dir;
        if (extdir != null) {
            // Free bytes equal available blocks times block size, cast to long first: 1,000,000
            // blocks of 4096 bytes is 4,096,000,000, which would overflow an int. A tie picks
            // internal storage.
            dir = (((long) embStatFs.getAvailableBlocks()) * ((long) embStatFs.getBlockSize()))
                >= (((long) extStatFs.getAvailableBlocks()) * ((long) extStatFs.getBlockSize()))
                    ? embdir
                    : extdir;
        } else {
            dir = embdir;
        }

        if (_debug_log_on) Log.v(TAG, "Use " + (dir.equals(embdir) ? "emb" : "ext") + " storage.");

        return dir;
    }

    /**
     * Every call clears files matching the prefix, or runs the Deleter, before the new file is
     * created.
     */
    public static File createTempFile(final String filePrefix, final String fileSufix, Deleter deleter, Context context) {
        File dir = getTempDir(filePrefix, deleter, context);

        return Util.createTempFile(filePrefix, fileSufix, dir);
    }

    public static void delete(File dir, final String filePrefix) {
        // Only entries directly inside dir whose names start with the prefix match; subfolders are
        // not searched.
        File[] listFile = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.startsWith(filePrefix);
            }
        });

        // listFiles returns null when dir is not a directory or cannot be read, and in that case
        // nothing is deleted.
        if (listFile != null) {
            for (File tempFile : listFile) {
                tempFile.delete();
            }
        }
    }
}

/*
 * Writes bitmaps into temporary cache files named with a base prefix, a hexadecimal group ID and a
 * suffix. It asks FileManager.createTempFile for each file and passes a deleter callback that
 * removes files from other groups sharing the same base prefix. A caller constructs one creator
 * per group, then calls create either with a bitmap to get a written file or with only a context
 * to get an empty one.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;

public class CacheFileCreator {
    
    private final static String TAG = "Printing.CacheFileCreator";
    
    private static boolean _debug_log_on = false; // debug : log挿し込みのon/off
    
    
    private String _filePrefixBase;
    private String _filePrefix;
    private String _fileSuffix;
    
    
    public CacheFileCreator(String filePrefix, int groupID, String fileSuffix) {
        _filePrefixBase = filePrefix;
        // The group ID becomes eight zero-padded lowercase hex digits, so prefix "img" with group
        // 255 gives "img.000000ff". A negative ID prints in two's complement, so -1 gives
        // "ffffffff".
        _filePrefix     = String.format("%s.%08x", _filePrefixBase, groupID);
        _fileSuffix     = fileSuffix;
    }
    
    
    public File create(Bitmap bitmap, Context context) {
        return create(bitmap, Bitmap.CompressFormat.PNG, 100, context);
    }
    
    public File create(Bitmap bitmap, Bitmap.CompressFormat format, int quality, Context context) {
        if (bitmap == null) {
            return null;
        }
        
        File cacheFile = create(context);
        if (cacheFile == null) {
            return null;
        }
        
        // Failure covers a stream that could not be opened, compress returning false, and compress
        // throwing, including an OutOfMemoryError, since Throwable is caught. In each case the
        // file is deleted and null returned, so callers receive either a completely written file
        // or null.
        boolean success = false;
        OutputStream os = Util.createFileOutputStream(cacheFile);
        if (os != null) {
            try {
                success = bitmap.compress(format, quality, os);
            }
            catch(Throwable e) {
                Log.e(TAG, "getBitmap or bitmap.compress failed. " + e);
            }
            finally {
                // The stream is closed in finally, before success is checked, so it is released
                // even when compress throws.
                Util.close(os);
            }
        }
        
        if (!success) {
            cacheFile.delete();
            cacheFile = null;
        }
        
        return cacheFile;
    }
    
    
    public File create(Context context) {
        File file = FileManager.createTempFile(_filePrefix, _fileSuffix, new FileManager.Deleter() {
            @Override
            public void delete(File dir) {
                deleteOld(dir);
            }
        }, context);
        
        if ((file != null) && _debug_log_on) {
            Log.v(TAG, "create " + file.getAbsolutePath());
        }
        
        return file;
    }
    
    
    private void deleteOld(File dir) {
        if (dir != null) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Keeps the current group's files and matches only the others with the same
                    // base. With base "img" and current prefix "img.000000ff", "img.00000001a.png"
                    // is deleted and "img.000000ffb.png" is kept.
                    return (filename.startsWith(_filePrefixBase) && !filename.startsWith(_filePrefix));
                }
            });
            if (files != null) {
                for (File file : files) {
                    if (_debug_log_on) {
                        Log.v(TAG, "delete " + file.getAbsolutePath());
                    }
                    file.delete();
                }
            }
        }
    }
}

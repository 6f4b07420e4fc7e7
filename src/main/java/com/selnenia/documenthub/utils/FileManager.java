/*
 * Picks a working directory for temporary files and empties it again. getTempDir first removes old
 * files, through a caller-supplied Deleter or by filename prefix, from the app's internal files
 * directory and from a per-package directory on external storage when one is usable. It then
 * returns whichever of the two has more free bytes. createTempFile with a context records that
 * directory in the static TempDirPath, which clearTempDirectory and deleteAllTempFiles later empty
 * and reset.
 */
package com.selnenia.documenthub.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

public class FileManager
{
    private static final String TAG = "Printing.FileManager";
    /**
     * Gates the Log.v free-space and storage-choice messages in getTempDir.
     */
    private static boolean _debug_log_on = false;

    public static File getEmbDir( Context context ) {
        return context.getFilesDir();
    }

    /**
     * Returns the package-named directory under external storage, creating it if needed; null when
     * storage isn't mounted, mkdirs fails, or a non-directory file already has that name.
     */
    public static File getExtDir( Context context ) {

        File extdir = null;

        String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals(state) )
        {
            extdir = Environment.getExternalStorageDirectory();
            extdir = new File( extdir, context.getPackageName() );

            if( !extdir.exists() )
            {
                if( !extdir.mkdirs() )
                {
                    Log.e(TAG,"File(\""+extdir.getAbsolutePath()+"\").mkdirs() failed.");
                    extdir = null;
                }
            }
            else if( !extdir.isDirectory() )
            {
                Log.e(TAG,"create dir(\""+extdir.getAbsolutePath()+"\") failed. same name file exists.");
                extdir = null;
            }
        }

        return extdir;
    }

    public static File getTempDir(
        String prefix,     // may be null
        Deleter deleter,   // may be null
        Context context   // an instance of Context
    )
    {
        // get dirs

        File embdir = getEmbDir( context );
        File extdir = getExtDir( context );

        // delete old temp files

        if( deleter!=null ) // if deleter != null, ignore prefix.
        {
            // A Deleter takes precedence and the prefix is then ignored for cleanup; with neither
            // given, nothing is deleted.
            deleter.delete(embdir);
            if( extdir!=null ) {
                deleter.delete(extdir);
            }
        }
        else if( prefix!=null )
        {
            // Removes matching top-level entries in the app's files directory, including files
            // this class did not create.
            delete(embdir,prefix);
            if( extdir!=null ) {
                delete(extdir,prefix);
            }
        }

        // get working dir
        
        StatFs emb_stat = new StatFs( embdir.getAbsolutePath() );
        StatFs ext_stat = null;
        
        if( extdir!=null ) {
            ext_stat = new StatFs( extdir.getAbsolutePath() );
        }

        if( _debug_log_on ) {
            Log.v(TAG,"emb: \""+embdir.getAbsolutePath()+"\" free=" + (long)emb_stat.getAvailableBlocks()*emb_stat.getBlockSize() );
            if( extdir!=null ) {
                Log.v(TAG,"ext: \""+extdir.getAbsolutePath()+"\" free=" + (long)ext_stat.getAvailableBlocks()*ext_stat.getBlockSize() );
            }
        }

        File tempdir;
        if( extdir!=null )
        {
            // Casting to long before the multiply avoids int overflow: 1,000,000 free blocks of
            // 4096 bytes is 4,096,000,000, past the int maximum of 2,147,483,647. Ties go to
            // internal storage.
            if( ( (long)emb_stat.getAvailableBlocks()*emb_stat.getBlockSize() ) >= ( (long)ext_stat.getAvailableBlocks()*ext_stat.getBlockSize() ) ) {
                tempdir=embdir;
            } else {
                tempdir=extdir;
            }
        }
        else
        {
            tempdir=embdir;
        }

        if( _debug_log_on ) {
            Log.v( TAG, "Use "+(tempdir.equals(embdir)?"emb":"ext")+" storage." );
        }

        return tempdir;
    }

    public static File createTempFile(
        String prefix,     // may be null
        String sufix,      // may be null
        Deleter deleter,   // may be null
        Context context   // an instance of Context
    )
    {
        File tempdir = getTempDir(prefix, deleter, context);

        // Set before the file is made, so TempDirPath is recorded even when creation fails.
        TempDirPath = tempdir.getPath();

        // The "tmp" fallback applies only to the file name; cleanup in getTempDir already saw the
        // null prefix and so skipped prefix-based deletion.
        return createTempFile(prefix!=null ? prefix : "tmp", sufix, tempdir);
    }

    public static File createTempFile( String prefix, String sufix, File dir )
    {
        File tempfile = null;

        try
        {
            // File.createTempFile needs a prefix of at least three characters and uses ".tmp" for
            // a null suffix; any failure is logged and turned into a null return.
            tempfile = File.createTempFile( prefix, sufix, dir );
        }
        catch( Throwable e )
        {
            Log.e(TAG,"File.createTempFile() failed. "+e);
            tempfile=null;
        }

        return tempfile;
    }

    /**
     * Cleanup strategy supplied by callers; getTempDir calls it once per candidate directory.
     */
    public abstract static class Deleter
    {
        public abstract void delete( File dir );
    }

    /**
     * Directory chosen by the last context-based createTempFile call; reset to empty only after a
     * clear removes every entry.
     */
    private static String TempDirPath = "";

    public static String getTempDirPath()
    {
        return TempDirPath;
    }

    /**
     * Deletes every entry directly in TempDirPath, not only files this class created; a non-empty
     * subdirectory fails File.delete, which keeps the path set so a later call can retry.
     */
    public static void clearTempDirectory()
    {
        File tmpDir = new File(TempDirPath);
        
        boolean deleteResult = true;

        // list() returns null when the path is not a readable directory, and the path is then
        // kept.
        String[] list = tmpDir.list();

        if (list != null) {

            File file = null;

            for (int i = 0; i < list.length; i++) {
                file = new File(tmpDir, list[i]);
                if (file.delete() == false) {
                    deleteResult = false;
                }
            }

            if (deleteResult == true) {
                TempDirPath = "";
            }
        }

    }

    public static void deleteAllTempFiles()
    {
        File tmpDir = new File(TempDirPath);

        boolean deleteResult = true;

        // Unlike clearTempDirectory, does nothing when no directory has been recorded.
        if( !"".equalsIgnoreCase(TempDirPath) )
        {

            String[] list = tmpDir.list();

            if( list!=null )
            {
                File file = null;

                for (int i = 0; i < list.length; i++) {
                    file = new File(tmpDir,list[i]);
                    if( !file.delete() )
                    {
                        deleteResult = false;
                    }
                }

                if( deleteResult )
                {
                    TempDirPath = "";
                }
            }
        }
    }

    /**
     * Not recursive: a directory matching the prefix is removed only if empty, and delete failures
     * are ignored.
     */
    public static void delete(File dir, final String filenamePrefix) {
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(filenamePrefix);
            }
        });

        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

}

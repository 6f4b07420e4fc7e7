/*
 * Runs a convenience-print conversion off the UI thread: it asks CSBAccess for an upload URL keyed
 * by the document's extension, uploads the file through CSBUpload, starts a conversion, and polls
 * its status every three seconds. Once the conversion is ready, it downloads the converted PDF
 * into the external cache directory. The result is handed to the fragment's callbackConveniPrint:
 * a local path, null, or the "Exception" marker. cancelTask may be called from another thread; it
 * stops the upload and sets a flag that the polling loop checks before each status request.
 */
package com.selnenia.documenthub.csb;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selnenia.documenthub.print.PreviewImageFragment;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;

public class CSBConveniencePrintTask extends AsyncTask<Void, Void, String>
{
    /**
     * Marker returned instead of a path when no upload URL is obtained, the upload or conversion
     * start fails, the conversion reports an error, or a caught exception ends the task.
     */
    public static String KEY_STRING_EXCEPTION = "Exception";
    private String TAG = "CSBConveniencePrintTask";

    private String mDocPath = null;
    private Context mContext = null;
    private PreviewImageFragment mFragment =  null;
    private CSBUpload mCsbUp = null;
    /**
     * Volatile because cancelTask writes it from the caller's thread while doInBackground reads it
     * on the worker thread.
     */
    private volatile boolean mIsCanceled = false;

    public CSBConveniencePrintTask(Context context, PreviewImageFragment fragment, String docPath) {
        mDocPath = docPath;
        mContext = context;
        mFragment = fragment;
        // Created here rather than in doInBackground so cancelTask can reach the same uploader
        // while an upload is running.
        mCsbUp = new CSBUpload(mContext);
    }

    @Override
    protected String doInBackground(Void... params) {

        // Stays at the marker unless a download completes, so every early exit except cancellation
        // reports failure.
        String returnPath = KEY_STRING_EXCEPTION;

        CSBAccess csb = new CSBAccess(mContext);
        Log.i(TAG, "Start task");

        try {
            // The extension is the text after the last dot, so "/a/report.docx" yields "docx".
            // With no dot, lastIndexOf gives -1 and the whole path is passed.
            String urlstr = csb.getConveniencePrintUploadUrl(mDocPath.substring(mDocPath.lastIndexOf(".")+1));
            Log.i(TAG, "Got URL:"+urlstr);

            if (urlstr != null) {
                if (mCsbUp.uploadConveniencePrintDocuments(mDocPath, urlstr)) {
                    Log.i(TAG, "Upload finished");
                    String taskId = csb.postStartConvertRequest(urlstr);

                    Log.i(TAG, "Start conversion:"+taskId);
                    if (taskId != null) {
                        // Poll the conversion status until it is ready, fails or the task is canceled
                        while (true) {
                            // Cancellation returns null rather than the marker, so the callback
                            // can tell a cancel apart from a failure.
                            if (mIsCanceled) {
                                return null;
                            }
                            int status = csb.getConvertStatus(taskId);

                            if (status == csb.CONVENI_STATUS_READY) {
                                String docUrl = csb.getConvenienceDocUrl(taskId);
                                Log.i(TAG, "Got converted URL:" + docUrl);

                                // "/a/report.docx" becomes "report.docx", then "report.pdf". A
                                // name without a dot, such as "notes", becomes "notes.pdf".
                                String docName = mDocPath.substring(mDocPath.lastIndexOf("/")+1);
                                int dotIndex = docName.lastIndexOf(".");
                                String pdfName = (dotIndex >= 0 ? docName.substring(0, dotIndex) : docName)+".pdf";
                                // downloadFileFromURL returns null on any download failure, so
                                // returnPath can be null here.
                                returnPath = downloadFileFromURL(docUrl, pdfName);
                                Log.i(TAG, "Got doc:" + returnPath);
                                break;
                            } else if (status == csb.CONVENI_STATUS_PROCESSING) {
                                try {
                                    // Waits three seconds between polls. An interrupt is only
                                    // logged and polling continues.
                                    Thread.sleep(3000);
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            } else if (status == csb.CONVENI_STATUS_ERROR) {
                                returnPath = KEY_STRING_EXCEPTION;
                                return returnPath;
                            }
                        }
                    }
                }
            }

        } catch (CSBException e) {
            e.printStackTrace();
            Log.i(TAG, "CSBException:"+e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, "JSONException:"+e.getMessage());
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            Log.i(TAG, "FileNotFoundException:" + fe.getMessage());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.i(TAG, "IOException:" + ioe.getMessage());
        }
        catch (OutOfMemoryError re) {
            re.printStackTrace();
            Log.i(TAG, "OutOfMemoryError:" + re.getMessage());
        }

        Log.i(TAG, "End task:"+returnPath);
        return returnPath;
    }

    @Override
    protected void onPostExecute(String filePath) {
        // Runs on the UI thread and receives whatever doInBackground returned, including null
        // after a cancel.
        mFragment.callbackConveniPrint(filePath);
    }

    public void cancelTask() {
        // The upload is stopped before the flag is set. The flag only affects the polling loop,
        // which starts after the upload has returned.
        mCsbUp.cancelCoveniUpload();
        mIsCanceled = true;
    }

    private String downloadFileFromURL(String urlstr, String docName){
        String devDirPath = null;

        InputStream is = null;
        FileOutputStream fos = null;
        DataInputStream dataInStream = null;
        DataOutputStream dataOutStream = null;

        try {
            URL url = new URL(urlstr);
            // The file is written to the app's external cache directory, and any existing file
            // with the same name is deleted first, so no stale copy is returned.
            File outFileName = new File(mContext.getExternalCacheDir(), docName);
            if (outFileName.exists()) {
                outFileName.delete();
            }

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int httpStatusCode = urlConnection.getResponseCode();
            // Only a 200 response is copied. Any other status throws a bare Exception that the
            // last catch swallows, leaving the result null.
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                is = urlConnection.getInputStream();
                dataInStream = new DataInputStream(is);

                // create output stream
                fos = new FileOutputStream(outFileName.getPath());
                dataOutStream = new DataOutputStream(new BufferedOutputStream(fos));

                // read from the input stream and write to the output stream until the end is reached
                int readByte;
                // Copies in 4096-byte chunks and writes only the count each read returned.
                byte[] b = new byte[4096];
                while (-1 != (readByte = dataInStream.read(b))) {
                    dataOutStream.write(b, 0, readByte);
                }
                // The path is set only after the whole body has been copied, so an exception
                // mid-copy returns null.
                devDirPath = outFileName.getPath();
            } else {
                throw new Exception();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ProtocolException e2) {
            e2.printStackTrace();
        } catch (MalformedURLException e3) {
            e3.printStackTrace();
        } catch (IOException e4) {
            e4.printStackTrace();
        } catch (Exception e4) {
            e4.printStackTrace();
        } finally {
            if (dataInStream != null) {
                try {
                    dataInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing the buffered stream flushes its remaining bytes. If that close fails, the
            // file may be incomplete, so the path is cleared.
            if (dataOutStream != null) {
                try {
                    dataOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    devDirPath = null;
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return devDirPath;
    }
}

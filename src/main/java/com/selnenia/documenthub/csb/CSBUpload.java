/*
 * Uploads scanned documents to a CSB cloud service. A file either goes straight into a chosen
 * service container as a multipart post or, when OCR loopback is on, goes through a longer path:
 * it is PUT to a convenience-print URL, a processors job is started, the job status is polled and
 * the converted result is downloaded into a local folder. The constructors fix the target service
 * and container, reading them from preferences when the user is logged in. uploadScannedDocuments
 * may first merge image files into one PDF, then hands them to sendMultipartRequest. The volatile
 * mIsCanceled flag is read by the polling loop and the PUT copy loop; only cancelCoveniUpload sets
 * it, and nothing here resets it.
 */
package com.selnenia.documenthub.csb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenia.documenthub.utils.Util;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSBUpload extends CSBAccess {

    /**
     * Endpoint for submitting the OCR processing job in the loopback path, after the source
     * document has been PUT to its upload URL.
     */
    protected static final String PATH_PROCESSORS = "/CSB_RS/processors";

    private final static String TAG = "CSBUpload";

    /**
     * A null value means no cloud service was chosen; needToStoreInLocal and
     * isSaveLocalWithoutLoopback both depend on that.
     */
    private String serviceid = null;

    /**
     * The Context constructor can replace this default with null when the container preference is
     * missing, because it reads the preference with a null default.
     */
    private String containerid = "CSB_ROOT_CONTAINER";

    /**
     * Volatile so that a cancel set on another thread is seen by the polling and copy loops.
     */
    private volatile boolean mIsCanceled = false;

    /**
     * Stays true unless the Context constructor finds a stored service id.
     */
    private boolean isNeedToStoreLocal = true;

    /**
     * Passed to CSBOCRScan when an upload starts, so it must be set before uploadScannedDocuments
     * is called.
     */
    public boolean isFromCamera = false;

    public CSBUpload() {
    };

    /**
     * Preferences are read only when checkCSBLogin passes; otherwise serviceid stays null and
     * containerid keeps the root default.
     */
    public CSBUpload(Context _context) {
        context = _context;
        if (checkCSBLogin(context)) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            serviceid = prefs.getString("ScanSaveCSBCloud_Service", null);
            containerid = prefs.getString("ScanSaveCSBCloud_Container", null);
            if (serviceid != null)
                isNeedToStoreLocal = false;
        }
    }

    /**
     * Does not assign context, although the upload methods read preferences and build CSBOCRScan
     * through it.
     */
    public CSBUpload(String _serviceid, String _containerid) {
        serviceid = _serviceid;
        containerid = _containerid;
    }

    public boolean needToStoreInLocal() {
        return isNeedToStoreLocal;
    }

    /**
     * attr_respond is appended three times; Uri.Builder keeps each one as a separate repeated
     * query parameter. Returns null when getContent yields null.
     */
    public JSONArray getContainers(String serviceid, String containerid)
            throws CSBException {

        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path("/CSB_RS/container");

        setDeviceIdAndLocation(uriBuilder, true);

        uriBuilder.appendQueryParameter("container_scope", "container");
        uriBuilder.appendQueryParameter("service", serviceid);
        uriBuilder.appendQueryParameter("attr_respond", "NAME");
        uriBuilder.appendQueryParameter("attr_respond", "UPDATED");
        uriBuilder.appendQueryParameter("attr_respond", "FILE_TYPE_ICON_SMALL");
        uriBuilder.appendQueryParameter("id", containerid);
        uriBuilder.appendQueryParameter("sort", "acending:UPDATED");
        uriBuilder.appendQueryParameter("resource_type", "container");
        uriBuilder.appendQueryParameter("venderId", "Dell");
        uriBuilder.appendQueryParameter("languages", "en");
        uriBuilder.appendQueryParameter("part", "content");
        String uploadUrl = uriBuilder.toString();

        String json = getContent(uploadUrl);
        if (json == null)
            return null;
        else {
            /** json's [children] is the children of the assigned container id */
            return parseContent(json, "children");
        }
    }

    /**
     * Returns false when the folder does not exist or listFiles returns null, for instance when
     * the path is not a directory.
     */
    public boolean uploadScannedDocuments(String path) throws CSBException {
        boolean result = false;
        File storedFolder = new File(path);

        if (storedFolder.exists()) {
            File[] scanDocs = storedFolder.listFiles();
            if (scanDocs != null) {
                result = uploadScannedDocuments(scanDocs);
            }
        }
        return result;
    }

    /**
     * Each Uri's toString is used as the file path as it stands, so the list must hold plain file
     * paths. Returns false for a null list.
     */
    public boolean uploadScannedDocument(ArrayList<Uri> files)
            throws CSBException {
        if (files != null) {
            File[] scanDocs = new File[files.size()];
            int index = 0;
            for (Uri uri : files) {
                File f = new File(uri.toString());
                scanDocs[index++] = f;
            }
            return uploadScannedDocuments(scanDocs);
        } else {
            return false;
        }
    }

    /**
     * Returns true whenever no exception is thrown; every failure surfaces as a CSBException.
     */
    public boolean uploadScannedDocuments(File[] scanDocs) throws CSBException {

        CSBOCRScan ocr = new CSBOCRScan(context, isFromCamera);

        /**
         * When enable OCR, the selected format is not pdf, Convert it to the
         * pdf format
         */
        if (ocr.isOCR() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && scanDocs.length > 0) {
            // Only the first file's extension decides whether all files are converted; an empty
            // scanDocs skips conversion.
            File f = scanDocs[0];
            if (!getExtension(f).equalsIgnoreCase("pdf")) {
                scanDocs = convertToPDF(scanDocs);
                if (scanDocs == null) {
                    // convertToPDF returns null after any rendering or write failure.
                    throw new CSBException(null, -1);
                }
            }
        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        // In multiple mode the serviceid field is ignored and each selected service gets the same
        // files, all into the current containerid.
        if (CSBScan.SAVE_TO_CSB_MULTIPLE) {
            Set<String> services = prefs.getStringSet("ScanSaveCSBCloud", null);
            if (services == null) {
                Log.d(TAG, "no services is selected.");
                throw new CSBException(null, -1);
            }
            for (String service : services) {
                sendMultipartRequest(scanDocs, ocr, service);
            }
            return true;
        } else {
            sendMultipartRequest(scanDocs, ocr, serviceid);
            return true;
        }
    }

    /**
     * Takes everything after the last dot, without the dot; "/sdcard/a.jpg" gives "jpg", and a
     * path with no dot returns the whole path because lastIndexOf yields -1.
     */
    private String getExtension(File file) {
        String fullPath = file.getPath();
        return fullPath.substring(fullPath.lastIndexOf(".") + 1,
                fullPath.length());
    }

    private void sendMultipartRequest(File[] scanDocs, CSBOCRScan ocr,
            String serviceid) throws CSBException {

        // One loopback decision applies to every file in the batch.
        boolean isLoopback = ocr.isLoopback();

        // To make sure we have a default container
        if (!isLoopback) {
            // Only the parameter is reassigned, not the field, but the containerid field is
            // overwritten here, with the root container as its default.
            if (serviceid == null) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                serviceid = prefs.getString("ScanSaveCSBCloud_Service", null);
                containerid = prefs.getString("ScanSaveCSBCloud_Container",
                        "CSB_ROOT_CONTAINER");
            }
            // Called on the root container before any upload; its return value is not used.
            getDocuments(serviceid, "CSB_ROOT_CONTAINER");
        }

        for (File f : scanDocs) {
            if (isLoopback) {
                uploadOcrLoopback(f.getPath(), ocr);
            } else {
                // The post data stays empty, so the request carries only the file part named
                // "upload-file".
                List<NameValuePair> postData = new ArrayList<NameValuePair>();
                // upload file
                HttpMultipartRequest request = new HttpMultipartRequest(
                        createUploadUrl(serviceid), postData, "upload-file",
                        f.getPath());
                request.setOCR(ocr);
                String response = request.send();
                Log.i(TAG, "upload completed. response:" + response);
            }
        }
    }

    /**
     * Upload an OCR Scanned document when using the loop back way.
     */
    private void uploadOcrLoopback(String path, CSBOCRScan aScan)
            throws CSBException {
        // Same extension rule as getExtension; it selects the convenience upload URL and, later,
        // the content type.
        String extension = path.substring(path.lastIndexOf(".") + 1);
        // A null URL ends in the CSBException thrown in the else branch.
        String uploadDocUrl = getConveniencePrintUploadUrl(extension);
        try {
            if (uploadDocUrl != null) {
                if (!uploadConveniencePrintDocuments(path,
                        uploadDocUrl)) {
                    throw new CSBException(null, -1);
                }
                Uri.Builder uriBuilder = createUriBuilder();
                uriBuilder.path(PATH_PROCESSORS);
                setDeviceIdAndLocation(uriBuilder, true);

                JSONObject ocrJson = aScan.createOcrJSON();

                JSONObject job = new JSONObject();
                job.put("dataReference", uploadDocUrl);
                job.put("documentProcess", ocrJson);

                // Upload file and execution
                HttpStartConvertRequest conn = new HttpStartConvertRequest(
                        uriBuilder.build().toString(), null, "request.json", job
                                .toString().replaceAll("\\\\/", "/"));

                String result = conn.send();
                if (result != null) {
                    JSONObject json = new JSONObject(result);
                    // A missing taskId raises JSONException, which is reported below as a
                    // CSBException to the caller.
                    String taskId = (String) json.get("taskId");

                    if (taskId != null) {
                        // Polls until a terminal status. Only the processing status waits 3
                        // seconds; any other unlisted status polls again at once. A cancel ends
                        // the loop and the method returns without error.
                        while (!mIsCanceled) {
                            int convenictionStatus = getConvertStatus(taskId);
                            if (convenictionStatus == CONVENI_STATUS_READY) {
                                String reTrieveUrl = getConvenienceDocUrl(taskId);
                                Log.i(TAG, "Got converted URL:" + reTrieveUrl);
                                // Download the converted document

                                String oriDocName = path.substring(path
                                        .lastIndexOf("/") + 1);
                                // Strips the extension from the file name, so "scan1.jpg" becomes
                                // "scan1" before the OCR extension is appended; the name must
                                // contain a dot.
                                String trans = oriDocName.substring(0, oriDocName
                                        .lastIndexOf("."));

                                // Format with the converted OCR local file.
                                trans = trans + aScan.getFileExtension();

                                // The returned path is null when the download fails.
                                String returnPath = downloadFileFromURL(
                                        reTrieveUrl, trans);

                                Log.i(TAG, "Got doc:" + returnPath);
                                // Returns after the first ready status; a failed download is an error.
                                if (returnPath == null) {
                                    throw new CSBException(null, -1);
                                }
                                return;
                            } else if (convenictionStatus == CONVENI_STATUS_PROCESSING) {
                                try {
                                    // An interrupt is only logged, so polling continues until
                                    // cancel or a terminal status.
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else if (convenictionStatus == CONVENI_STATUS_ERROR) {
                                throw new CSBException(null, -1);
                            }
                        }
                    }
                }
            } else {
                throw new CSBException(null, -1);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new CSBException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new CSBException(null, -1);
        }
    }

    /**
     * Saves the URL's body under DellScans on external storage, replacing any file with the same
     * name. Returns the saved path, or null on any failure, including a non-200 response.
     */
    private String downloadFileFromURL(String urlStr, String docName) {
        InputStream in = null;
        FileOutputStream fout = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        String refUrl = null;
        String ExternalSDK = Environment.getExternalStorageDirectory()
                .getPath();
        try {
            URL url = new URL(urlStr);
            File oDir = new File(ExternalSDK + "/DellScans");
            if (!oDir.exists()) {
                // mkdir creates only the last level, so the external storage root must already
                // exist.
                oDir.mkdir();
            }
            File oFile = new File(oDir, docName);
            if (oFile.exists()) {
                oFile.delete();
            }
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
            urlConnection.setReadTimeout(TIMEOUT_READ);

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int httpStatus = urlConnection.getResponseCode();
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                dis = new DataInputStream(in);
                fout = new FileOutputStream(oFile.getPath());
                dos = new DataOutputStream(new BufferedOutputStream(fout));

                // Buffer for reading data data from InputStream
                byte[] buffer = new byte[4096];
                int reading = 0;

                while (-1 != (reading = dis.read(buffer))) {
                    dos.write(buffer, 0, reading);
                }
                refUrl = oFile.getPath();
            } else {
                // A non-200 status is turned into a generic exception so the catch below leaves
                // refUrl null.
                throw new Exception();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();

        } catch (ProtocolException e2) {
            e2.printStackTrace();

        } catch (MalformedURLException urle) {
            urle.printStackTrace();

        } catch (IOException io) {
            io.printStackTrace();

        } catch (Exception exp) {
            exp.printStackTrace();

        } finally {
            // Each stream is closed in its own try, so one close failure does not keep the others
            // open.
            try {
                if (null != dis)
                    dis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (null != dos)
                    dos.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            try {
                if (null != in)
                    in.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            try {
                if (null != fout)
                    fout.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }

        return refUrl;
    }

    /**
     * Stops the loopback status polling and the PUT copy loop, and stays in effect for the
     * instance's lifetime.
     */
    public void cancelCoveniUpload() {
        mIsCanceled = true;
    }

    /**
     * PUTs the raw file bytes with a content type derived from its extension. Returns false for an
     * unknown type or any status other than 200; IOExceptions propagate to the caller after
     * cleanup.
     */
    public boolean uploadConveniencePrintDocuments(String uploadFilePath,
            String urlStr) throws IOException {
        File uploadFileHandler = new File(uploadFilePath);
        // 1 MiB chunk for streaming the file to the connection.
        int maxBufferSize = 1 * 1024 * 1024;
        byte[] buffer = new byte[maxBufferSize];
        boolean finished = false;

        URL url = new URL(urlStr);
        String type = null;
        HttpURLConnection con = null;
        OutputStream os = null;
        FileInputStream fis = null;
        try {
            String extension = uploadFilePath.substring(uploadFilePath
                    .lastIndexOf(".") + 1);
            type = getContentType(extension);

            if (type == null) {
                return false;
            }

            fis = new FileInputStream(uploadFileHandler);

            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(TIMEOUT_CONNECT);
            con.setReadTimeout(TIMEOUT_READ);
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", type);
            // Fixed-length streaming sends the file size up front, so the body written must match
            // the file length.
            con.setFixedLengthStreamingMode((int) uploadFileHandler.length());

            con.connect();

            os = con.getOutputStream();

            int readedByte = 0;

            // Stops at end of file or as soon as a cancel is seen; a cancel therefore leaves the
            // body shorter than the declared length.
            while (!mIsCanceled && ((readedByte = fis.read(buffer)) > 0)) {
                os.write(buffer, 0, readedByte);
                os.flush();
            }

            int statusCode = con.getResponseCode();
            if (statusCode == 200) {
                finished = true;
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }

            if (con != null) {
                con.disconnect();
            }
        }

        return finished;
    }

    /**
     * Targets the current containerid of the given service, which is why sendMultipartRequest may
     * update containerid before uploading.
     */
    private String createUploadUrl(String serviceid) {
        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path("/CSB_RS/container");
        uriBuilder.appendQueryParameter("service", serviceid);
        uriBuilder.appendQueryParameter("id", containerid);
        setDeviceIdAndLocation(uriBuilder, true);
        return uriBuilder.toString();
    }

    /**
     * False when a service is chosen; otherwise true only when ScanOCRFileType is "off", which is
     * also its default.
     */
    public boolean isSaveLocalWithoutLoopback() {
        if (serviceid != null) {

            return false;
        } else {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String enableOCR = prefs.getString("ScanOCRFileType", "off");

            if (!enableOCR.equals("off")) {
                return false;
            }
            return true;
        }
    }

    /* Convert bitmap to PDF format using framework */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private File[] convertToPDF(File[] scanDocs) {
        // Every page goes into a single PDF, returned as a one-element array.
        File[] ret = new File[1];
        String path = scanDocs[0].getPath();
        // Cuts at the last hyphen when the path contains one, otherwise at the extension;
        // "/x/scan-2.jpg" and "/x/scan.jpg" both become "/x/scan.pdf".
        if (path.indexOf("-") > 0) {
            path = path.substring(0, path.lastIndexOf("-")) + ".pdf";
        } else {
            path = path.substring(0, path.lastIndexOf(".")) + ".pdf";
        }
        File targetFile = new File(path);
        FileOutputStream pdfOut = null;
        FileInputStream in = null;
        PdfDocument document = null;
        try {
            // An existing PDF at the target path is returned as is, without re-rendering.
            if (targetFile.exists()) {
                ret[0] = targetFile;
                return ret;
            } else {
                // Create new PDF
                targetFile.createNewFile();
            }
            // Create a new document
            document = new PdfDocument();

            // Page size comes from CSBScan
            CSBScan dummy = new CSBScan(context);
            int index = 1;

            for (File f : scanDocs) {
                in = new FileInputStream(f);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Files that BitmapFactory cannot decode are skipped without adding a page.
                if (bitmap != null) {
                    // A mutable copy is drawn, then recycled once its page is finished.
                    bitmap = bitmap.copy(bitmap.getConfig(), true);
                    if (bitmap != null) {
                        int bmWidth = bitmap.getWidth();
                        int bmHeight = bitmap.getHeight();
                        Rect srcRect = new Rect(0, 0, bmWidth, bmHeight);
                        PdfDocument.PageInfo page = null;
                        Rect dstRect;
                        // Portrait or square bitmaps get the CSBScan width by height page, and
                        // landscape bitmaps get it swapped. The bitmap is scaled to fill dstRect,
                        // so a 1000x1400 image on a 1700x2200 page stretches to the full page.
                        if (bmWidth <= bmHeight) {
                            page = new PdfDocument.PageInfo.Builder(dummy.getWidth(),
                                    dummy.getHeight(), index).create();
                            dstRect = new Rect(0, 0, dummy.getWidth(),
                                    dummy.getHeight());
                        } else {
                            page = new PdfDocument.PageInfo.Builder(dummy.getHeight(),
                                    dummy.getWidth(), index).create();
                            dstRect = new Rect(0, 0, dummy.getHeight(),
                                    dummy.getWidth());
                        }
                        PdfDocument.Page pdfPage = document.startPage(page);
                        Canvas canvas = pdfPage.getCanvas();

                        canvas.drawBitmap(bitmap, srcRect, dstRect, null);

                        bitmap.recycle();
                        document.finishPage(pdfPage);
                    }
                }
                // Each input stream is closed after its page; the finally block covers a stream
                // left open by an exception.
                in.close();
            }

            // Write the content to the file
            pdfOut = new FileOutputStream(targetFile);
            // The document is written only after every file has been rendered.
            document.writeTo(pdfOut);

            // close the document
            document.close();
            ret[0] = targetFile;
            return ret;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (pdfOut != null) {
                try {
                    pdfOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Util.close(in);
            // Also closes the document when an exception skipped the close above.
            if (document != null) {
                try {
                    document.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        // When rendering threw, the partly written target file is removed and null is returned.
        targetFile.delete();
        return null;
    }
}

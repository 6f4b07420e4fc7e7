/*
 * Connects to the WebDAV mailbox server on a device. It lists the boxes, lists the documents in a
 * box, reads a document's details and first-page thumbnail, downloads and optionally converts a
 * document, and deletes originals on the server. Each package-level operation wraps a blocking
 * private worker in a CancelableRunnable. CBoxAccessTask queues that work on one single-thread
 * executor, so requests run one at a time in the order they were submitted. Each worker exception
 * is mapped to a fixed reason string. Results and failures reach the listener through wrappers
 * that hand the call to CMoral.callbackExecuter(). After disconnect(), new requests are refused
 * with false, and any task still queued reports "Could not connect to the device." instead of
 * running.
 */
package moral;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import moral.boxaccessmodel.CMailboxProp;
import moral.sardine.DavResource;
import moral.sardine.Sardine;
import moral.sardine.SardineFactory;
import moral.sardine.impl.XMLSerializeException;
import moral.sardine.logger.Logger;
import moral.sardine.logger.LoggerFactory;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.params.HttpConnectionParams;

class CMailboxAccesser {
    /**
     * Maps the status code of an HttpResponseException to the reason given to listeners. A code
     * that is not in the map returns null from get, and every caller turns that into "The
     * operation failed by an unexpected reason.". The map is filled once, in the static block
     * below.
     */
    private static final SparseArray<String> HTTP_STATUS_REASON_MAP = new SparseArray<String>();
    private final Context mContext;
    private final CDevice mDevice;
    /**
     * All requests from this accesser share this one worker thread, so they run strictly in the
     * order queued. A long file download therefore delays any mailbox or document listing queued
     * after it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because disconnect() writes it on the caller's thread while CBoxAccessTask reads it
     * on the executor thread. Nothing in this class sets it back to false, so disconnecting is
     * one-way for this instance.
     */
    private volatile boolean mDisconnected = false;

    static {
        // Runs when the class is first loaded, so the logger is installed with Sardine's
        // LoggerFactory before any client below is created.
        LoggerFactory.setLogger(new CWebDAVLogger());

        HTTP_STATUS_REASON_MAP.put(401, "The authorization failed.");
        HTTP_STATUS_REASON_MAP.put(404, "The target component is not found.");
        HTTP_STATUS_REASON_MAP.put(500, "An internal server error occurred.");
        HTTP_STATUS_REASON_MAP.put(501, "The operation is not supported on the device.");
        HTTP_STATUS_REASON_MAP.put(503, "The operation is not available temporarily.");
    }

    CMailboxAccesser(final Context context, final CDevice device) {
        mContext = context;
        mDevice = device;
    }

    /**
     * Sends a WebDAV DELETE for the path. It builds a fresh Sardine client with the connection
     * timeout, read timeout and credentials for this device and password. A failure surfaces as an
     * IOException subclass, which the task wrappers sort into listener reasons.
     */
    private void davDelete(final String path, final String password) throws IOException {
        final Sardine sardine = SardineFactory.begin();
        // The interval is in seconds and HttpConnectionParams expects milliseconds, so a setting
        // of 30 becomes 30000 for both the connect timeout and the socket read timeout.
        HttpConnectionParams.setConnectionTimeout(sardine.getHttpParams(), CMoral.instance().connectionTimeoutInterval() * 1000);
        HttpConnectionParams.setSoTimeout(sardine.getHttpParams(), CMoral.instance().connectionTimeoutInterval() * 1000);
        sardine.setCredentialsProvider(new CMailboxCredentialsProvider(mDevice, password));
        sardine.delete(pathToUri(path));
    }

    /**
     * Opens a GET stream for the path. It uses the file-transfer timeout instead of the connection
     * timeout because the body can be a whole document. The caller owns the returned stream and
     * must close it. A non-null singlePage is sent as the X-Singlepage header; getThumbnailImage
     * passes "Thumbnail", and retrieveFile passes null to get the full file.
     */
    private InputStream davGet(final String path, final String password, final String singlePage) throws IOException {
        final Sardine sardine = SardineFactory.begin();
        HttpConnectionParams.setConnectionTimeout(sardine.getHttpParams(), CMoral.instance().fileTransferTimeoutInterval() * 1000);
        HttpConnectionParams.setSoTimeout(sardine.getHttpParams(), CMoral.instance().fileTransferTimeoutInterval() * 1000);
        sardine.setCredentialsProvider(new CMailboxCredentialsProvider(mDevice, password));

        final InputStream inputStream;
        if (singlePage != null) {
            final Map<String, String> headers = new HashMap<String, String>();
            headers.put("X-Singlepage", singlePage);
            inputStream = sardine.get(pathToUri(path), headers);
        } else {
            inputStream = sardine.get(pathToUri(path));
        }
        return inputStream;
    }

    /**
     * Overload with no box password, used by getMailboxes to list the /dav/ root.
     */
    private List<DavResource<CMailboxProp>> davPropFind(final String path) throws IOException {
        return davPropFind(path, null);
    }

    /**
     * Runs a PROPFIND and parses each entry's properties into CMailboxProp. Callers rely on the
     * listing holding the requested resource as well as its direct children. getRoughDocuments
     * reads the box's own entry for its delete-after-get flag, and getDetailInformation looks for
     * the entry whose href equals the requested path.
     */
    private List<DavResource<CMailboxProp>> davPropFind(final String path, final String password) throws IOException {
        final Sardine sardine = SardineFactory.begin();
        HttpConnectionParams.setConnectionTimeout(sardine.getHttpParams(), CMoral.instance().connectionTimeoutInterval() * 1000);
        HttpConnectionParams.setSoTimeout(sardine.getHttpParams(), CMoral.instance().connectionTimeoutInterval() * 1000);
        sardine.setCredentialsProvider(new CMailboxCredentialsProvider(mDevice, password));

        // Depth 1 returns the resource and its immediate members only, not deeper levels such as a
        // document's thumbnail folder contents.
        return sardine.list(pathToUri(path), 1, CMailboxProp.class);
    }

    /**
     * Deletes the original TIFF stored for the document. For example, box 3 and document 12 give
     * the path /dav/box-3/12.tif.
     */
    private void deleteOriginal(final CDocument document) throws IOException {
        davDelete("/dav/box-" + document.boxID() + "/" + document.documentID() + ".tif", document.password());
    }

    /**
     * Returns whether the post-download delete succeeded. The IOException is only logged as a
     * warning, so a failed delete never turns a successful download into a failure. retrieveFile
     * reports the result through the originalDeleted flag instead.
     */
    private boolean doDeleteAfterGet(final String documentUrlPath, final String password) {
        try {
            davDelete(documentUrlPath, password);
            return true;
        } catch (final IOException e) {
            CLog.w(e.getMessage(), e);
        }

        return false;
    }

    /**
     * Runs a PROPFIND on the document's .tif and keeps only the entry whose href path equals the
     * request exactly, because the listing can contain other entries. If no entry matches, it
     * throws CGetResourceFailedException. The thumbnail download that follows cannot throw; when
     * it fails, the document gets a null thumbnail path and still receives its details.
     */
    private void getDetailInformation(final String thumbnailImageStoragePath, final CDocument document) throws CGetResourceFailedException, IOException {
        final String path = "/dav/box-" + document.boxID() + "/" + document.documentID() + ".tif";
        DavResource<CMailboxProp> resource = null;

        // The first exact match wins, and any later entries are ignored.
        for (final DavResource<CMailboxProp> r : davPropFind(path, document.password())) {
            if (path.equals(r.getHref().getPath())) {
                resource = r;
                break;
            }
        }

        if (resource == null) {
            throw new CGetResourceFailedException();
        }

        // A null or empty storage path means no thumbnail is wanted, so no extra GET is made.
        if (thumbnailImageStoragePath != null && thumbnailImageStoragePath.length() != 0) {
            document.setDetailInformation(resource, getThumbnailImage(thumbnailImageStoragePath, document.boxID(), document.documentID(), document.password()));
        } else {
            document.setDetailInformation(resource, null);
        }
    }

    /**
     * Lists /dav/ and makes a CMailbox for each child named box-<number>. For example, href
     * /dav/box-7/ becomes dav/box-7/, which splits into [dav, box-7]. That has length 2 and is
     * kept. The root /dav/ splits into [dav], length 1, and is skipped. String.split drops
     * trailing empty parts, so the trailing slash adds no segment.
     */
    private List<IMailbox> getMailboxes() throws IOException {
        final List<IMailbox> mailboxes = new ArrayList<IMailbox>();

        for (final DavResource<CMailboxProp> resource : davPropFind("/dav/")) {
            final String relativePath = resource.getHref().getPath().replaceFirst("^/", "");
            final String[] paths = relativePath.split("/");

            if (paths.length <= 1) {
                continue;
            }

            final int boxID;
            final String displayName;

            try {
                // A name of "box-7" gives 7. Any name that does not parse as an integer once the
                // box- prefix is removed is skipped quietly rather than failing the listing.
                boxID = Integer.parseInt(resource.getName().replaceFirst("^box-", ""));
            } catch (final NumberFormatException e) {
                continue;
            }

            // The displayname property may be absent, and then the mailbox is created with a null
            // display name.
            if (resource.getProp() != null && resource.getProp().getDisplayname() != null) {
                displayName = resource.getProp().getDisplayname().getText();
            } else {
                displayName = null;
            }

            mailboxes.add(new CMailbox(this, boxID, displayName));
        }

        return mailboxes;
    }

    /**
     * Lists /dav/box-<id>/ and makes a CDocument for each numeric .tif child. The box entry splits
     * into two segments, such as [dav, box-3], and a document into three, such as [dav, box-3,
     * 12.tif]. The delete-after-get flag is copied into each document when it is created. A
     * document that appears in the listing before the box entry is therefore built with the
     * starting value false.
     */
    private List<IDocument> getRoughDocuments(final int boxID, final String password) throws IOException {
        final List<IDocument> documents = new ArrayList<IDocument>();
        boolean deleteAfterGet = false;

        for (final DavResource<CMailboxProp> resource : davPropFind("/dav/box-" + boxID + "/", password)) {
            final String relativePath = resource.getHref().getPath().replaceFirst("^/", "");
            final String[] paths = relativePath.split("/");

            // Guards against hrefs shallower than the box itself, such as the /dav/ root, which
            // have no place in a document list.
            if (paths.length < 2) {
                continue;
            }

            // The box entry itself carries the delete-after-get setting for its documents
            if (paths.length == 2) {
                // Each check guards the next, so a missing prop, a missing property or empty text
                // all give false, and booleanValue is read only when there is text to parse.
                deleteAfterGet = resource.getProp() != null &&
                        resource.getProp().deleteAfterGet() != null &&
                        resource.getProp().deleteAfterGet().text().length() > 0 &&
                        resource.getProp().deleteAfterGet().booleanValue();
                continue;
            }

            // Sub-collections such as a document's own folder are skipped by their content type,
            // so only file entries go on to the ID parse.
            if ("httpd/unix-directory".equals(resource.getContentType())) {
                continue;
            }

            final int documentID;
            final String displayName;

            try {
                // A name of "12.tif" gives 12. A numeric name without the suffix also parses, and
                // any non-numeric name is skipped.
                documentID = Integer.parseInt(resource.getName().replaceFirst("\\.tif$", ""));
            } catch (final NumberFormatException e) {
                continue;
            }

            if (resource.getProp() != null && resource.getProp().getDisplayname() != null) {
                displayName = resource.getProp().getDisplayname().getText();
            } else {
                displayName = null;
            }

            // Every document shares this accesser and the box password, so its later detail,
            // download and delete calls come back through the same serial executor.
            documents.add(new CDocument(this, mContext, boxID, password, documentID, displayName, deleteAfterGet));
        }

        return documents;
    }

    /**
     * Downloads the first-page thumbnail to a local file and returns its path, or null. For box 3
     * and document 12, it fetches /dav/box-3/12/thumbnail/12-1.jpg and writes it to
     * <storage>/12_1.jpg. Any IOException while reading, writing or closing is logged, and the
     * result becomes null, so the caller gets either a usable path or nothing.
     */
    private String getThumbnailImage(final String thumbnailImageStoragePath, final int boxID, final int documentID, final String password) {
        final String documentUrlPath = "/dav/box-" + boxID + "/" + documentID + "/thumbnail/" + documentID + "-1.jpg";
        final File thumbnailImage = new File(thumbnailImageStoragePath, documentID + "_1.jpg");
        String filePath = thumbnailImage.getPath();

        InputStream is = null;
        OutputStream os = null;

        try {
            is = davGet(documentUrlPath, password, "Thumbnail");
            os = new FileOutputStream(thumbnailImage);

            int b;

            // Copies one byte at a time until read returns -1 at the end of the stream.
            while ((b = is.read()) >= 0) {
                os.write(b);
            }
        } catch (final IOException e) {
            CLog.w(e.getMessage(), e);
            // A null return lets getDetailInformation pass a missing thumbnail to
            // setDetailInformation without failing the whole request.
            filePath = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    CLog.e(e.getMessage(), e);
                    filePath = null;
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e) {
                    CLog.e(e.getMessage(), e);
                    filePath = null;
                }
            }
        }

        return filePath;
    }

    /**
     * Turns a server path into an http URI on the device's address and WebDAV port, so every
     * request in this class targets the same device.
     */
    private String pathToUri(final String path) {
        return CURI.create("http", mDevice.address(), mDevice.webDAVPort(), path).toStringForHttpRequest();
    }

    /**
     * Downloads the document's original TIFF and returns whether the server copy was then deleted.
     * For the format "TIFF/Multi", the file is written straight into the storage folder as
     * <id>.tif. For any other format, it is downloaded into a temporary folder and converted into
     * the storage folder by CFileManager, which returns the output paths or null. The delete is
     * attempted only after the file is stored or converted, so a failed conversion never loses the
     * server's copy.
     */
    private boolean retrieveFile(final CDocument document, final String fileStoragePath, final boolean deleteAfterGet, final String fileFormat) throws CFileConvertException, IOException {
        final String documentUrlPath = "/dav/box-" + document.boxID() + "/" + document.documentID() + ".tif";
        boolean deleted = false;
        InputStream is = null;
        OutputStream os = null;
        CTempDirectory tempDirectory = null;

        try {
            final File originalFile;

            // The format string is compared exactly, so any other value, including null, takes the
            // conversion path.
            if ("TIFF/Multi".equals(fileFormat)) {
                originalFile = new File(fileStoragePath, document.documentID() + ".tif");
            } else {
                tempDirectory = CTempDirectory.create(mContext);
                originalFile = new File(tempDirectory.directory(), document.documentID() + ".tif");
            }

            is = davGet(documentUrlPath, document.password(), null);
            os = new FileOutputStream(originalFile);

            int b;

            while ((b = is.read()) >= 0) {
                os.write(b);
            }

            final List<String> filePaths;

            if ("TIFF/Multi".equals(fileFormat)) {
                filePaths = new ArrayList<String>();
                filePaths.add(originalFile.getPath());
            } else {
                filePaths = CFileManager.convertFileFormat("TIFF/Multi", originalFile, fileFormat, new File(fileStoragePath));
            }

            // A null result from the conversion is reported as CFileConvertException, which the
            // task maps to "Could not convert file format.".
            if (filePaths == null) {
                throw new CFileConvertException();
            }

            // Failure here only makes deleted false and does not throw, so the document still
            // counts as retrieved.
            if (deleteAfterGet) {
                deleted = doDeleteAfterGet(documentUrlPath, document.password());
            }

            // The paths are set only after every step succeeded. On any failure, the task wrapper
            // clears them with setFilePaths(null).
            document.setFilePaths(filePaths);
        } finally {
            // The temporary folder is removed on both success and failure. A close failure on
            // either stream propagates as an IOException to the task wrapper.
            if (tempDirectory != null) {
                tempDirectory.remove();
            }

            if (is != null) {
                is.close();
            }

            if (os != null) {
                os.close();
            }
        }

        return deleted;
    }

    /**
     * Each wrapper returns a listener whose methods capture their arguments and post the real call
     * to CMoral.callbackExecuter(), rather than calling the listener on the executor thread. Lists
     * are passed by reference, not copied.
     */
    private IDocumentDeletionListener runAtCallbackThread(final IDocumentDeletionListener listener) {
        return new IDocumentDeletionListener() {
            @Override
            public void onDocumentDeleted(final int documentID) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDocumentDeleted(documentID);
                    }
                });
            }

            @Override
            public void onFailed(final int documentID, final String reason) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(documentID, reason);
                    }
                });
            }
        };
    }

    /**
     * Same hand-off for detail-information results.
     */
    private IDocumentInformationListener runAtCallbackThread(final IDocumentInformationListener listener) {
        return new IDocumentInformationListener() {
            @Override
            public void onFailed(final int documentID, final String reason) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(documentID, reason);
                    }
                });
            }

            @Override
            public void onInformationReceived(final int documentID) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInformationReceived(documentID);
                    }
                });
            }
        };
    }

    /**
     * Same hand-off for document listings; the documents list is passed as built by
     * getRoughDocuments.
     */
    private IDocumentsListener runAtCallbackThread(final IDocumentsListener listener) {
        return new IDocumentsListener() {
            @Override
            public void onDocuments(final int boxID, final List<IDocument> documents) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDocuments(boxID, documents);
                    }
                });
            }

            @Override
            public void onFailed(final int boxID, final String reason) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(boxID, reason);
                    }
                });
            }
        };
    }

    /**
     * Same hand-off for file retrieval results, including the originalDeleted flag.
     */
    private IFileListener runAtCallbackThread(final IFileListener listener) {
        return new IFileListener() {
            @Override
            public void onFailed(final int documentID, final String reason) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(documentID, reason);
                    }
                });
            }

            @Override
            public void onFileStored(final int documentID, final List<String> filePaths, final boolean originalDeleted) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFileStored(documentID, filePaths, originalDeleted);
                    }
                });
            }
        };
    }

    /**
     * Same hand-off for mailbox listings.
     */
    private IMailboxesListener runAtCallbackThread(final IMailboxesListener listener) {
        return new IMailboxesListener() {
            @Override
            public void onFailed(final String reason) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(reason);
                    }
                });
            }

            @Override
            public void onMailboxes(final List<IMailbox> mailboxes) {
                CMoral.callbackExecuter().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMailboxes(mailboxes);
                    }
                });
            }
        };
    }

    /**
     * Records a "Mailbox" service log entry with the device address and the phone model. Every
     * Throwable is caught and logged as a warning, so a logging failure can never change the
     * result sent to the listener. Only deleteOriginal and retrieveFile write these entries.
     */
    private void writeServiceLog(final String result) {
        try {
            CLog.writeServiceLog("Mailbox", mDevice.address(), Build.MODEL, result);
        } catch (Throwable e) {
            CLog.w(e.getMessage(), e);
        }
    }

    /**
     * Queues the deletion of the document's original and returns false without queuing when
     * already disconnected. The order of the catch clauses matters. HttpResponseException,
     * SocketException, NoHttpResponseException and InterruptedIOException are all IOExceptions, so
     * the more specific clauses must come first. Java's SocketTimeoutException is an
     * InterruptedIOException, so read timeouts land in the timeout branch.
     */
    boolean deleteOriginal(final CDocument document, final IDocumentDeletionListener listener) {
        return new CBoxAccessTask(new CancelableRunnable() {
            @Override
            public void run() {
                try {
                    deleteOriginal(document);
                } catch (final HttpResponseException e) {
                    writeServiceLog("Failed");

                    // For example, a 401 gives "The authorization failed.". An unmapped code such
                    // as 403 gives null, so the full exception and status code are logged and the
                    // generic reason is sent.
                    final String message = HTTP_STATUS_REASON_MAP.get(e.getStatusCode());

                    if (message == null) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage() + ": " + e.getStatusCode(), e);
                        runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                        return;
                    }

                    CLog.e(message);
                    runAtCallbackThread(listener).onFailed(document.documentID(), message);
                    return;
                } catch (final SocketException e) {
                    writeServiceLog("Failed");
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "Could not connect to the device.");
                    return;
                } catch (final NoHttpResponseException e) {
                    writeServiceLog("Failed");
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "Could not connect to the device.");
                    return;
                } catch (final InterruptedIOException e) {
                    writeServiceLog("Failed");
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("The connection timed out.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The connection timed out.");
                    return;
                } catch (final XMLSerializeException e) {
                    // An XMLSerializeException is checked for a timeout anywhere in its cause
                    // chain, such as a read timing out while the response was being parsed. If one
                    // is found, the loop stops with cause pointing at it, so the "Caused by" log
                    // below never sees null. If none is found, message stays null and the generic
                    // branch is used.
                    String message = null;
                    Throwable cause = e;

                    while (cause != null) {
                        if (cause instanceof InterruptedIOException) {
                            message = "The connection timed out.";
                            break;
                        }
                        cause = cause.getCause();
                    }

                    writeServiceLog("Failed");

                    if ("The connection timed out.".equals(message)) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage());
                        CLog.e("Caused by: " + cause.getClass().getName() + ": " + cause.getMessage());
                        CLog.e("The connection timed out.");
                        runAtCallbackThread(listener).onFailed(document.documentID(), "The connection timed out.");
                        return;
                    }

                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                    return;
                } catch (final Throwable e) {
                    writeServiceLog("Failed");
                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                    return;
                }

                // Reached only when no catch clause returned, which means the DELETE completed.
                writeServiceLog("Completed");
                runAtCallbackThread(listener).onDocumentDeleted(document.documentID());
            }

            @Override
            public void cancel() {
                // Runs instead of run() when disconnect() was called while this task waited in the
                // queue, so the listener still gets a failure rather than silence.
                runAtCallbackThread(listener).onFailed(document.documentID(), "Could not connect to the device.");
            }
        }).startWithCheck();
    }

    /**
     * Does not stop a task that is already running. It only makes later requests return false and
     * makes queued tasks call cancel() when they reach the front of the queue.
     */
    void disconnect() {
        mDisconnected = true;
    }

    /**
     * Queues the fetch of details and an optional thumbnail for the document, with the same error
     * mapping as deleteOriginal but no service log. Returns false without queuing when
     * disconnected.
     */
    boolean getDetailInformation(final String thumbnailImageStoragePath, final CDocument document, final IDocumentInformationListener listener) {
        return new CBoxAccessTask(new CancelableRunnable() {
            @Override
            public void run() {
                try {
                    getDetailInformation(thumbnailImageStoragePath, document);
                } catch (final CGetResourceFailedException e) {
                    // A PROPFIND that completed but did not contain the document's path is
                    // reported as an unexpected failure rather than as a missing resource.
                    CLog.e(e.getMessage());
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                    return;
                } catch (final HttpResponseException e) {
                    final String message = HTTP_STATUS_REASON_MAP.get(e.getStatusCode());

                    if (message == null) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage() + ": " + e.getStatusCode(), e);
                        runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                        return;
                    }

                    CLog.e(message);
                    runAtCallbackThread(listener).onFailed(document.documentID(), message);
                    return;
                } catch (final SocketException e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "Could not connect to the device.");
                    return;
                } catch (final NoHttpResponseException e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "Could not connect to the device.");
                    return;
                } catch (final InterruptedIOException e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("The connection timed out.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The connection timed out.");
                    return;
                } catch (final XMLSerializeException e) {
                    String message = null;
                    Throwable cause = e;

                    while (cause != null) {
                        if (cause instanceof InterruptedIOException) {
                            message = "The connection timed out.";
                            break;
                        }
                        cause = cause.getCause();
                    }

                    if ("The connection timed out.".equals(message)) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage());
                        CLog.e("Caused by: " + cause.getClass().getName() + ": " + cause.getMessage());
                        CLog.e("The connection timed out.");
                        runAtCallbackThread(listener).onFailed(document.documentID(), "The connection timed out.");
                        return;
                    }

                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                    return;
                } catch (final Throwable e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                    return;
                }

                runAtCallbackThread(listener).onInformationReceived(document.documentID());
            }

            @Override
            public void cancel() {
                runAtCallbackThread(listener).onFailed(document.documentID(), "Could not connect to the device.");
            }
        }).startWithCheck();
    }

    /**
     * Queues the mailbox listing at the /dav/ root, which is sent without a box password, and
     * returns false without queuing when disconnected.
     */
    boolean getMailboxes(final IMailboxesListener listener) {
        return new CBoxAccessTask(new CancelableRunnable() {
            @Override
            public void run() {
                final List<IMailbox> mailboxes;

                try {
                    mailboxes = getMailboxes();
                } catch (final HttpResponseException e) {
                    final String message = HTTP_STATUS_REASON_MAP.get(e.getStatusCode());

                    if (message == null) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage() + ": " + e.getStatusCode(), e);
                        runAtCallbackThread(listener).onFailed("The operation failed by an unexpected reason.");
                        return;
                    }

                    CLog.e(message);
                    runAtCallbackThread(listener).onFailed(message);
                    return;
                } catch (final SocketException e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed("Could not connect to the device.");
                    return;
                } catch (final NoHttpResponseException e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed("Could not connect to the device.");
                    return;
                } catch (final InterruptedIOException e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("The connection timed out.");
                    runAtCallbackThread(listener).onFailed("The connection timed out.");
                    return;
                } catch (final XMLSerializeException e) {
                    String message = null;
                    Throwable cause = e;

                    while (cause != null) {
                        if (cause instanceof InterruptedIOException) {
                            message = "The connection timed out.";
                            break;
                        }
                        cause = cause.getCause();
                    }

                    if ("The connection timed out.".equals(message)) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage());
                        CLog.e("Caused by: " + cause.getClass().getName() + ": " + cause.getMessage());
                        CLog.e("The connection timed out.");
                        runAtCallbackThread(listener).onFailed("The connection timed out.");
                        return;
                    }

                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed("The operation failed by an unexpected reason.");
                    return;
                } catch (final Throwable e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed("The operation failed by an unexpected reason.");
                    return;
                }

                runAtCallbackThread(listener).onMailboxes(mailboxes);
            }

            @Override
            public void cancel() {
                runAtCallbackThread(listener).onFailed("Could not connect to the device.");
            }
        }).startWithCheck();
    }

    /**
     * Queues the document listing for one box, using that box's password. Every reason sent to the
     * listener carries boxID so the caller can tell which box failed.
     */
    boolean getRoughDocuments(final int boxID, final String password, final IDocumentsListener listener) {
        return new CBoxAccessTask(new CancelableRunnable() {
            @Override
            public void run() {
                final List<IDocument> documents;

                try {
                    documents = getRoughDocuments(boxID, password);
                } catch (final HttpResponseException e) {
                    final String message = HTTP_STATUS_REASON_MAP.get(e.getStatusCode());

                    if (message == null) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage() + ": " + e.getStatusCode(), e);
                        runAtCallbackThread(listener).onFailed(boxID, "The operation failed by an unexpected reason.");
                        return;
                    }

                    CLog.e(message);
                    runAtCallbackThread(listener).onFailed(boxID, message);
                    return;
                } catch (final SocketException e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed(boxID, "Could not connect to the device.");
                    return;
                } catch (final NoHttpResponseException e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed(boxID, "Could not connect to the device.");
                    return;
                } catch (final InterruptedIOException e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("The connection timed out.");
                    runAtCallbackThread(listener).onFailed(boxID, "The connection timed out.");
                    return;
                } catch (final XMLSerializeException e) {
                    String message = null;
                    Throwable cause = e;

                    while (cause != null) {
                        if (cause instanceof InterruptedIOException) {
                            message = "The connection timed out.";
                            break;
                        }
                        cause = cause.getCause();
                    }

                    if ("The connection timed out.".equals(message)) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage());
                        CLog.e("Caused by: " + cause.getClass().getName() + ": " + cause.getMessage());
                        CLog.e("The connection timed out.");
                        runAtCallbackThread(listener).onFailed(boxID, "The connection timed out.");
                        return;
                    }

                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed(boxID, "The operation failed by an unexpected reason.");
                    return;
                } catch (final Throwable e) {
                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed(boxID, "The operation failed by an unexpected reason.");
                    return;
                }

                runAtCallbackThread(listener).onDocuments(boxID, documents);
            }

            @Override
            public void cancel() {
                runAtCallbackThread(listener).onFailed(boxID, "Could not connect to the device.");
            }
        }).startWithCheck();
    }

    /**
     * Queues the download, conversion and optional delete of the document. Every failure branch
     * writes a "Failed" service log entry and clears the document's file paths before notifying
     * the listener, so a failed retrieval never leaves earlier paths on the document.
     */
    boolean retrieveFile(final CDocument document, final String fileStoragePath, final boolean deleteAfterGet, final String fileFormat, final IFileListener listener) {
        return new CBoxAccessTask(new CancelableRunnable() {
            @Override
            public void run() {
                final boolean deleted;

                try {
                    deleted = retrieveFile(document, fileStoragePath, deleteAfterGet, fileFormat);
                } catch (final CFileConvertException e) {
                    writeServiceLog("Failed");
                    document.setFilePaths(null);
                    CLog.e("Could not convert file format.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "Could not convert file format.");
                    return;
                } catch (final HttpResponseException e) {
                    writeServiceLog("Failed");
                    document.setFilePaths(null);

                    final String message = HTTP_STATUS_REASON_MAP.get(e.getStatusCode());

                    if (message == null) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage() + ": " + e.getStatusCode(), e);
                        runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                        return;
                    }

                    CLog.e(message);
                    runAtCallbackThread(listener).onFailed(document.documentID(), message);
                    return;
                } catch (final SocketException e) {
                    writeServiceLog("Failed");
                    document.setFilePaths(null);
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "Could not connect to the device.");
                    return;
                } catch (final NoHttpResponseException e) {
                    writeServiceLog("Failed");
                    document.setFilePaths(null);
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("Could not connect to the device.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "Could not connect to the device.");
                    return;
                } catch (final InterruptedIOException e) {
                    writeServiceLog("Failed");
                    document.setFilePaths(null);
                    CLog.e(e.getClass().getName() + ": " + e.getMessage());
                    CLog.e("The connection timed out.");
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The connection timed out.");
                    return;
                } catch (final XMLSerializeException e) {
                    String message = null;
                    Throwable cause = e;

                    while (cause != null) {
                        if (cause instanceof InterruptedIOException) {
                            message = "The connection timed out.";
                            break;
                        }
                        cause = cause.getCause();
                    }

                    writeServiceLog("Failed");
                    document.setFilePaths(null);

                    if ("The connection timed out.".equals(message)) {
                        CLog.e(e.getClass().getName() + ": " + e.getMessage());
                        CLog.e("Caused by: " + cause.getClass().getName() + ": " + cause.getMessage());
                        CLog.e("The connection timed out.");
                        runAtCallbackThread(listener).onFailed(document.documentID(), "The connection timed out.");
                        return;
                    }

                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                    return;
                } catch (final Throwable e) {
                    writeServiceLog("Failed");
                    document.setFilePaths(null);
                    CLog.e(e.getClass().getName() + ": " + e.getMessage(), e);
                    runAtCallbackThread(listener).onFailed(document.documentID(), "The operation failed by an unexpected reason.");
                    return;
                }

                // A requested delete that did not happen is logged as "Failed". The listener is
                // still told the file was stored, with originalDeleted false.
                if (deleteAfterGet && !deleted) {
                    writeServiceLog("Failed");
                } else {
                    writeServiceLog("Completed");
                }

                // Sends the paths that the worker just set on the document.
                runAtCallbackThread(listener).onFileStored(document.documentID(), document.filePaths(), deleted);
            }

            @Override
            public void cancel() {
                runAtCallbackThread(listener).onFailed(document.documentID(), "Could not connect to the device.");
            }
        }).startWithCheck();
    }

    /**
     * Thrown when the PROPFIND on a document returns no entry whose href matches the document's
     * own path.
     */
    private static final class CGetResourceFailedException extends Exception {
        private static final long serialVersionUID = 1053696190904443912L;
    }

    /**
     * Thrown when CFileManager.convertFileFormat returns null instead of a list of output paths.
     */
    private static final class CFileConvertException extends Exception {
        private static final long serialVersionUID = 3063615063299747924L;
    }

    /**
     * Work that has two exits: run() performs it, and cancel() reports that it will not run.
     * CBoxAccessTask calls exactly one of the two.
     */
    private interface CancelableRunnable extends Runnable {
        void cancel();
    }

    /**
     * Checks the disconnected flag twice, once when the task is submitted and again when it starts
     * on the executor, because disconnect() can be called while the task is still waiting behind
     * others.
     */
    private final class CBoxAccessTask implements Runnable {
        private final CancelableRunnable mRunnable;

        private CBoxAccessTask(final CancelableRunnable runnable) {
            mRunnable = runnable;
        }

        /**
         * The false result is passed straight back to the public callers, which tells them that no
         * listener call will come for this request.
         */
        private boolean startWithCheck() {
            if (mDisconnected) {
                return false;
            }

            mExecutor.execute(this);
            return true;
        }

        @Override
        public void run() {
            // A task that was queued before disconnect() reports through cancel() instead of
            // contacting the device.
            if (mDisconnected) {
                mRunnable.cancel();
            } else {
                mRunnable.run();
            }
        }
    }

    /**
     * Maps Sardine log levels onto CLog; fatal goes to CLog.wtf and trace to CLog.v.
     */
    static final class CWebDAVLogger implements Logger {
        @Override
        public void debug(final String message) {
            CLog.d(message);
        }

        @Override
        public void error(final String message) {
            CLog.e(message);
        }

        @Override
        public void error(final String message, final Throwable throwable) {
            CLog.e(message, throwable);
        }

        @Override
        public void fatal(final String message) {
            CLog.wtf(message);
        }

        @Override
        public void fatal(final String message, final Throwable throwable) {
            // Keeps the throwable for fatal errors by using the CLog variant that accepts an
            // exception, rather than wtf with the message alone.
            CLog.wtfWithException(message, throwable);
        }

        @Override
        public void info(final String message) {
            CLog.i(message);
        }

        @Override
        public void trace(final String message) {
            CLog.v(message);
        }

        @Override
        public void warn(final String message) {
            CLog.w(message);
        }

        @Override
        public void warn(final String message, final Throwable throwable) {
            CLog.w(message, throwable);
        }
    }
}

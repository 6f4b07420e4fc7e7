/*
 * Wraps one remote document, built from a JSON object, a map, or service and document IDs, and
 * fetches its content through a task-based service inherited from CSBAccess. Reads of id, name and
 * type try the JSON object first, then the map. downloadDocument asks the service to convert the
 * document to PDF, polls the returned task once a second through checkTaskStatus until polling
 * stops, then streams the result into the external cache and records its path for
 * getDownloadedFilePath. createThumbnail follows the same request, poll and fetch order for a JPEG
 * of one page, and the downloadStatus field carries each poll's outcome back to the caller's loop.
 */
package com.selnenia.documenthub.csb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.selnenia.documenthub.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSBDocument extends CSBAccess {
	private final static String TAG = "CSBDocument";
	private Map<String, Object> map = null;
	private JSONObject doc = null;
	private static final String PATH_TASKS = "/CSB_RS/tasks";
	private static final String PATH_DOCUMENT = "/CSB_RS/document";

	private String serviceid = null;
	private String documentid = null;
	private String filePath = null;
	/**
	 * Set by checkTaskStatus on each poll and read by the caller once polling stops; true only
	 * when the task reached a ready status.
	 */
	private boolean downloadStatus = false;

	/**
	 * Volatile so that cancelDownload called from another thread is seen by the polling and copy
	 * loops; downloadDocument resets it to false on entry.
	 */
	public volatile boolean mIsCanceled = false;
	public CSBDocument(Map<String, Object> map) {
		this.map = map;
	}

	public CSBDocument(JSONObject doc) {
		this.doc = doc;
	}

	public CSBDocument(String sid, String did) {
		serviceid = sid;
		documentid = did;
	}
	
	public CSBDocument(String sid, String did,int iWidth) {
		serviceid = sid;
		documentid = did;
	}

	/**
	 * Falls back in order: JSON field, then map entry, then the ID passed to the constructor; a
	 * missing JSON field is logged and yields null.
	 */
	public String getID() {
		String id = null;
		if (doc != null)
			try {
				id = doc.getString("id");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		else if (map != null)
			id = (String) map.get("id");
		else
			id = documentid;
		return id;
	}

	/**
	 * Same lookup as getID but with no constructor fallback, so an instance built from IDs returns
	 * null.
	 */
	public String getName() {
		String name = null;
		if (doc != null)
			try {
				name = doc.getString("name");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		else if (map != null)
			name = (String) map.get("name");
		return name;
	}

	public Boolean isCollection() {
		String type = null;
		if (doc != null)
			try {
				type = doc.getString("type");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		else if (map != null)
			type = (String) map.get("type");
		// True only for the exact value CONTAINER; a missing type gives false.
		return ((type != null) && type.equals("CONTAINER")) ? true : false;
	}
	
	public void cancelDownload() {
		mIsCanceled = true;
	}

	/**
	 * Returns 1 once the converted file has been written and moved into place, and 0 when the
	 * service ID, document ID or context is missing, when cancelled, or when the task ended
	 * without a ready status; documentname becomes the final file name in the external cache.
	 */
	public int downloadDocument(final String documentname) 
			throws CSBException {
		if (serviceid == null)
			return 0;
		if (documentid == null)
			return 0;
		if (context == null)
			return 0;

		mIsCanceled = false;
		InputStream is = null;
		HttpsURLConnection conn = null;
		FileOutputStream fo = null;
		File taskFile = null;
		File csbFile = null;
		try {
			// Copy buffer of 1 MiB (1024 * 1024 = 1,048,576 bytes).
			final byte[] buf = new byte[1024 * 1024];
			int readByteLen = 0;

			Uri.Builder docUrl = createUriBuilder();
			docUrl.path(PATH_DOCUMENT);
			docUrl.appendQueryParameter("service", serviceid);
			docUrl.appendQueryParameter("id", documentid);
			docUrl.appendQueryParameter("part", "content");
			docUrl.appendQueryParameter("media_type", "application/pdf");
			setDeviceIdAndLocation(docUrl, false);

			String jresult = getContent(docUrl.toString());
			try {
				JSONObject jobjs = new JSONObject(jresult);
				// The conversion runs asynchronously on the service; this task ID names both the
				// status queries and the result download.
				String taskid = jobjs.getString("taskId");

				while (true) {
					// Cancel is checked before each poll, so a cancelled download returns within
					// about one second without creating a file.
					if (mIsCanceled)
						return 0;
					if (checkTaskStatus(taskid))
						break;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
						// Restores the interrupt flag so the caller's thread still sees the
						// interruption.
						Thread.currentThread().interrupt();
						return 0;
					}
				}
				// Polling also stops on an empty task list or an unknown status; only a ready
				// status lets the download proceed.
				if (downloadStatus == false)
					return 0;

				// Bytes are written under the task ID and renamed to documentname only in the
				// finally block, so the file named documentname is not touched while copying.
				taskFile = new File(context.getExternalCacheDir(), taskid);
				if (taskFile.exists())
					taskFile.delete();

				Uri.Builder taskUrl = createUriBuilder();
				taskUrl.path(PATH_TASKS);
				taskUrl.appendQueryParameter("id", taskid);
				taskUrl.appendQueryParameter("part", "document");

				if (ESCAPE_SELF_CERTIFICATE)
					escapeCertificate();

				// Authenticator.setDefault replaces the process-wide default, so these credentials
				// answer authentication challenges from any connection opened afterwards.
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(userID,
								userPassword.toCharArray());
					}
				});

				URL url = new URL(taskUrl.toString());
				conn = (HttpsURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();
				is = conn.getInputStream();
				fo = new FileOutputStream(taskFile);
				
				// Copying ends at end of stream or as soon as cancel is seen; a chunk read just
				// before cancelling is not written.
				while (((readByteLen = is.read(buf)) > 0) && !mIsCanceled) {
					fo.write(buf, 0, readByteLen);
				}
				conn.disconnect();

			} catch (JSONException ex) {
				Log.d(TAG, ex.getMessage());
				ex.printStackTrace();
				throw new CSBException(ex, CSBException.ERROR);
			}
		} catch (FileNotFoundException ex) {
			Log.d(TAG, ex.getMessage());
			ex.printStackTrace();
			throw new CSBException(ex, CSBException.ERROR);
		} catch (IOException ex) {
			Log.d(TAG, ex.getMessage());
			ex.printStackTrace();
			throw new CSBException(ex, CSBException.ERROR);

		} catch (IllegalStateException ex) {
			Log.d(TAG, ex.getMessage());
			ex.printStackTrace();
			throw new CSBException(ex, CSBException.ERROR);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ex) {
				Log.d(TAG, ex.getMessage());
				ex.printStackTrace();
				throw new CSBException(ex, CSBException.ERROR);
			}
			try {
				if (fo != null)
					fo.flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			try {
				if (fo != null) {
					fo.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();

			// A cancelled download leaves no file behind; otherwise any existing file named
			// documentname is deleted first so the rename can take its place, and filePath records
			// the new location.
			if (mIsCanceled) {
				if (taskFile != null && taskFile.exists())
					taskFile.delete();
			} else if (taskFile != null) {
				csbFile = new File(context.getExternalCacheDir(), documentname);
				if (csbFile.exists())
					csbFile.delete();
				
				taskFile.renameTo(csbFile);
				filePath = csbFile.getPath();
			}
		}
		// A cancel that arrives after copying finished still makes the result 0 and removes the
		// file.
		return mIsCanceled ? 0 : 1;
	}

	// Returns true when polling should stop; downloadStatus tells whether the result is ready.
	private boolean checkTaskStatus(String taskid) 
			throws CSBException {
		// Stays true for an empty task list or an unknown status, so those end polling with
		// downloadStatus false.
		boolean result = true;
		Uri.Builder taskUrl = createUriBuilder();
		taskUrl.path(PATH_TASKS);
		taskUrl.appendQueryParameter("id", taskid);

		String jresult = getContent(taskUrl.toString());
		try {
			JSONObject jobj = new JSONObject(jresult);
			JSONArray jarray = jobj.getJSONArray("tasks");
			if (jarray != null) {
				if (jarray.length() < 1) {
					downloadStatus = false;
					Log.e(TAG, "cannot download. task status returns zero info.");
				} else {
					// Only the first task entry is examined.
					JSONObject jinfo = jarray.getJSONObject(0);
					String status = jinfo.getString("status");
					if (status.equals("COMPLETED")
							|| status.equals("DOCUMENT_READY")) {
						Log.i(TAG, "document conversion completed.");
						result = true;
						downloadStatus = true;
					} else if (status.equals("RETRIEVING")
							|| status.equals("STORING")
							|| status.equals("DOCUMENT_PROCESSING")) {
						// These in-progress states are the only ones that keep the caller polling.
						result = false;
						downloadStatus = false;
					} else {
						Log.e(TAG, "unknown task status:" + status);
						downloadStatus = false;
					}
				}
			} else {
				Log.e(TAG, "tasks is null!");
				result = false;
			}

		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
			throw new CSBException(ex, CSBException.ERROR);
		} catch (IllegalStateException ex) {
			Log.e(TAG, ex.getMessage());
			throw new CSBException(ex, CSBException.ERROR);
		}
		return result;
	}
	
	/**
	 * Asks for a square JPEG of one page and returns the service's task ID without waiting; for
	 * example page 3 with size 600 requests width 600, height 600, page 3, page_count 1.
	 */
	public String requestCreateThumbnail(int page,String size) 
			throws CSBException {
		String taskid = null;
		Uri.Builder docUrl = createUriBuilder();
		docUrl.path(PATH_DOCUMENT);
		docUrl.appendQueryParameter("service", serviceid);
		docUrl.appendQueryParameter("id", documentid);
		docUrl.appendQueryParameter("part", "created_thumbnail");
		docUrl.appendQueryParameter("media_type", "image/jpeg");
		docUrl.appendQueryParameter("width", size);
		docUrl.appendQueryParameter("height", size);
		docUrl.appendQueryParameter("page", String.valueOf(page));
		docUrl.appendQueryParameter("page_count", "1");
		setDeviceIdAndLocation(docUrl, false);
		String jresult = getContent(docUrl.toString());
		try {
			JSONObject jobjs = new JSONObject(jresult);
			taskid = jobjs.getString("taskId");
			
		} catch (JSONException ex) {
			throw new CSBException(ex, CSBException.ERROR);
		}

		return taskid;
	}

	public Bitmap createThumbnail(int iPage) 
			throws CSBException {
		Bitmap bitmap = null;
		
		// Used for both width and height.
		final String  option = "600";
		String taskid = requestCreateThumbnail(iPage,option);
		if(taskid!=null)
			bitmap = getPreviewFromTaskID(taskid);
		
		return bitmap;
	}
	/**
	 * Polls like downloadDocument but without a cancel check; returns null when interrupted or
	 * when the task did not reach a ready status, otherwise decodes the task's first thumbnail.
	 */
	public Bitmap getPreviewFromTaskID(String taskid) 
			throws CSBException {
		
		while (true) {
			if (checkTaskStatus(taskid))
				break;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				Thread.currentThread().interrupt();
				return null;
			}
		}
		Bitmap bitmap = null;
		try {
			if (downloadStatus == false)
				return bitmap; 
			Uri.Builder taskUrl = createUriBuilder();
			taskUrl.path(PATH_TASKS);
			taskUrl.appendQueryParameter("id", taskid);
			taskUrl.appendQueryParameter("part", "thumbnail");
			taskUrl.appendQueryParameter("index", "1");

			if (ESCAPE_SELF_CERTIFICATE)
				escapeCertificate();

			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userID,
							userPassword.toCharArray());
				}
			});

			URL url = new URL(taskUrl.toString());
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			InputStream iStream = null;
			try {
				conn.setRequestMethod("GET");
				conn.connect();
				iStream = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(iStream);
			} finally {
				// Closing in finally releases the stream and connection even when connecting or
				// decoding throws.
				Util.close(iStream);
				conn.disconnect();
			}
		} catch (IllegalStateException ex) {
			throw new CSBException(ex, CSBException.ERROR);
		} catch (IOException ex) {
			throw new CSBException(ex, CSBException.ERROR);
		}
	
	
		return bitmap;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Only an instance built from a JSON object has a service value here; map- and ID-built
	 * instances return null, even though the ID constructor stored one.
	 */
	public String getServiceID()
			throws CSBException {
		String sid = null;
		if (doc != null) {
			try {
				sid = doc.getString("service");
			} catch (JSONException ex) {
				throw new CSBException(ex, CSBException.ERROR);
			}
		}
		return sid;
	}
	/**
	 * Null until downloadDocument has finished a download without cancellation.
	 */
	public String getDownloadedFilePath() {
		return filePath;
	}
}

/*
 * Uploads one file as a multipart/mixed POST and returns the response body. send registers the
 * inherited credentials as the default authenticator and writes a JSON attribute part. It adds an
 * OCR processor part only when setOCR supplied an enabled CSBOCRScan. Then come the content-type
 * part, the raw file bytes and the closing boundary. Call setOCR before send for OCR to change the
 * file name, the media type and the body.
 */
package com.selnenia.documenthub.csb;

import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartRequest extends CSBPost {

    private static final String DQ = "\"";
    private static final String KEY = "\"key\":";
    private static final String NAME = "\"name\":\"";
    private static final String TAG = "HttpMultipartRequest";
    private static final String VALUE = ",\"value\":";
	
	private CSBOCRScan ocr = null;
	protected String url;
	private List<NameValuePair> postData;
	protected String imagePath;
	
	public HttpMultipartRequest(String url, List<NameValuePair> postData, String imageName, String path) {
		this.url = url;
		this.postData = postData;
		imagePath = path;
	}

	public String send() throws CSBException {
		HttpURLConnection conn = null;
		OutputStream dos = null;
		String result = null;
		
		int responseCode = 0;
		
		try {
			File file = new File(imagePath);
			
			// Authenticator.setDefault replaces the process-wide default, so these credentials
			// answer every later HttpURLConnection challenge, not only this one.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication(){
					return new PasswordAuthentication(userID, userPassword.toCharArray());
					}
				});
			
		    // The policy only logs violations, so network use on the calling thread is reported
		    // but not blocked.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
		    StrictMode.setThreadPolicy(policy);

			
			URL urlpost = new URL(url);
			conn = (HttpURLConnection)urlpost.openConnection();
		    if (ESCAPE_SELF_CERTIFICATE) {
		        ignoreValidateCertification((HttpsURLConnection)conn);
		    }
			
		    // Each part opens with two dashes plus this boundary; the body ends with the same
		    // boundary followed by two dashes, as written in end_boundary.
		    conn.setRequestProperty("Content-Type", "multipart/mixed; boundary=----------V2ymHFg03ehbqgZCaKO6jy");
		    conn.setRequestProperty("Connection", "Keep-Alive");
		    conn.setRequestProperty("User-Agent", "Android");
		    conn.setRequestProperty("Accept", "*/*");
		    conn.setConnectTimeout(TIMEOUT_CONNECT);
		    conn.setReadTimeout(TIMEOUT_READ);

		    conn.setRequestMethod("POST");
		    conn.setDoOutput(true);
		    	 
		    conn.connect();
		    
		    dos = conn.getOutputStream();
		    // Both branches write the attribute part first; with OCR enabled, the processor part
		    // follows it.
		    if (ocr != null && ocr.isOCR()) {
		    	dos.write(createBoundaryMessageAttr(file.getName()).getBytes());
			    dos.write(createBoundaryMessageOCR().getBytes());
		    } else {
			    dos.write(createBoundaryMessageAttr(file.getName()).getBytes());
		    }
	        dos.write(createUploadContentType(file.getName()).getBytes());
		    dos.write(getImageBytes(file));
		    String end_boundary = "\r\n------------V2ymHFg03ehbqgZCaKO6jy--\r\n";
	        dos.write(end_boundary.getBytes());
	        
		    dos.close();
	        
			// Any failure, including an error status that makes getInputStream throw, is logged
			// with the status code and rethrown as CSBException; conn is disconnected in finally
			// either way.
			responseCode = conn.getResponseCode();
			InputStream in = conn.getInputStream();
			result = convertToString(in);
			in.close();
			
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
	    	Log.e(TAG, String.valueOf(responseCode));
			throw new CSBException(e);
		} finally {
			if (conn!=null) conn.disconnect();
		}

		return result;
	}
	
	/**
	 * Builds the first part: the boundary line, a JSON content type, a blank line, then an
	 * attributes array with MEDIA_TYPE, FILENAME and NAME. With OCR, the media type comes from the
	 * OCR settings and the extension is replaced, so scan.jpg with extension string ext becomes
	 * "scan" + ext, and a name without a dot simply gets ext appended. If a JSONException occurs,
	 * set stays empty and the part carries {}.
	 */
	private String createBoundaryMessageAttr(String fileName) {
	    StringBuffer res = new StringBuffer("--").append("----------V2ymHFg03ehbqgZCaKO6jy").append( "\r\n");
	    res.append("Content-Type: application/json").append( "\r\n" );
	    res.append("\r\n");
	    
	    JSONArray attrs = new JSONArray();
	    JSONObject set = new JSONObject();
	    try {
		    String fileType = getFileType(fileName);
			
			if (ocr != null && ocr.isOCR()) {
				fileType = ocr.fileTypeforCSB();
				int end = fileName.lastIndexOf(".");
				String ext = ocr.getFileExtension();
				if (end != -1) {
					fileName = fileName.substring(0, end)+ext;
				} else {
					fileName += ext;
				}
			}

			JSONObject attr = new JSONObject();
		    attr.put("value", fileType);
		    attr.put("name", "MEDIA_TYPE");
		    attrs.put(attr);

		    JSONObject attr1 = new JSONObject();
		    attr1.put("value", fileName);
		    attr1.put("name", "FILENAME");
		    attrs.put(attr1);

		    JSONObject attr2 = new JSONObject();
		    attr2.put("value", fileName);
		    attr2.put("name", "NAME");
		    attrs.put(attr2);

		    set.put("attributes", attrs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    // JSONObject escapes slashes as \/; this turns them back into plain slashes in the JSON
	    // that is sent.
	    res.append(set.toString().replaceAll("\\\\/", "/")).append( "\r\n" );
	    
	    res.append("\r\n");
		
		return res.toString();
	}


	/**
	 * Returns an empty string when no OCR object is set; on JSONException it returns the part
	 * header with no JSON body.
	 */
	private String createBoundaryMessageOCR() {
		if (ocr == null) return "";
		
	    StringBuffer res = new StringBuffer("--").append("----------V2ymHFg03ehbqgZCaKO6jy").append( "\r\n");
	    res.append("Content-Type: application/json").append( "\r\n" );
	    res.append("\r\n");
		
	    try {
			JSONObject processor = ocr.createOcrJSON();			
		    String proc = processor.toString().replaceAll("\\\\/", "/");
		    res.append(proc).append( "\r\n" );
		    res.append("\r\n");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return res.toString();
	}

	public void setOCR(CSBOCRScan ocr){
		this.ocr = ocr;
	}

}

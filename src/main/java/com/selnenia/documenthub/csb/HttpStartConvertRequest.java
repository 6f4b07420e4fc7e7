/*
 * Sends one POST to a conversion URL whose body is a single multipart part: an opening boundary, a
 * Content-Type header picked from the extension of jsonName, then jsonStr, then the closing
 * boundary. send() installs a process-wide default Authenticator with the inherited userID and
 * userPassword, and may replace the connection's socket factory through
 * ignoreValidateCertification when the inherited ESCAPE_SELF_CERTIFICATE flag is set. It then
 * writes the body with createUploadContentType and reads the reply with convertToString. Any
 * failure is logged and yields null, and the connection is disconnected either way.
 */
package com.selnenia.documenthub.csb;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;

/**
 * Start Conversion Request
 * 
 */
public class HttpStartConvertRequest extends CSBAccess{

    private static final String TAG = "HttpMultipartRequest";
    /**
     * Used in the Content-Type header, the opening part line and the closing line, so all three
     * must carry the same text.
     */
    private static final String BOUNDARY =  "----------V2ymHFg03ehbqgZCaKO6jy";
    protected String url;
    protected String jsonName;
    protected String jsonStr;
    

    private List<NameValuePair> postData; // post parameters.

	/**
	 * jsonName only chooses the part's MIME type by its extension ("req.json" gives
	 * application/json), while jsonStr is written as the part body.
	 */
	public HttpStartConvertRequest(String url, List<NameValuePair> postData, String jsonName, String jsonStr) {
		this.url = url;
		this.postData = postData;
		this.jsonName = jsonName;
        this.jsonStr = jsonStr;
	}

	
	/**
	 * Returns the response body as text, or null if any step throws, including a non-success
	 * status.
	 */
	public String send() {
	    URLConnection urlConn = null;
	    int status = 0;
		String resultStr = null;
		
		try{
			// setDefault is process-wide and offers these credentials to any host that asks,
			// replacing whatever ImageGetTask installed before.
			Authenticator.setDefault(new Authenticator(){
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userID, userPassword.toCharArray());
				}
			});
			// penaltyLog only logs StrictMode violations on this thread, so network use here is
			// reported but not blocked.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
			StrictMode.setThreadPolicy(policy);
            URL url_ = new URL(url);
            urlConn = url_.openConnection();
            // With the flag set, an http URL fails the HttpsURLConnection cast, and the outer
            // catch turns that into a null result.
            if(ESCAPE_SELF_CERTIFICATE)
            {
                ignoreValidateCertification((HttpsURLConnection) urlConn);
            }
            // Request properties and the method must be set before connect(), since a connected
            // URLConnection no longer accepts them.
            urlConn.setRequestProperty("Content-Type", "multipart/mixed; boundary="+BOUNDARY);
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("User-Agent", "Android");
            urlConn.setRequestProperty("Accept", "*/*");
            urlConn.setConnectTimeout(TIMEOUT_CONNECT);
            urlConn.setReadTimeout(TIMEOUT_READ);
            ((HttpURLConnection) urlConn).setRequestMethod("POST");
            urlConn.setDoOutput(true);
            urlConn.connect();
            OutputStream outStream = urlConn.getOutputStream();
            // The body reads "--BOUNDARY\r\nContent-Type: application/json\r\n\r\n", then jsonStr,
            // then "\r\n--BOUNDARY--\r\n".
            String strJson = createUploadContentType(jsonName);
            // getBytes() encodes with the platform default charset.
            outStream.write(strJson.getBytes());
            outStream.write(jsonStr.getBytes());
            String endBoundary = "\r\n--"+BOUNDARY+"--\r\n";
            outStream.write(endBoundary.getBytes());
            // Closing the stream ends the request body before the response code is requested.
            outStream.close();
            // receive
            status = ((HttpURLConnection) urlConn).getResponseCode();
            // For an error status getInputStream throws, so the catch logs the code already stored
            // in status.
            InputStream in = urlConn.getInputStream();
            resultStr = convertToString(in);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            // status is still 0 when the failure came before a response code was read.
            Log.e(TAG,  String.valueOf(status));
        } finally {
            if (urlConn != null)
            	((HttpURLConnection) urlConn).disconnect();
        }
		return resultStr;
	}


    // Accepts self-signed certificates as long as each one in the chain is within its validity period
    private static void ignoreValidateCertification(HttpsURLConnection httpsconnection) 
          throws NoSuchAlgorithmException, KeyManagementException {  
        TrustManager[] tm = { new X509TrustManager() {  
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}  
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException{
            try{
                for(X509Certificate cert : chain){
                    cert.checkValidity();
                }
            }catch(Exception e){
                throw new CertificateException("invalid certificate");
            }
        }  
        public X509Certificate[] getAcceptedIssuers() { return null; }  
        } };  
        // The context is attached only to this connection, not set as the process default.
        SSLContext sslcontext = SSLContext.getInstance("SSL");  
        sslcontext.init(null, tm, new SecureRandom()); 
        SSLSocketFactory ssf = sslcontext.getSocketFactory();  
        httpsconnection.setSSLSocketFactory(ssf);

    }  
    
    // Maps the file extension to a MIME type, or null if unknown
    private String getFileType(String fileName) {
        // The extension is whatever follows the last dot, matched case-sensitively, so "scan.PDF"
        // and a name without a dot both return null.
        String[] fileChunks =fileName.split("\\.");
        String type = fileChunks[fileChunks.length - 1];
        String fileType = null;
        if (type.equals("pdf")) {
            fileType = "application/pdf";
        } else if (type.equals("jpg")) {
            fileType = "image/jpeg";
        } else if (type.equals("png")) {
            fileType = "image/png";
        }else if (type.equals("json")) {
            fileType = "application/json";
        }
        return fileType;
    }
    
    /**
     * Builds the opening boundary line and the part header, ending with the blank line that
     * separates header from body.
     */
    private String createUploadContentType(String fileName){
        StringBuffer res = new StringBuffer();
        res.append("--").append(BOUNDARY).append("\r\n");
        String fileType = getFileType(fileName);
        res.append("Content-Type: ")
            .append(fileType)
            .append("\r\n\r\n");
        return res.toString();
    }
    

  //Reads the UTF-8 stream line by line into a string
    private String convertToString(InputStream inStr){
        // Each line gets "\n" appended, so CRLF endings become LF and the result always ends in a
        // newline unless the body is empty; on a read error it returns null, and both streams are
        // closed in every case.
        BufferedReader bufReader = null;
        try {
            StringBuilder strBuilder = new StringBuilder();
            InputStreamReader isr = new InputStreamReader(inStr, "UTF-8");
            bufReader = new BufferedReader(isr);
            String line = bufReader.readLine();
            while (line != null) {
                strBuilder.append(line).append("\n");
                line = bufReader.readLine();
            }
            return strBuilder.toString();
        } catch (UnsupportedEncodingException  uee) {
            Log.e(TAG+":", uee.getMessage());
        } catch (IOException ioe) {
            Log.e(TAG+":", ioe.toString());
        } finally {
            try {
                inStr.close();
                if(bufReader != null)
                bufReader.close();
             
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    
        return null;
    }
    
}

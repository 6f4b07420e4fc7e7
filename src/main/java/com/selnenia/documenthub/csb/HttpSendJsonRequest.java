/*
 * Posts a JSON string to a URL and returns the response body as text. send registers the inherited
 * credentials as the default authenticator and writes the body. It reads the reply only when the
 * status is 200. Every failure is logged and yields null instead of an exception. convertToString
 * turns the response stream into text line by line.
 */
package com.selnenia.documenthub.csb;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpSendJsonRequest extends CSBAccess {
    private static final String TAG = "HttpMultipartRequest";

    protected String url;
    protected String jsonString;
	
	public HttpSendJsonRequest(String url, String jsonString) {
		this.url = url;
		this.jsonString = jsonString;
	}

	public String send() {
		HttpURLConnection conn = null;
        OutputStreamWriter osw = null;
        String result = null;

        int responseCode = 0;

		try {
			// This replaces the process-wide default Authenticator, so the credentials also apply
			// to other connections opened afterwards.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication(){
					return new PasswordAuthentication(userID, userPassword.toCharArray());
					}
				});

		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
		    StrictMode.setThreadPolicy(policy);

			URL urlpost = new URL(url);
			conn = (HttpURLConnection)urlpost.openConnection();
		    if (ESCAPE_SELF_CERTIFICATE) {
     	        ignoreValidateCertification((HttpsURLConnection)conn);
		    } 

		    conn.setRequestMethod("POST");

		    conn.setDoOutput(true);
		    conn.setRequestProperty("Content-Type", "application/json");
		    conn.setRequestProperty("Connection", "Keep-Alive");
		    conn.setRequestProperty("User-Agent", "Android");
		    conn.setRequestProperty("Accept", "*/*");
		    conn.setConnectTimeout(TIMEOUT_CONNECT);
		    conn.setReadTimeout(TIMEOUT_READ);

		    // The writer uses the platform default charset; getOutputStream already opens the
		    // connection, so the later connect call has no further effect.
		    osw = new OutputStreamWriter(conn.getOutputStream());	        
	        osw.write(jsonString);
	        osw.flush();
	        osw.close();
		    
		    conn.connect();
   
			responseCode = conn.getResponseCode();
			// Any status other than 200 leaves result null, just as an exception does, so callers
			// cannot tell the two cases apart.
			if (responseCode==200) {			
				InputStream in = conn.getInputStream();
				result = convertToString(in);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
	    	Log.e(TAG, String.valueOf(responseCode));
		} finally {
			if (conn!=null) conn.disconnect();
		}
		
		return result;
	}

	// Accepts any server certificate that is within its validity period (for self-signed servers)
	private static void ignoreValidateCertification(HttpsURLConnection httpsconnection) throws NoSuchAlgorithmException,
			KeyManagementException {
		TrustManager[] tm = {new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					for (X509Certificate cert : chain) {
						cert.checkValidity();
					}
				} catch (Exception e) {
					throw new CertificateException("invalid certificate");
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		}};
		SSLContext sslcontext = SSLContext.getInstance("SSL");
		sslcontext.init(null, tm, new SecureRandom());
		httpsconnection.setSSLSocketFactory(sslcontext.getSocketFactory());
	}
	
	/**
	 * Reads the stream as UTF-8 line by line and rejoins the lines with \n, so CRLF endings become
	 * \n and every line, including the last, ends in \n; for example "a\r\nb" yields "a\nb\n" and
	 * an empty stream gives "". It returns null on a read failure and closes the input stream in
	 * finally in both cases.
	 */
	private String convertToString(InputStream is)  {
		InputStreamReader isr = null;
		BufferedReader reader = null;	    
		try {
			isr = new InputStreamReader(is, "UTF-8");
			reader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG + ":", e.getMessage());
		} catch (IOException e) {
			Log.e(TAG + ":", e.toString());
		} finally {
            try {
                is.close();
                if (reader!=null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		return null;
	}
		
}

/*
 * Provides upload helpers shared by subclasses that talk to the CSB server over HTTP(S). It covers
 * replacing a connection's certificate checking, building a multipart part header whose content
 * type comes from the file extension, reading a file fully into a byte array, and decoding a
 * response stream into text. Each reader logs the failure and returns null, so callers must check
 * for null before using the result.
 */
package com.selnenia.documenthub.csb;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CSBPost extends CSBAccess {

	//==========================================================================
	// CONSTANTS
	//==========================================================================

	protected final static String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

	//--------------------------------------------------------------------------
	// Private Constants
	//--------------------------------------------------------------------------

	private final static String TAG = "CSBPost";

	//==========================================================================
	// PROTECTED_METHODS
	//==========================================================================

	protected static void ignoreValidateCertification(final HttpsURLConnection con) throws NoSuchAlgorithmException, KeyManagementException {
		// The client check accepts anything. The server check only calls checkValidity on each
		// certificate in the chain and turns any failure into a CertificateException.
		final TrustManager[] tm = { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					for (final X509Certificate cert : chain) {
						cert.checkValidity();
					}
				} catch (Exception e) {
					throw new CertificateException("invalid certificate");
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		} };
		// The context is initialised with no key managers, so no client certificate is offered,
		// and the socket factory is set on this one connection only.
		final SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init(null, tm, new SecureRandom());
		con.setSSLSocketFactory(sslContext.getSocketFactory());
	}

	/**
	 * Builds the part header: the boundary line, then a Content-Type line and a blank line, all
	 * CRLF terminated, ready for the file bytes to follow.
	 */
	protected String createUploadContentType(String path) {
		StringBuffer res = new StringBuffer();

		res.append("--").append(BOUNDARY).append("\r\n");
		String filetype = getFileType(path);
		res.append("Content-Type: ").append(filetype).append("\r\n\r\n");
		return res.toString();
	}

	/**
	 * Maps the text after the last dot to a MIME type, case-insensitively. Only pdf, jpg and png
	 * are recognised; anything else, including "jpeg" and a path with no dot, falls back to
	 * text/xml.
	 */
	protected String getFileType(String path) {
		String res;

		// For "scan.PDF" the split gives ["scan", "PDF"], the last part lowercases to "pdf", and
		// the result is application/pdf. For "notes" the whole path is the last part.
		String ft[] = path.split("\\.");
		String ext = ft[ft.length - 1].toLowerCase(Locale.ROOT);

		if (ext.equals("pdf")) {
			res = "application/pdf";
		} else if (ext.equals("jpg")) {
			res = "image/jpeg";
		} else if (ext.equals("png")) {
			res = "image/png";
		} else {
			res = "text/xml";
		}

		return res;
	}

	/**
	 * Copies the file through a 10000-byte buffer into memory, so the result length follows what
	 * was actually read. Returns null if the file cannot be opened or read.
	 */
	protected byte[] getImageBytes(File image) {
		InputStream is = null;
		byte[] buffer = new byte[10000];
		long readSizes = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Log.i(TAG, "upload file size:" + String.valueOf(image.length()));

		try {
			is = new FileInputStream(image);
			int len;
			while ((len = is.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
				readSizes += 1;
			}
		} catch (FileNotFoundException e) {
			Log.d("HttpMultipartRequest:", e.getMessage());
			return null;
		} catch (IOException e) {
			Log.d("HttpMultipartRequest:", e.getMessage());
			return null;
		} finally {
			try {
				// Closing a ByteArrayOutputStream has no effect, so toByteArray after the finally
				// block still returns the collected bytes.
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 将返回值转对应byte数组
		return bos.toByteArray();
	}

	/**
	 * Reads the file into an array sized from File.length() and returns null if the file cannot be
	 * opened or read.
	 */
	protected byte[] getByteArray(File image) {
		// File→InputStream
		FileInputStream is = null;
		// The long length is cast to int, so the array size depends on the file being under 2 GB.
		byte[] data = new byte[(int) image.length()];

		Log.i(TAG, "upload file size:" + String.valueOf(image.length()));

		try {
			// ファイル→ストリーム
			is = new FileInputStream(image);

			// バッファに入れる。
			while (is.read(data) > 0) {
				Log.i(TAG, "read");
			}
		} catch (FileNotFoundException e) {
			Log.d("HttpMultipartRequest:", e.getMessage());
			return null;
		} catch (IOException e) {
			Log.d("HttpMultipartRequest:", e.getMessage());
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// 将返回值转对应的byte数组
		return data;
	}

	/**
	 * Decodes the stream as UTF-8 text line by line and closes the stream whether or not reading
	 * succeeds.
	 */
	protected String convertToString(InputStream is) {

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine strips CR, LF or CRLF, so "a\r\nb" comes back as "a\nb\n", with every
				// line ending in a single newline.
				sb.append(line).append("\n");
			}
			return sb.toString();

		} catch (UnsupportedEncodingException e) {
			Log.e("HttpMultipartRequest:", e.getMessage());
		} catch (IOException e) {
			Log.e("HttpMultipartRequest:", e.toString());
		} finally {
			try {
				is.close();
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after an encoding or read error, so null signals failure to the caller.
		return null;
	}
}

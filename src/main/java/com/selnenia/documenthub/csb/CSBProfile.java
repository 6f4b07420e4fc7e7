/*
 * Fetches the user's scan profile settings from the CSB server and writes edited settings back
 * with an HTTP PUT. The profile text is cached in a field. Registering a favorite reuses the
 * cache, while getScanProfile and deleteFavorite always refetch. Edits are written by
 * ProfileRegister into a "setting" file in the external cache dir, then uploaded. A successful
 * upload clears the cache and sets uploadSucceeded, which callers read right after uploadProfile
 * returns to decide success.
 */
package com.selnenia.documenthub.csb;

import android.content.Context;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import com.selnenia.documenthub.scan.favorite.ProfileRegister;
import com.selnenia.documenthub.scan.favorite.ScanProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

public class CSBProfile extends CSBPost {

	//==========================================================================
	// CONSTANTS
	//==========================================================================

	private static final String TAG = "CSBProfile";
	private static final String PATH_PROFILE = "/CSB_RS/profile/setting";

	//==========================================================================
	// Instance members
	//==========================================================================

	// Cached scan profile settings retrieved from the server
	private String profile = null;

	// Whether the last profile upload completed
	private boolean uploadSucceeded = false;

	//==========================================================================
	// PUBLIC_METHODS
	//==========================================================================

	public CSBProfile(Context c) {
		// Assigns the inherited context directly; every server call here needs it for
		// authentication and the cache path.
		context = c;
	}

	/**
	 * Always refetches and replaces the cached profile before parsing it into a ScanProfile.
	 */
	public ScanProfile getScanProfile() throws CSBException, XmlPullParserException, IOException {
		profile = getScanProfileData();
		return new ScanProfile(context, profile);
	}

	/**
	 * Build the URI of the profile settings resource on the CSB server
	 * 
	 * @return A URI builder to build the URL used to communicate with the server
	 */

	private Uri.Builder createProfileUrl() {
		// Construct the url to hit the CSB server
		Uri.Builder result = createUriBuilder();
		result.path(PATH_PROFILE);
		return result;
	}

	/**
	 * Fails fast with a CSBException when the user is not authenticated, before building any
	 * request; otherwise returns the raw body of a GET on the profile URL.
	 */
	private String getScanProfileData() throws CSBException {
		// Requires an authenticated user
		if (!checkAuthentication(context)) {
			throw new CSBException((CSBCertification) null);
		}

		// Construct the url
		Uri.Builder urlBuilder = createProfileUrl();
		// Retrieve the profile settings
		return getContent(urlBuilder.toString());
	}

	/**
	 * Returns createNewProfile's code unchanged when it is nonzero, without uploading. Zero means
	 * the file was written, so the upload runs and its failure turns the result into -1. Any
	 * exception also yields -1.
	 */
	public int registFavorite(String name) {
		int result;
		try {
			if (profile == null) {
				profile = getScanProfileData();
			}
			ProfileRegister reg = new ProfileRegister(context, profile);
			// The same fixed path is used by deleteFavorite and recover, so the last written
			// settings stay on disk for recover to resend.
			String filename = context.getExternalCacheDir().getPath() + "/setting";
			File file = new File(filename);
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();

			
			// The file is deleted and recreated just above so that ProfileRegister writes into a
			// fresh, empty file.
			if (( result = reg.createNewProfile(name, filename)) == 0) {
				uploadProfile(file);
				if (!uploadSucceeded) {
					result = -1;
				}
			}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			result = -1;
		} catch (IOException e) {
			e.printStackTrace();
			result = -1;
		} catch (CSBException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;

	}

	private void uploadProfile(File profile) {
		HttpURLConnection urlConn = null;
		// Reset first so a failure anywhere below leaves the flag false for the caller to see.
		uploadSucceeded = false;
		try {
			// Installs a process-wide default Authenticator answering with the inherited userID
			// and userPassword. It stays in effect for later connections too.
			Authenticator.setDefault(new Authenticator() {

				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userID, userPassword.toCharArray());
				}
			});

			// detectAll with penaltyLog only logs violations such as network access on this
			// thread; it does not stop the request.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
			StrictMode.setThreadPolicy(policy);

			Uri.Builder urlBuilder = createProfileUrl();
			URL url = new URL(urlBuilder.toString());
			urlConn = (HttpURLConnection) url.openConnection();
			// When the flag is set, the connection is cast to HttpsURLConnection and its trust
			// checking is replaced.
			if (ESCAPE_SELF_CERTIFICATE) {
				ignoreValidateCertification((HttpsURLConnection) urlConn);
			}
			urlConn.setRequestProperty("Content-Type", "application/octet-stream");
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("User-Agent", "Android");
			urlConn.setRequestProperty("Accept", "*/*");

			urlConn.setConnectTimeout(TIMEOUT_CONNECT);
			urlConn.setReadTimeout(TIMEOUT_READ);
			// PUT replaces the whole settings resource with the raw bytes of the file, sent as
			// application/octet-stream.
			urlConn.setRequestMethod("PUT");
			urlConn.setDoOutput(true);

			// UPLOAD
			urlConn.connect();
			OutputStream out = urlConn.getOutputStream();
			out.write(getByteArray(profile));
			out.close();
			// HttpURLConnection's getInputStream throws for error statuses such as 404 or 500, so
			// those land in the catch with status already set for the log. The body is read and
			// discarded.
			status = urlConn.getResponseCode();
			InputStream ins = urlConn.getInputStream();
			convertToString(ins);
			ins.close();
			// The server copy changed; refetch the profile before the next edit
			this.profile = null;
			// Set only after the whole response body was read, so the flag means the server
			// accepted the upload.
			uploadSucceeded = true;

		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			Log.e(TAG, String.valueOf(status));
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
	}

	/**
	 * Unlike registFavorite, this always fetches a fresh profile before editing, then rewrites the
	 * setting file without the named entry and uploads it.
	 */
	public void deleteFavorite(String name) throws CSBException, XmlPullParserException, IOException {
		String pro = getScanProfileData();
		ProfileRegister reg = new ProfileRegister(context, pro);
		String filename = context.getExternalCacheDir().getPath() + "/setting";
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}

		file.createNewFile();
		reg.deleteProfile(name, filename);
		uploadProfile(file);
		if (!uploadSucceeded) {
			// The upload swallows its own errors, so the flag is the only signal and is turned
			// into an exception here.
			throw new CSBException(null, -1);
		}
	}

	/**
	 * Re-uploads whatever settings were last written to the cache file, if one exists; nothing is
	 * sent otherwise.
	 */
	public void recover() {
		String filename = context.getExternalCacheDir().getPath() + "/setting";

		File file = new File(filename);
		if (file.exists()) {
			uploadProfile(file);
		}
	}
}

/*
 * Talks to a REST service under /CSB_RS over HTTPS: it validates user credentials, lists storage
 * services and their documents, searches them, and drives a document conversion whose output type
 * is PDF. Credentials live in static fields and in the default SharedPreferences; the Context
 * constructor and checkAuthentication(Context) copy the stored pair into the statics, and
 * getContent, which carries the service, document, search and task requests, answers the server's
 * login challenge with those statics. Each request URI is built by createUriBuilder plus appended
 * query parameters, fetched one at a time under a shared semaphore, then unpacked by parseContent
 * into the JSON array under a named key. The associated-service list is cached in a field and,
 * through cashServices, in preferences, where getAvailableServices waits for it. Conversion runs
 * in order: get an upload URL, post a start request that yields a task id, poll getConvertStatus,
 * then read getConvenienceDocUrl.
 */
package com.selnenia.documenthub.csb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenia.documenthub.SettingActivity;
import com.selnenia.documenthub.devices.SelectPrinterInfo;
import com.selnenia.documenthub.utils.FileManager;
import com.selnenia.documenthub.utils.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry the Context, the last status and the cached services list, while the credentials
 * and the request lock are static and shared by every instance; instance methods that read context
 * need the Context constructor.
 */
public class CSBAccess {

    private static final String TAG = "CSBAccess";
    /**
     * Default authority for every URI; createUriBuilder uses it unless the system property
     * "csb.authority" is set.
     */
    static final String TARGET_HOST = "www.cloudstorage.example";

    private static final String SCHEME = "https";
    private static final int TARGET_PORT = 443;
    private static final String PATH_SERVICES = "/CSB_RS/services";
    private static final String PATH_SEARCH = "/CSB_RS/search";
    private static final String PATH_USER_VALIDATION = "/CSB_RS/user/validation";
    /**
     * When true, checkAuthentication and getContent call escapeCertificate before each connection;
     * as a final false those calls never run here.
     */
    public static final Boolean ESCAPE_SELF_CERTIFICATE = false;

    /**
     * Login flag: saveAuthData sets it true, clearAuthDatas and logoutCSB set it false, and
     * checkCSBLogin reads it.
     */
    public static final String PREF_CSB_LOGIN = "CSB_LOGIN";
    public static final String PREF_CSB_REMEMBER_CREDENTIALS =
            SettingActivity.PREF_SETTING_REMEMBER_LOGIN;
    public static final String PREF_CSBID = "CSB_USER_ID";
    public static final String PREF_CSBPW = "CSB_USSER_PW";
    /**
     * The cached list is stored as JSON text, and the flag below marks it as ready;
     * getAvailableServices polls that flag before reading the text.
     */
    private static final String PREF_CSB_CASHED_SERVICES_DATA = "CSB_Cashed_Services_Data";
    private static final String PREF_CSB_IS_CASH_SERVICES = "CSB_IS_CASH_SERVICES";

    public static final String CSB_CONTAINER_ROOT = "CSB_ROOT_CONTAINER";
    /**
     * Not final, but the attribute names below are concatenated from it once at class
     * initialisation, so a later change to it does not reach them.
     */
    public static String CSB_NAMESPACE = "http://www.vendor.example/2012/05/swpf/ws/csb";
    public static final String DOCUMENTATTR_NAME = CSB_NAMESPACE + "/document/attribute:NAME";
    public static final String DOCUMENTATTR_DATE = CSB_NAMESPACE + "/document/attribute:UPDATED";
    public static final String DOCUMENTATTR_ICON =
            CSB_NAMESPACE + "/document/attribute:FILE_TYPE_ICON_MEDIUM";
    public static final String DOCUMENTATTR_THUMBNAIL =
            CSB_NAMESPACE + "/document/attribute:THUMBNAIL";
    public static final String DOCUMENTATTR_NUM_OF_PAGES =
            CSB_NAMESPACE + "/document/attribute:NUM_OF_PAGES";
    public static final String DOCUMENTATTR_SIZE = CSB_NAMESPACE + "/document/attribute:SIZE";
    public static final String SERVICE_ICON =
            CSB_NAMESPACE + "/service/attribute:SERVICE_ICON_MEDIUM";

    protected static final String BASE_PATH = "/CSB_RS";
    protected static final String PATH_PROCESSORS = BASE_PATH + "/processors";
    protected static final String PATH_TASKS = BASE_PATH + "/tasks";
    protected static final String PATH_DOCUMENT = BASE_PATH + "/document";
    protected static final String PATH_URL = BASE_PATH + "/urls";
    protected static final String PATH_AVAILPROCESSES = BASE_PATH + "/user/availableProcesses";
    protected static final String PATH_CONTAINER = BASE_PATH + "/container";

    /**
     * Both in milliseconds (60 s read, 5 s connect); getContent applies them, while
     * checkAuthentication(String, String) sets no timeouts.
     */
    static int TIMEOUT_READ = 60 * 1000;
    static int TIMEOUT_CONNECT = 5 * 1000;

    /**
     * Shared by every instance: both checkAuthentication overloads overwrite them, and the
     * Authenticator installed by getContent reads them only when the server asks for credentials.
     */
    static String userID = "";
    static String userPassword = "";

    /**
     * One permit, fair: at most one getContent request runs at a time across all instances, and
     * waiting threads are served in arrival order.
     */
    private static final Semaphore available = new Semaphore(1, true);

    /**
     * These are instance fields, so compare getConvertStatus results through the same instance's
     * fields.
     */
    public int CONVENI_STATUS_READY = 0;
    public int CONVENI_STATUS_PROCESSING = 1;
    public int CONVENI_STATUS_ERROR = 2;

    /**
     * checkError turns these into error arrays: STATUS_EXCEPTION is set when getContent is
     * interrupted while waiting for the semaphore, and any value of 400 or more is reported as an
     * HTTP error code.
     */
    private int STATUS_NOERROR = 0;
    private int STATUS_EXCEPTION = -1;

    protected Context context = null;
    protected int status = STATUS_NOERROR;

    /**
     * Filled by the first getServices call and returned unchanged after that; appendAllServices
     * also reads it, so searchDocuments loads it first.
     */
    private JSONArray services = null;

    public CSBAccess() {
    }

    /**
     * Loads the stored credentials into the statics so later requests can answer the login
     * challenge; the boolean result is ignored.
     */
    public CSBAccess(Context c) {
        this.context = c;
        checkAuthentication(c);
    }

    /**
     * The statics are overwritten before any network call, so they keep the new pair even when
     * validation fails. A GET to the validation path must answer 200, otherwise createCSBException
     * builds the thrown exception; on 200 the body is read fully and the result is true only when
     * it is empty. For example, 200 with no body gives true, 200 with any text gives false, and
     * 401 throws. Malformed URLs and I/O failures are wrapped in CSBException.
     */
    public static boolean checkAuthentication(final String id, final String pwd)
            throws CSBException {
        userID = id;
        userPassword = pwd;
        Boolean ret = true;

        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] buffer = new byte[1024];
        HttpsURLConnection conn = null;

        try {
            if (ESCAPE_SELF_CERTIFICATE) { // For validity of self certificate.
                escapeCertificate();
            }

            // 401 unAuthorized return control
            Authenticator.setDefault(new Authenticator() {
                // The counter belongs to this Authenticator object, and each call installs a new
                // one, so every validation starts again at zero.
                int retries = 0;
                int maxRetries = 3;

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    PasswordAuthentication authentication = null;

                    // After three answered challenges it returns null, so the connection stops
                    // retrying and the 401 reaches the response-code check below.
                    if (retries < maxRetries) {
                        retries++;
                        authentication = new PasswordAuthentication(id, pwd.toCharArray());
                    }

                    return authentication;
                }
            });

            // Authenticator.setDefault is process-wide; the next getContent call replaces this one
            // with its own.
            URL url = new URL(createUserValidationUri());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            int responseCode = conn.getResponseCode();
            // Anything but exactly 200, including other 2xx codes, is treated as a failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw createCSBException(conn, responseCode);
            }

            in = conn.getInputStream();
            out = new ByteArrayOutputStream();
            while (true) {
                int size = in.read(buffer);
                if (size <= 0) {
                    break;
                }
                out.write(buffer, 0, size);
            }
            out.close();
            in.close();
            conn.disconnect();
            byte[] data = out.toByteArray();
            // new String(data) decodes with the platform default charset, which on Android is
            // UTF-8.
            String content = new String(data);
            if (content.length() == 0) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new CSBException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CSBException(e);
        } finally {
            // The finally block covers the exception paths, where the stream and the connection
            // were not closed inside the try.
            Util.close(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    protected static void escapeCertificate() throws CSBException {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] certs, String authType)
                    throws java.security.cert.CertificateException {
                        try {
                            for (X509Certificate cert : certs) {
                                cert.checkValidity();
                            }
                        } catch (Exception e) {
                            throw new CertificateException("invalid certificate");
                        }
                    }
                }
            };
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new CSBException(e);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            throw new CSBException(e);
        }
    }

    private static String createUserValidationUri() {
        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path(PATH_USER_VALIDATION);
        return uriBuilder.toString();
    }

    // save userID and password.
    public static void saveAuthData(Context context, String id, String pwd) {
        // Writes the pair and the login flag in one editor; commit is synchronous, so
        // checkCSBLogin sees true as soon as this returns. The statics are not touched; the next
        // checkAuthentication(Context) loads them.
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = mSP.edit();
        e.putString(PREF_CSBID, id);
        e.putString(PREF_CSBPW, pwd);
        e.putBoolean(PREF_CSB_LOGIN, true);
        e.commit();
    }

    /**
     * Reads the stored pair into the statics with no network call; the result depends only on the
     * id being non-empty, so after clearAuthDatas it returns false whatever the password.
     */
    protected static boolean checkAuthentication(Context context) {
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        userID = mSP.getString(PREF_CSBID, "");
        userPassword = mSP.getString(PREF_CSBPW, "");
        return (userID.length() != 0);
    }

    /**
     * Unlike logoutCSB this ignores the remember setting and leaves the cached services and their
     * ready flag as they are.
     */
    public static void clearAuthDatas(Context context) {
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = mSP.edit();
        e.putString(PREF_CSBID, "");
        e.putString(PREF_CSBPW, "");
        e.putBoolean(PREF_CSB_LOGIN, false);
        e.commit();
    }

    public static void logoutCSB(Context context) {
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        // The remember setting defaults to true when it was never stored, so the id and password
        // are kept unless the user turned it off.
        boolean remCredit = mSP.getBoolean(PREF_CSB_REMEMBER_CREDENTIALS, true);
        SharedPreferences.Editor e = mSP.edit();
        e.putBoolean(PREF_CSB_LOGIN, false);
        if (!remCredit)
        {
            e.putString(PREF_CSBID, "");
            e.putString(PREF_CSBPW, "");
        }
        // Cleared on every logout, so the next getAvailableServices waits for a new cashServices
        // run or fetches the list itself.
        e.putBoolean(PREF_CSB_IS_CASH_SERVICES, false);
        e.commit();
    }

    /**
     * The password is cleared in its own commit first, so it is gone even when logoutCSB keeps the
     * id because remember is on.
     */
    public static void logoutCSBwithPWClear(Context context) {
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = mSP.edit();
        e.putString(PREF_CSBPW, "");
        e.commit();
        logoutCSB(context);
    }

    public static boolean checkCSBLogin(Context context) {
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so a fresh install reports not logged in.
        return (mSP.getBoolean(PREF_CSB_LOGIN, false));
    }

    public static String getUserName(Context context)
    {
        return getCredentials(context,  PREF_CSBID);
    }

    public static String getUserPassword(Context context)
    {
        return getCredentials(context,  PREF_CSBPW);
    }

    /**
     * Returns an empty string whenever the remember setting is false, even if a value is stored;
     * the setting defaults to true.
     */
    private static String getCredentials(Context context, String key)
    {
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        String ret = "";
        if (mSP.getBoolean(PREF_CSB_REMEMBER_CREDENTIALS, true))
            ret = mSP.getString(key, "");
        return ret;
    }

    /**
     * The ready flag is cleared before fetching so a concurrent getAvailableServices waits instead
     * of reading the old list. On success the filtered list and the flag are written together; on
     * CSBException the flag stays false, so waiters time out and fetch the list themselves.
     */
    public void cashServices(Context context) {
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = mSP.edit();
        e.putBoolean(PREF_CSB_IS_CASH_SERVICES, false);
        e.commit();

        try {
            JSONArray ss = getAvailableServicesRaw();
            e = mSP.edit();
            e.putString(PREF_CSB_CASHED_SERVICES_DATA, ss.toString());
            e.putBoolean(PREF_CSB_IS_CASH_SERVICES, true);
            e.commit();
        } catch (CSBException e1) {
            e1.printStackTrace();
        }
    }

    public static void clearCashServices(Context context) {
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = mSP.edit();
        e.putString(PREF_CSB_CASHED_SERVICES_DATA, "");
        e.putBoolean(PREF_CSB_IS_CASH_SERVICES, false);
        e.commit();
    }

    /**
     * Blocks the calling thread, polling the ready flag every 500 ms. cnt reaches 31 after 31
     * sleeps, so the wait ends after about 15.5 s, then the list is fetched directly and stored as
     * if cashServices had done it. If the flag is already true there is no sleep, and the stored
     * text is parsed; text that does not parse returns null.
     */
    public JSONArray getAvailableServices() throws CSBException {
        JSONArray s = null;
        SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
        int cnt = 0;
        boolean isTimeout = false;
        while (!mSP.getBoolean(PREF_CSB_IS_CASH_SERVICES, false)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is swallowed and the loop keeps polling, so interrupting does not
                // shorten the wait.
                e.printStackTrace();
            }
            if (++cnt > 30) {
                isTimeout = true;
                break;
            }
        }

        if (isTimeout) {
            Log.i(TAG, "wait get cash is Timeout. getServices() called again.");
            s = getAvailableServicesRaw();
            SharedPreferences.Editor e = mSP.edit();
            e.putString(PREF_CSB_CASHED_SERVICES_DATA, s.toString());
            e.putBoolean(PREF_CSB_IS_CASH_SERVICES, true);
            e.commit();
        } else {
            try {
                s = new JSONArray(mSP.getString(PREF_CSB_CASHED_SERVICES_DATA, ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Asks only for STORAGE services; each appendQueryParameter call adds a separate
     * "attr_respond" pair, so the server receives the key three times.
     */
    protected JSONArray getServices() throws CSBException {
        if (services != null) {
            return services;
        }

        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path(PATH_SERVICES);
        uriBuilder.appendQueryParameter("service_type", "STORAGE");
        uriBuilder.appendQueryParameter("attr_respond", "SERVICE_ICON_MEDIUM");
        uriBuilder.appendQueryParameter("attr_respond", "USER_ASSOCIATED_STATUS");
        uriBuilder.appendQueryParameter("attr_respond", "LOCATION_PERMITTED");

        String content = getContent(uriBuilder.toString());
        // The parsed array is cached before the error check, so later calls return it without
        // asking again.
        services = parseContent(content, "services");
        // When status marks an error, a one-element error array is returned in place of the list,
        // for example [{"error_code":401}].
        JSONArray err = checkError();
        if (err != null) {
            return err;
        }
        return services;
    }

    /**
     * Needs a stored user id, otherwise it throws CSBException with code -1 before any network
     * call. Each service object is wrapped in a CSBService and kept only when isAssociated()
     * holds; one unreadable entry aborts the whole list with CSBException code -1.
     */
    private JSONArray getAvailableServicesRaw() throws CSBException {
        if (!checkAuthentication(this.context)) {
            throw new CSBException(null, -1);
        }

        services = getServices();
        JSONArray ret = new JSONArray();
        if (services != null) {
            for ( int i = 0; i < services.length(); i++) {
                try {
                    CSBService service = new CSBService(services.getJSONObject(i));
                    if (service.isAssociated()) {
                        ret.put(service.getObject());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new CSBException(e, -1);
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when status shows no error; 400 or more gives [{"error_code":status}] and
     * STATUS_EXCEPTION gives [{"error":"exception failed."}].
     */
    private JSONArray checkError() {
        JSONArray errs = null;
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            try {
                JSONObject err = new JSONObject();
                errs = new JSONArray();
                err.put("error_code", status);
                errs.put(err);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (status == STATUS_EXCEPTION) {
            try {
                JSONObject err = new JSONObject();
                errs = new JSONArray();
                err.put("error", "exception failed.");
                errs.put(err);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errs;
    }

    protected File getStoreFile(String srcIcon) {
        String filename = srcIcon.replaceFirst("http://", "").replaceAll("/", "_");
        return FileManager.createTempFile(filename, "", null, this.context);
    }

    /**
     * Both parts can be overridden by the system properties "csb.scheme" and "csb.authority"; no
     * port is set, so the scheme's default port applies. The authority is set encoded, so a value
     * such as "host:8443" is used as given.
     */
    protected static Uri.Builder createUriBuilder() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(System.getProperty("csb.scheme", SCHEME));
        uriBuilder.encodedAuthority(System.getProperty("csb.authority", TARGET_HOST));
        return uriBuilder;
    }

    /**
     * Country and language come from the default locale, so for en_US this appends location=US and
     * languages=en.
     */
    protected void setDeviceIdAndLocation(Uri.Builder uriBuilder, boolean withSysoid) {
        uriBuilder.appendQueryParameter("deviceId", getDeviceID(withSysoid));
        uriBuilder.appendQueryParameter("location", Locale.getDefault().getCountry());
        uriBuilder.appendQueryParameter("venderId", "ExampleVendor");
        uriBuilder.appendQueryParameter("languages", Locale.getDefault().getLanguage());
    }

    /**
     * Builds "DDHAND" + app version + ":" + Build.MODEL + ":Android:" + OS release, for example
     * "DDHAND2.1:M1:Android:13". If the package lookup fails the version part is empty. With
     * withSysoid and a stored oid X, "(oid:X)" follows the release with no separator.
     */
    private String getDeviceID(boolean withSysoid) {
        String version = ""; // App's version
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        String oid = null;
        if (withSysoid) {
            oid = SelectPrinterInfo.getOid(context);
            if (oid != null) {
                oid = "(oid:" + oid + ")";
            }
        }
        return ("DDHAND" + version + ":" + Build.MODEL + ":Android:" + Build.VERSION.RELEASE
                + (oid != null ? oid : ""));
    }

    /**
     * Six separate "attr_respond" pairs, one per attribute the server should return for each
     * document.
     */
    private void appendDocumentAttributes(Uri.Builder uriBuilder) {
        uriBuilder.appendQueryParameter("attr_respond", "NAME");
        uriBuilder.appendQueryParameter("attr_respond", "UPDATED");
        uriBuilder.appendQueryParameter("attr_respond", "MEDIA_TYPE");
        uriBuilder.appendQueryParameter("attr_respond", "FILE_TYPE_ICON_MEDIUM");
        uriBuilder.appendQueryParameter("attr_respond", "NUM_OF_PAGES");
        uriBuilder.appendQueryParameter("attr_respond", "SIZE");
    }

    /**
     * Lists the direct children of one container, asking for PDF media and the document
     * attributes. Returns null when no body was read, and parseContent also returns null when the
     * response has no "children" key and no "retry" key.
     */
    public JSONArray getDocuments(String serviceid, String containerid) throws CSBException {
        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path(PATH_CONTAINER);
        setDeviceIdAndLocation(uriBuilder, false);
        uriBuilder.appendQueryParameter("container_scope", "container");
        uriBuilder.appendQueryParameter("service", serviceid);
        appendDocumentAttributes(uriBuilder);
        uriBuilder.appendQueryParameter("id", containerid);
        uriBuilder.appendQueryParameter("sort", "acending:UPDATED");
        uriBuilder.appendQueryParameter("part", "content");
        uriBuilder.appendQueryParameter("accept_media_type", "application/pdf");

        String content = getContent(uriBuilder.toString());
        if (content == null) {
            return null;
        }
        return parseContent(content, "children");
    }

    /**
     * Adds one "container" pair per cached service whose id does not contain "sharepoint", each
     * aimed at that service's root, for example service='s1',id='CSB_ROOT_CONTAINER'. When the
     * cache is null nothing is added.
     */
    private void appendAllServices(Uri.Builder uriBuilder) throws CSBException {
        if (services != null) {
            for ( int i = 0; i < services.length(); i++) {
                try {
                    JSONObject service = services.getJSONObject(i);
                    if (!service.getString("id").contains("sharepoint")) {
                        uriBuilder.appendQueryParameter(
                                "container",
                                "service='" + service.getString("id") + "',id='" +
                                        CSB_CONTAINER_ROOT + "'");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new CSBException(e, -1);
                }
            }
        }
    }

    public JSONArray searchDocuments(String serviceid, String containerid, String key)
            throws CSBException {
        // Called for its side effect: it fills the services cache that appendAllServices reads
        // when serviceid is "ANY".
        getServices();
        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path(PATH_SEARCH);
        // serviceid must not be null; "ANY" searches the root of every cached service, any other
        // value searches only the given container.
        if (serviceid.equals("ANY")) {
            appendAllServices(uriBuilder);
        } else {
            uriBuilder.appendQueryParameter(
                    "container", "service='" + serviceid + "',id='" + containerid + "'");
        }
        uriBuilder.appendQueryParameter("container_scope", "subtree");
        uriBuilder.appendQueryParameter("resource_type", "document");
        uriBuilder.appendQueryParameter("filter_op", "or");
        // The key is rewritten by convertToNCR before being quoted, so an apostrophe in it cannot
        // end the quoted value early.
        uriBuilder.appendQueryParameter("filter", "defaults='" + convertToNCR(key) + "'");
        uriBuilder.appendQueryParameter("accept_media_type", "application/pdf");
        appendDocumentAttributes(uriBuilder);
        setDeviceIdAndLocation(uriBuilder, false);

        String content = getContent(uriBuilder.toString());
        if (content == null) return null;
        return parseContent(content, "results");
    }

    /**
     * Only '&' and the apostrophe are rewritten, because the filter value is wrapped in single
     * quotes. For example, "Tom's & Co" becomes "Tom&#39;s &#38; Co".
     */
    public String convertToNCR(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < str.length(); i++) {
            char c = str.charAt(i);
            // The decimal code comes from casting the char to int, so '&' becomes 38 and the
            // apostrophe 39.
            if ((c == '&') || (c == 39)) {  // & ='
                sb.append("&#");
                sb.append((int)c);
                sb.append(";");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    protected String getContent(String uri) throws CSBException {

        String content = null;

        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] buffer = new byte[1024];
        HttpsURLConnection conn = null;

        try {
            // The permit is taken before the try, so an interrupt here throws after setting status
            // without reaching the release in finally, which would add a permit that was never
            // taken.
            available.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            status = STATUS_EXCEPTION;
            throw new CSBException(e1, -1);
        }

        try {
            if (ESCAPE_SELF_CERTIFICATE) { // For validity of self certificate.
                escapeCertificate();
            }
            Log.i(TAG, "ESCAPE self certificate.");

            // 401 unAuthorized return control
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(userID, userPassword.toCharArray());
                }
            });

            URL url = new URL(uri);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_CONNECT);
            conn.setReadTimeout(TIMEOUT_READ);
            conn.setRequestMethod("GET");
            conn.connect();

            in = conn.getInputStream();
            out = new ByteArrayOutputStream();
            while (true) {
                int size = in.read(buffer);
                if (size <= 0) {
                    break;
                }
                out.write(buffer, 0, size);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new CSBException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CSBException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // The body is turned into text in finally; closing a ByteArrayOutputStream has no
            // effect, so its bytes stay readable. When an exception is propagating, the text built
            // here is discarded.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                    byte[] data = out.toByteArray();
                    content = new String(data);
                }
            } catch (IOException e) {
            }
            // Released on every path after a successful acquire, so a failed request does not
            // block later ones.
            available.release();
        }
        return content;
    }

    /**
     * Gets a URL the caller uploads a file to before conversion. Returns null when no body came
     * back or when the response has no "documentUrl" field, since the JSONException is only
     * logged.
     */
    public String getConveniencePrintUploadUrl(String extention) throws CSBException {
        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path(PATH_URL);
        setDeviceIdAndLocation(uriBuilder, false);
        String contentType = getContentType(extention);
        String content = getUploadUrl(uriBuilder.toString(), contentType);

        String url = null;
        if (content == null) {
            return null;
        } else {
            try {
                JSONObject json = new JSONObject(content);
                url = (String) json.get("documentUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Case-insensitive and without a dot, so "JPG" gives "image/jpeg" while "txt" gives null.
     */
    protected String getContentType(String extention) {
        String ret = null;      // null for unsupported extensions
        if (extention.equalsIgnoreCase("doc")) {
            ret = "application/msword";
        } else if (extention.equalsIgnoreCase("docx")) {
            ret = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (extention.equalsIgnoreCase("xls")) {
            ret = "application/vnd.ms-excel";
        } else if (extention.equalsIgnoreCase("xlsx")) {
            ret = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (extention.equalsIgnoreCase("ppt")) {
            ret = "application/vnd.ms-powerpoint";
        } else if (extention.equalsIgnoreCase("pptx")) {
            ret = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else if (extention.equalsIgnoreCase("pdf")) {
            ret = "application/pdf";
        } else if (extention.equalsIgnoreCase("jpeg") || extention.equalsIgnoreCase("jpg")) {
            ret = "image/jpeg";
        }
        return ret;
    }

    protected String getUploadUrl(String uri, String contentType) throws CSBException {
        JSONObject jsonContentType = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so for an unsupported extension
            // the body sent is just "{}".
            jsonContentType.put("contentType", contentType);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        HttpSendJsonRequest conn = new HttpSendJsonRequest(uri, jsonContentType.toString());
        return conn.send();
    }

    public String postStartConvertRequest(String url) throws CSBException, JSONException {
        String ret = null;
        Uri.Builder uriBuilder = createUriBuilder();
        // Any processDocument.json left in the app's external files directory is deleted before a
        // new request is built.
        String jsonPath = context.getExternalFilesDir(null).getPath() + "/processDocument.json";
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        File jsonFile = new File(jsonPath);
        if (jsonFile.exists()) {
            jsonFile.delete();
        }
        uriBuilder.path(PATH_PROCESSORS);
        setDeviceIdAndLocation(uriBuilder, false);
        // The request body is {"dataReference": url, "outputMediaType": "application/pdf"}.
        JSONObject requestJson = new JSONObject();
        requestJson.put("dataReference", url);
        requestJson.put("outputMediaType", "application/pdf");

        HttpStartConvertRequest conn = new HttpStartConvertRequest(
                uriBuilder.build().toString(), postData, "processDocumen.json",
                requestJson.toString());
        String content = conn.send();

        // Returns the "taskId" to pass to getConvertStatus and getConvenienceDocUrl; null when no
        // content came back. A response without that field throws JSONException to the caller.
        if (content != null) {
            JSONObject json = new JSONObject(content);
            ret = (String) json.get("taskId");
        }
        return ret;
    }

    /**
     * Only the first task in "tasks" is read, and the match ignores case, so "document_ready" maps
     * to CONVENI_STATUS_READY. Unknown status text and JSON errors leave
     * CONVENI_STATUS_PROCESSING, so a caller polling until READY or ERROR keeps polling.
     */
    public int getConvertStatus(String id) throws CSBException {
        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path(PATH_TASKS);
        // The id is concatenated as given, not added with appendQueryParameter, so it is sent
        // without encoding.
        String requestUrl = uriBuilder.toString() + "?id=" + id;
        int resultValue = CONVENI_STATUS_PROCESSING;
        Log.i(TAG, "request URL:" + requestUrl);
        try {
            JSONObject json = new JSONObject(getContent(requestUrl));
            JSONArray tasks = json.getJSONArray("tasks");
            JSONObject obj = tasks.getJSONObject(0);
            String convStatus = obj.getString("status");
            if ("DOCUMENT_PROCESSING".equalsIgnoreCase(convStatus)) {
                resultValue = CONVENI_STATUS_PROCESSING;
            } else if ("DOCUMENT_READY".equalsIgnoreCase(convStatus)) {
                resultValue = CONVENI_STATUS_READY;
            } else if ("DOCUMENT_PROCESSING_ERROR".equalsIgnoreCase(convStatus)) {
                resultValue = CONVENI_STATUS_ERROR;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultValue;
    }

    public String getConvenienceDocUrl(String id) throws CSBException {
        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path(PATH_TASKS);
        String requestUrl = uriBuilder.toString() + "?id=" + id + "&part=documentUrl";
        String resultUrl = null;

        Log.i(TAG, "request URL:" + requestUrl);
        try{
            JSONObject json = new JSONObject(getContent(requestUrl));
            JSONArray docUrls = json.getJSONArray("documentUrls");
            // isNull(0) is also true when the array is empty, so an empty "documentUrls" leaves
            // the result null.
            if (!docUrls.isNull(0)) {
                resultUrl = docUrls.getJSONObject(0).getString("documentUrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty URL string is reported as null, so callers only need one check.
        if (resultUrl == null || resultUrl.length() <= 0) {
            resultUrl = null;
        }
        return resultUrl;
    }

    /**
     * Null content gives null. When the key is present its value must be an array, otherwise
     * CSBException code -1 is thrown. When the key is absent but "retry" is present, a
     * CSBException with code 0 is thrown, for example {"retry":true,"faultstring":"X"} gives the
     * message "X"; with neither key the method logs and returns null.
     */
    protected JSONArray parseContent(String content, String key) throws CSBException {
        JSONArray array = null;
        if (content != null) {
            JSONObject rootObject = null;
            try {
                rootObject = new JSONObject(content);
                if (rootObject.has(key)) {
                    array = rootObject.getJSONArray(key);
                } else {
                    if (rootObject.has("retry")) {
                        CSBException csbExcept = new CSBException(null, 0);
                        if (rootObject.has("faultstring")) {
                            csbExcept.setMessage(rootObject.getString("faultstring"));
                        }
                        throw csbExcept;
                    } else {
                        Log.d(TAG, "no contents about key:" + key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new CSBException(e, -1);
            }
        }
        return array;
    }

    /**
     * Returns the first entry of "documents"; when that array is empty the whole response object
     * is returned in its place. A response without "documents" throws CSBException code -1.
     */
    public JSONObject getDocumentAttrs(String serviceid, String docid) throws CSBException {
        JSONObject json = null;
        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path(PATH_DOCUMENT);
        uriBuilder.appendQueryParameter("service", serviceid);
        uriBuilder.appendQueryParameter("id", docid);
        setDeviceIdAndLocation(uriBuilder, false);
        appendDocumentAttributes(uriBuilder);
        String content = getContent(uriBuilder.toString());
        if (content == null) {
            return null;
        }
        try {
            json = new JSONObject(content);
            JSONArray array = json.getJSONArray("documents");
            if (array.length() != 0) {
                json = array.getJSONObject(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new CSBException(e, -1);
        }
        return json;
    }

    public static String getThumbnailUrl(String serviceid, String docid) {
        Uri.Builder uriBuilder = createUriBuilder();
        uriBuilder.path(PATH_DOCUMENT);
        uriBuilder.appendQueryParameter("service", serviceid);
        uriBuilder.appendQueryParameter("id", docid);
        uriBuilder.appendQueryParameter("part", "thumbnail");
        uriBuilder.appendQueryParameter("width", "100");
        uriBuilder.appendQueryParameter("height", "100");

        return uriBuilder.toString();
    }

    /**
     * Every path returns a CSBException with code 0. The error body's lines are joined without
     * separators and parsed as JSON; only when it has both "retry" and "faultstring" does the
     * exception get that message. A missing error stream, a read failure or a body that is not
     * JSON gives an exception with no message.
     */
    private static CSBException createCSBException(HttpURLConnection conn, int statusCode) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            if (conn.getErrorStream() == null) {
                return new CSBException(null, 0);
            }
            reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);
            }

            CSBException csbExcept = new CSBException(null, 0);
            JSONObject responseJson = new JSONObject(response.toString());
            if (responseJson.has("retry") && // it have retry param?
                    responseJson.has("faultstring")) {
                csbExcept.setMessage(responseJson.getString("faultstring"));
            }
            
            return csbExcept;
        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return new CSBException(null, 0);
    }

}

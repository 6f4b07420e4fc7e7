/*
 * Loads one document thumbnail off the UI thread and shows it in a row's ThumbnailImageView.
 * doInBackground takes params as primary URL, fallback URL, user and password, and first checks
 * ImageCache for the primary URL. On a miss it decodes a bundled drawable resource, a downsampled
 * local file, or an HTTPS response, then caches the result. onPostExecute applies the bitmap only
 * if the view still carries the tag captured at construction, so a view reused for another row is
 * left alone. It then tells the adapter to drop the task.
 */
package com.selnenia.documenthub.documents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;

import com.selnenia.documenthub.R;
import com.selnenia.documenthub.csb.CSBAccess;
import com.selnenia.documenthub.utils.ImageCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class ThumbnailGetTask extends AsyncTask<String,Void,Bitmap> {
    private final String TAG = "ThumbnailGetTask" ;
    /**
     * Weak, so a pending task does not keep a scrolled-away view alive; the view may be gone by
     * onPostExecute.
     */
    private final WeakReference<ThumbnailImageView> mImageViewReference;
    private ProgressBar mProgress = null;
    /**
     * Tag of the view when the task was created; compared in onPostExecute to detect that the view
     * now shows another item.
     */
    private String mTag ;
    protected Context mContext ;
    private SelectDocumentAdapter mAdapter ;

    /**
     * Captures the view's current tag immediately, so the caller must set the tag before
     * constructing the task.
     */
    public ThumbnailGetTask(SelectDocumentAdapter _adapter, ThumbnailImageView _image, ProgressBar _progress, Context _context) {
        mImageViewReference = new WeakReference<ThumbnailImageView>(_image);
        mProgress = _progress ;

        if (null != mImageViewReference.get() ) {
            ThumbnailImageView thumbImageView = mImageViewReference.get() ;
            if (null != thumbImageView.getTag()) {
                mTag = thumbImageView.getTag().toString();
            }
        }
        mContext = _context ;
        mAdapter = _adapter;

    }

    public ThumbnailGetTask(SelectDocumentAdapter _adapter, ThumbnailImageView _image, ProgressBar _progress, Context _context, String _name) {
        mImageViewReference = new WeakReference<ThumbnailImageView>(_image);
        mProgress = _progress ;

        if (null != mImageViewReference.get() ) {
            ThumbnailImageView thumbImageView = mImageViewReference.get() ;
            if (null != thumbImageView.getTag()) {
                mTag = thumbImageView.getTag().toString();
            }
        }
        mContext = _context ;
        mAdapter = _adapter;
    }

    public class BasicAuthenticator extends java.net.Authenticator
    {
        /**
         * With maxRetries 1, the first challenge from the matching host gets the credentials and
         * any later challenge gets null, which stops the connection from retrying rejected
         * credentials.
         */
        private int maxRetries = 1 ;
        private int retries = 0;
        private String user;
        private String password;
        private String host;

        // The credentials are given only to the thumbnail's own host.
        public BasicAuthenticator(String user,String password,String host)
        {
            this.password = password;
            this.user = user;
            this.host = host;
        }

        protected PasswordAuthentication getPasswordAuthentication()
        {
            PasswordAuthentication ret = null;
            // Both conditions must hold: a second call, or a call for another host, returns null.
            if (retries < maxRetries && host.equalsIgnoreCase(getRequestingHost())) {
                retries++;
                ret = new PasswordAuthentication(user,password.toCharArray());
            }
            return ret;
        }
    }

    public static SSLContext initSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext ssl = SSLContext.getInstance("SSL");
        X509TrustManager tm[] = new X509TrustManager[1];
        tm[0] = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certificate, String str) throws CertificateException {

            }

            @Override
            public void checkServerTrusted(X509Certificate[] certificate, String str) throws CertificateException {
                try {
                    for (X509Certificate x : certificate)
                        x.checkValidity();
                } catch(Exception e) {
                    throw new CertificateException("invalid certificate");
                }
            }
        };

        ssl.init(null, tm, null);

        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });

        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        return ssl ;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        // Locks on the shared Context, so tasks built with the same Context run their loads one
        // after another, including the process-wide Authenticator and SSL defaults they set.
        synchronized (mContext) {

            Bitmap bitmap = null;
            try {
                // A cache hit skips every load below, and the result is not stored again.
                bitmap = ImageCache.getImage(params[0]);
                InputStream is = null;
                String userID = null ;
                String userPassword = null;

                // Credentials are used only when all four params are given; with three or fewer,
                // no Authenticator is installed.
                if (params.length>3) {
                    userID = params[2];
                    userPassword = params[3];
                }

                if (bitmap == null) {

                    URL aURL = new URL(params[0]);
                    if (userID != null) {
                        BasicAuthenticator auth = new BasicAuthenticator(userID, userPassword, aURL.getHost());
                        // setDefault is JVM-wide, replacing any earlier default authenticator for
                        // all later connections, not just this one.
                        Authenticator.setDefault(auth);
                    }

                    String protocol = aURL.getProtocol() ;

                    if (protocol.equalsIgnoreCase("file")) {
                        // "file:///@drawable/<id>" refers to a bundled drawable resource
                        if (aURL.getPath().startsWith("/@drawable/")) {
                            String ResID = aURL.getPath().substring("/@drawable/".length());
                            bitmap = BitmapFactory.decodeResource(mContext.getResources(), Integer.valueOf(ResID).intValue());
                        } else {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            BitmapFactory.Options newOptions = new BitmapFactory.Options();
                            // The first pass reads only outWidth and outHeight, without allocating
                            // pixels, so the sample size can be chosen before the real decode.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(aURL.getPath(), options);
                            // downsample large images to keep thumbnails small
                            if (options.outWidth > 4096 || options.outHeight > 4096) {
                                // The largest side picks the factor, e.g. 3000x2000 exceeds 2048
                                // and gets 32, decoding to about 93x62; images of 128 or less on
                                // both sides keep the default factor of 1.
                                newOptions.inSampleSize = 64;
                            } else if (options.outWidth > 2048 || options.outHeight > 2048) {
                                newOptions.inSampleSize = 32;
                            } else if (options.outWidth > 1024 || options.outHeight > 1024) {
                                newOptions.inSampleSize = 16;
                            } else if (options.outWidth > 512 || options.outHeight > 512) {
                                newOptions.inSampleSize = 8;
                            } else if (options.outWidth > 256 || options.outHeight > 256) {
                                newOptions.inSampleSize = 4;
                            } else if (options.outWidth > 128 || options.outHeight > 128) {
                                newOptions.inSampleSize = 2;
                            }

                            try {
                                bitmap = BitmapFactory.decodeFile(aURL.getPath(), newOptions);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // When CSBAccess.ESCAPE_SELF_CERTIFICATE is set, initSSLContext replaces
                        // the process-wide HttpsURLConnection defaults before this connection is
                        // opened.
                        if (CSBAccess.ESCAPE_SELF_CERTIFICATE) {
                            HttpsURLConnection conn = null;
                            try {
                                initSSLContext();
                                conn = (HttpsURLConnection) aURL.openConnection();
                                conn.connect();
                                // Only a 200 response yields a stream; any other code leaves is
                                // null, so the fallback URL is tried.
                                if (conn.getResponseCode() == 200) {
                                    is = conn.getInputStream();
                                } else {
                                    is = null;
                                }
                            } catch (KeyManagementException e) {
                                e.printStackTrace();
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        } else {
                            HttpsURLConnection conn = (HttpsURLConnection) aURL.openConnection();
                            conn.connect();
                            if (conn.getResponseCode() == 200) {
                                is = conn.getInputStream();
                            } else {
                                is = null;
                            }
                        }

                        if (is != null) {
                            bitmap = BitmapFactory.decodeStream(is);
                        }

                        // The fallback URL is tried whenever the primary gave no decodable image.
                        // This path reads params[1], so the array needs at least two entries.
                        if (bitmap == null && params[1] != null) {
                            InputStream is2 = null;

                            try {
                                URL aURL2 = new URL(params[1]);

                                if (CSBAccess.ESCAPE_SELF_CERTIFICATE) {
                                    initSSLContext();
                                    HttpsURLConnection conn = (HttpsURLConnection) aURL2.openConnection();
                                    // The fallback does not check the response code; an error
                                    // response makes getInputStream throw an IOException, which is
                                    // caught below.
                                    is2 = conn.getInputStream();
                                } else {
                                    is2 = aURL2.openStream();
                                }
                                bitmap = BitmapFactory.decodeStream(is2);
                            } catch (KeyManagementException e) {
                                e.printStackTrace();
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (is2 != null) {
                                    try {
                                        is2.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // The primary stream is closed only after the fallback attempt, so both
                        // may be open briefly.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The result, possibly null, is stored under the primary URL, so later
                    // requests for the same URL find it in the cache lookup at the top.
                    ImageCache.setImage(params[0], bitmap);
                }

            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
                bitmap = null;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                bitmap = null;
            }

            return bitmap;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if(mImageViewReference != null) {
            ThumbnailImageView targetImageView = mImageViewReference.get();
            // The tag check drops results for views that were reused for a different URL while
            // this task ran.
            if (targetImageView != null && mTag.equals(targetImageView.getTag())) {
                if (result != null) {
                    targetImageView.setImageBitmap(result);
                } else {
                    targetImageView.setImageResource(R.drawable.unknown_image);
                }
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                targetImageView.setVisibility(View.VISIBLE);

                // Fades the image in from transparent to opaque over 500 ms.
                AlphaAnimation alpha = new AlphaAnimation(0,1);
                alpha.setDuration(500);
                targetImageView.startAnimation(alpha);

                // Clears the view's link to this task, so the view no longer points at a finished
                // task.
                targetImageView.setThumbnailGetTask(null);
            }
        }
        // Runs in every case, even when the view was collected or reused, so the adapter's task
        // list does not keep finished tasks.
        mAdapter.removeTask(this);
    }

}

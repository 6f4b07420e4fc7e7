package com.selnenia.documenthub.csb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selnenia.documenthub.utils.ImageCache;

import java.io.IOException;
import java.io.InputStream;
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

public class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

	private final String TAG = "ImageGetTask";
	private ImageView image;
	private ProgressBar progress;
	/**
	 * The view's tag, captured as text at construction; image and its tag must be non-null or the
	 * constructors throw.
	 */
	private String tag;
	protected Context context;
	private String userID;
	private String userPassword;
	
	public ImageGetTask(ImageView _image, ProgressBar _progress, Context _context) {
		image = _image;
		progress = _progress;
		tag = image.getTag().toString();
		context = _context;
	}

	public ImageGetTask(ImageView _image, ProgressBar _progress, Context _context, String _name) {
		image = _image;
		progress = _progress;
		tag = image.getTag().toString();
		context = _context;
	}

	/**
	 * Takes the same lock as doInBackground, so a running load sees either the old pair or the new
	 * pair, never a mix.
	 */
	public void setAuthenticator(String _userID, String _userPassword) {
		synchronized(context) {
			userID = _userID;
			userPassword = _userPassword;
		}
	}
	public class BasicAuthenticator extends Authenticator {
	    private String user;
	    private String password;
	    private String host;
	    // The credentials are given only to the image's own host.
	    public BasicAuthenticator(String user, String password, String host) {
	        this.password = password;
	        this.user = user;
	        this.host = host;
	    }
	    @Override
	    protected PasswordAuthentication getPasswordAuthentication() {
	        // Hosts are compared case-insensitively; returning null gives no credentials to any
	        // other host.
	        if (!host.equalsIgnoreCase(getRequestingHost()))
	            return null;
	        return (new PasswordAuthentication(user, password.toCharArray()));
	    }
	}
    @Override
    protected Bitmap doInBackground(String... params) {
    	Bitmap img = null;
		synchronized(context) {
	    	try {
				// The cache is keyed by the full URL string as passed in.
				img = ImageCache.getImage(params[0]);
				if (img == null) {
					URL imgUrl = new URL(params[0]);
					// setDefault replaces the process-wide Authenticator, including the one set by
					// HttpStartConvertRequest.send.
					if (userID != null) {
						Authenticator authenticator = new BasicAuthenticator(userID, userPassword, imgUrl.getHost());
						Authenticator.setDefault(authenticator);
					}
					if (imgUrl.getProtocol().equalsIgnoreCase("file")) {
						if (imgUrl.getPath().startsWith("/@drawable/")) {
							String id = imgUrl.getPath().substring("/@drawable/".length());
							img = BitmapFactory.decodeResource(context.getResources(), Integer.valueOf(id));
						} else {
							BitmapFactory.Options fileOpt = new BitmapFactory.Options();
							BitmapFactory.Options img_Opt = new BitmapFactory.Options();
							// A bounds-only decode fills outWidth and outHeight without allocating
							// pixels.
							fileOpt.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(imgUrl.getPath(), fileOpt);
							// The larger side selects the factor: a 3000x2000 file passes the 2048
							// test and gets 32, decoding to roughly 93x62; files of 128 or less on
							// both sides are decoded at full size.
							if(fileOpt.outWidth > 4096 || fileOpt.outHeight > 4096) {
								img_Opt.inSampleSize = 64;
							} else if(fileOpt.outWidth > 2048 || fileOpt.outHeight > 2048) {
								img_Opt.inSampleSize = 32;
							} else if(fileOpt.outWidth > 1024 || fileOpt.outHeight > 1024) {
								img_Opt.inSampleSize = 16;
							} else if(fileOpt.outWidth > 512 || fileOpt.outHeight > 512) {
								img_Opt.inSampleSize = 8;
							} else if (fileOpt.outWidth > 256 || fileOpt.outHeight > 256) {
								img_Opt.inSampleSize = 4;
							} else if (fileOpt.outWidth > 128 || fileOpt.outHeight > 128) {
								img_Opt.inSampleSize = 2;
							}
							try {
								img = BitmapFactory.decodeFile(imgUrl.getPath(), img_Opt);
							} catch (Exception e) {
								Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					} else {
						InputStream imgStr = null;
						if(CSBAccess.ESCAPE_SELF_CERTIFICATE)
		                {
			                try 
							{
								// initSSLContext changes the process-wide HTTPS defaults, which
								// the connection opened next picks up.
								initSSLContext();
								HttpsURLConnection cn = (HttpsURLConnection) imgUrl.openConnection();
								imgStr = cn.getInputStream();
							} catch (KeyManagementException e) {
								e.printStackTrace();
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							}
		                }
		                else
		                {
		                	imgStr = imgUrl.openStream();
		                }
						// imgStr stays null when SSL setup threw one of the two caught exceptions,
						// leaving img null.
						if (imgStr != null) {
							img = BitmapFactory.decodeStream(imgStr);
							imgStr.close();
						}
					}
					// The result is passed on even when it is null.
					ImageCache.setImage(params[0], img);
				}
			} catch (MalformedURLException e) {
				img = null;
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				img = null;
				Log.e(TAG, e.getMessage());
			}
		}
		return img;
    }
   
    /**
     * Builds a fresh context on each call, installs it and a host verifier as the
     * HttpsURLConnection defaults, and returns it.
     */
    public static SSLContext initSSLContext() throws NoSuchAlgorithmException, KeyManagementException {

        SSLContext ssl = SSLContext.getInstance("SSL");

        X509TrustManager[] tm = new X509TrustManager[] {new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                                return null;
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain,
                                        String authType) throws CertificateException {
                               
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException{
                            try{
                                for(X509Certificate cert : chain){
                                    cert.checkValidity();
                                }
                            }catch(Exception e){
                                throw new CertificateException("invalid certificate");
                            }
                        } 
                }
        };

        ssl.init(null, tm, null);

        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                                 return true;
                }
        });

        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return ssl;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // tag is a String, so the check passes only when the view's current tag is an equal
        // String.
        if (image != null && tag.equals(image.getTag())) {
	        if (result != null) {
	        	image.setImageBitmap(result);
	        }
	        if (progress != null) {
	        	progress.setVisibility(View.GONE);
	        }
			// The view is shown and faded in over 500 ms even when result is null, keeping any
			// bitmap it already had.
			image.setVisibility(View.VISIBLE);
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		    anim.setDuration(500);
		    image.startAnimation(anim);
        }
    }
}

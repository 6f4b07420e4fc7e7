/*
 * Bridges native Android code and a script layer running in a WebView, in both directions. Native
 * calls are turned into `MORALAdapter.*` script calls by `exec`, which always runs on the main
 * thread. Scripts call back into the `@JavascriptInterface` methods, and most of those hop onto
 * the callback executor and lock this instance before reaching devices or listeners. Shared state
 * lives in fields guarded by that lock: the device map, one pending connection listener with an
 * optional deferred connect task, the discovery listener, log pipes, the FTP server and the WS
 * discoverer. Script calls throw until the page has finished loading and `fInitialized` is set.
 */
package moral;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns or borrows a WebView and routes device, discovery, logging, file-transfer and HTTP traffic
 * between native listeners and the page scripts.
 */
class CJavaScriptInterface implements moral.IJavaScriptInterface {
	
	private final Context fContext;
	/**
	 * Not final because `terminate` clears it on the main thread after destroying or releasing the
	 * view.
	 */
	private WebView fWebView;
	/**
	 * Null when the WebView is supplied from outside; `terminate` then leaves the view
	 * undestroyed, since this instance never loaded a page into it.
	 */
	private final String fMainPageURL;
	
	/**
	 * Set once, on the first finished page load or in the WebView-borrowing constructor; `exec`
	 * refuses to run before it is set.
	 */
	private boolean fInitialized = false;
	/**
	 * Lets anonymous Runnables lock the same monitor as the synchronized methods, because inside a
	 * Runnable `this` refers to the Runnable itself.
	 */
	private final CJavaScriptInterface fThis = this;
	/**
	 * Connected devices keyed by address. It exists only when built with an interface listener;
	 * the other two constructors leave it null.
	 */
	private final Map<String, CDevice> fDevices;
	/**
	 * Non-null from the moment a connect request reaches the script until `onDeviceConnected` or
	 * `onDeviceConnectionFailed` takes it; while non-null a connection counts as pending.
	 */
	private IDeviceConnectionListener fDeviceConnectionListener = null;
	private IPipedDebugLogOutput fPipedDebugLogOutput = null;
	private IPipedServiceLogOutput fPipedServiceLogOutput = null;
	private final IJavaScriptInterfaceListener fJavascriptInterfaceListener;
	private IDeviceDiscoveryListener fDeviceDiscoveryListener = null;
	private CPseudoFtpd fFTPServer = null;
	
	/**
	 * Holds a connect request deferred by `connectDevice` while some device is still
	 * disconnecting; `removeDevice` runs and clears it.
	 */
	private Runnable fConnectDeviceTask = null;
	
	private CHttpCommunicator fHttpCommunicator = new CHttpCommunicator();
	private CWSDiscoverer fWSDiscoverer = null;

	private final static String kInterfaceName = "moral_JavaScriptInterface";

	// JSON key
	private final static String kKey_SequenceID = "SequenceID";
	private final static String kKey_FileName = "FileName";
	private final static String kKey_Name = "Name";
	private final static String kKey_Message = "Message";
	private final static String kKey_Reason = "Reason";
	private final static String kKey_LineNumber = "LineNumber";
	private final static String kKey_Port = "Port";
	private final static String kKey_DestinationIPAddress = "DestinationIPAddress";
	private final static String kKey_DestinationPort = "DestinationPort";
	private final static String kKey_DestinationFilePath = "DestinationFilePath";
	private final static String kKey_Priority = "Priority";
	private final static String kKey_ServiceType = "ServiceType";
	private final static String kKey_DestinationUserName = "DestinationUserName";
	private final static String kKey_DestinationPassword = "DestinationPassword";
	private final static String kKey_Parameter = "Parameter";
	private final static String kKey_ScanFormat = "ScanFormat";
	private final static String kKey_Capability = "Capability";
	private final static String kKey_Destination = "Destination";
	private final static String kKey_BoxID = "BoxID";
	private final static String kKey_JobID = "JobID";
	private final static String kKey_JobToken = "JobToken";
	private final static String kKey_Address = "Address";
	private final static String kKey_Mailboxes = "Mailboxes";
	private final static String kKey_FilePath = "FilePath";

	/**
	 * Creates its own WebView and loads the given page, but keeps no device map and no interface
	 * listener.
	 */
	CJavaScriptInterface(Context context, String mainPageURL) {
		fDevices = null;
		fJavascriptInterfaceListener = null;
		
		fContext = context;
		fMainPageURL = mainPageURL;
        setWebView(context);
	}

	/**
	 * Loads the bundled main page and keeps connected devices in a synchronized map sized for a
	 * single entry.
	 */
	CJavaScriptInterface(Context context, IJavaScriptInterfaceListener javascriptInterfaceListener) {
		fMainPageURL = "file:///android_asset/www/MORAL.html";
		fDevices = Collections.synchronizedMap(new HashMap<String, CDevice>(1));
		fJavascriptInterfaceListener = javascriptInterfaceListener;
		
		fContext = context;
        setWebView(context);
	}
	
	/**
	 * Uses a WebView whose page is loaded elsewhere, so no page-finished hook fires here; the host
	 * name is sent and the instance marked initialized straight away on the main thread.
	 */
	CJavaScriptInterface(final Context context, final WebView webView) {
		fMainPageURL = null;
		fDevices = null;
		fJavascriptInterfaceListener = null;		
		
		fContext = context;
		fWebView = webView;
        fWebView.addJavascriptInterface(this, kInterfaceName);
        CMoral.mainThreadExecuter().execute(new Runnable(){
			public void run() {
				setHostName();
				fInitialized = true;
			}
        });
	}
	
	/**
	 * Makes a string safe to embed inside a single- or double-quoted script literal, mapping null
	 * to "". Backslashes are doubled first; otherwise the backslashes added in front of quotes
	 * would be doubled again. For example, `it's` becomes `it\'s`, and not `it\\'s`, which would
	 * end the literal. One trailing line break is dropped. Each remaining CR gets a backslash in
	 * front of it, as does each LF not preceded by CR, so a CRLF becomes a single escaped pair.
	 */
	private static String escapeForJavascript(String unescapedString) {
		String escapedString;
		if(unescapedString==null){
			escapedString = "";
		} else {
			escapedString = unescapedString.replaceAll("\\\\", Matcher.quoteReplacement("\\\\"))
										   .replaceAll("\"", Matcher.quoteReplacement("\\\""))
										   .replaceAll("'", Matcher.quoteReplacement("\\'"))
										   // drop the line break at the end of unescapedString
										   .replaceAll("\\r\\n$", Matcher.quoteReplacement("")) 
										   .replaceAll("\\r$", Matcher.quoteReplacement(""))
										   .replaceAll("\\n$", Matcher.quoteReplacement(""))
										   .replaceAll("\\r", Matcher.quoteReplacement("\\\r"))
										   .replaceAll("(?<!\\r)\\n", Matcher.quoteReplacement("\\\n"));
		}
		return escapedString;
	}	

	@SuppressLint("NewApi")
	private void exec(final String javascriptCode) {
		CMoral.mainThreadExecuter().execute(new Runnable(){
			public void run() {
				if(fInitialized==false){
					CLog.e("moral has not been initialized yet.");
					throw new IllegalStateException("moral has not been initialized yet.");
				}
				String javascriptURL = "javascript:MORALAdapter." + javascriptCode;
				// From KitKat on, the script goes through `evaluateJavascript`, looked up by
				// reflection; any failure there is swallowed. Older versions use `loadUrl`.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					// using evaluateJavascript() on kitkat version or later
					try{
						Method m = fWebView.getClass().getMethod("evaluateJavascript", String.class, ValueCallback.class);
						if(m!=null){
							m.invoke(fWebView, javascriptURL, null);
						}
					} catch (Exception e){
					}
				} else {
					fWebView.loadUrl(javascriptURL);
				}
			}			
		});
	}

	/**
	 * Requires `fDevices`, so it is meaningful only for the listener-based constructor.
	 */
	private boolean existConnectedDevice() {
		return !fDevices.isEmpty();
	}
	
	/**
	 * A connection is pending while a listener awaits a result from the script or a deferred
	 * connect task is queued.
	 */
	private boolean existConnectingDevice() {
		if(fDeviceConnectionListener!=null){
			return true; 
		} else if(fConnectDeviceTask!=null){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True if any mapped device reports itself disconnected. Such entries stay in the map until
	 * `removeDevice` drops them, and until then they hold back any new connection.
	 */
	private boolean existDisconnectingDevice() {
		boolean existDisconnectingDevice = false;
		Set<Map.Entry<String, CDevice>> entries = fDevices.entrySet();
		for(Map.Entry<String, CDevice> e : entries){
			if(e.getValue().disconnected()){
				existDisconnectingDevice = true;
				break;
			}
		}
		return existDisconnectingDevice;
	}	

	/**
	 * Calls the WebView directly instead of going through `exec`, so it must already be on the
	 * main thread; both callers ensure this.
	 */
	private void setHostName() {
		String javascriptURL = "javascript:MORALAdapter.setHostName('" + escapeForJavascript(Build.MODEL) + "')";
		fWebView.loadUrl(javascriptURL);			
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setWebView(Context context) {
        fWebView = new WebView(context);
        WebSettings webSettings = fWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        CLog.d(context.getDir("database", Context.MODE_PRIVATE).getPath());
        webSettings.setDatabasePath(context.getDir("database", Context.MODE_PRIVATE).getPath());
        // The universal file-URL access setting is set by reflection on Jelly Bean and later,
        // letting scripts in a local file page reach other origins; a failed lookup is only
        // logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	Class<? extends WebSettings> clazz = webSettings.getClass();
        	try {
	        	Method m = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
				if(m!=null){
					m.invoke(fWebView.getSettings(), true);
				}
        	} catch (Exception e) {
        		CLog.d(e.getMessage());
        	}
        }
        fWebView.setWebViewClient(new WebViewClient() {
            // `initialize()` runs on every finished load. Host-name setup, the initialized flag
            // and the listener notification happen only on the first one.
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:MORALAdapter.initialize()");
                if(!fInitialized){
                	setHostName();
        			fInitialized = true;
        			CMoral.callbackExecuter().execute(new Runnable(){
                		public void run() {
        					if(fJavascriptInterfaceListener!=null){
                				fJavascriptInterfaceListener.onJavascriptInterfaceInitialized();
        					}
            			}
        			});
                }
            }
        });
        fWebView.setWebChromeClient(new WebChromeClient(){
            // Keeps only the part after the last slash, for example "a/b/c.js" becomes "c.js". A
            // slash at index 0 is kept, so "/c.js" is unchanged, and a null source becomes
            // "unknown".
            private String getFileName(String sourceId){
	            if(sourceId==null){
	            	sourceId = "unknown";
	            } else {
		            int index = sourceId.lastIndexOf("/");
		            if(index>0){
		            	sourceId = sourceId.substring(index+1);
		            }
	            }
	            return sourceId;
            }
        	@Override
			public boolean onConsoleMessage (ConsoleMessage msg) {
				// Script console levels are mapped onto Android log priorities; any level not
				// listed stays at ASSERT.
				int priority = Log.ASSERT;
				switch(msg.messageLevel()){
					case TIP: priority = Log.VERBOSE; break;
					case LOG: priority = Log.INFO; break;
					case WARNING: priority = Log.WARN; break;
					case ERROR: priority = Log.ERROR; break;
					case DEBUG: priority = Log.DEBUG; break; 
				}
            	CLog.writeDebugLog(priority, getFileName(msg.sourceId()), msg.lineNumber(), msg.message());
				// Returning true tells the WebView the message has been handled, so it is routed
				// only through `CLog`.
				return true;
			}
        	@Override
        	public void onExceededDatabaseQuota (String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater){
        		// Raises the quota to 5 * 1024 * 1024 = 5,242,880 bytes, whatever size was
        		// requested.
        		quotaUpdater.updateQuota(5*1024*1024);
        	}
        });
        // Registered before the page load starts, so the page's scripts can find the interface
        // object while they run.
        fWebView.addJavascriptInterface(this, kInterfaceName);
        if(fMainPageURL!=null){
        	fWebView.loadUrl(fMainPageURL);
        }
	}


	/**
	 * moral.IJavaScriptInterface implementation
	 */
	
	public void cancel(String address, int sequenceID){
		exec("cancel('" + escapeForJavascript(address) + "', " + sequenceID + ")");
	}

	public void clearDevices(){
		exec("clearDevices()");
	}

	@JavascriptInterface
	public void closeDebugLogOutput(){
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){
					if(fPipedDebugLogOutput==null){
						CLog.w("fPipedDebugLogOutput is null.");
					} else {
						IPipedDebugLogOutput pipedDebugLogOutput = fPipedDebugLogOutput;
						fPipedDebugLogOutput = null;
						pipedDebugLogOutput.close();
					}
				}
			}	
		});
	}
	
	@JavascriptInterface
	public void closeServiceLogOutput(){
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){
					if(fPipedServiceLogOutput==null){
						CLog.w("fPipedServiceLogOutput is null.");
					} else {
						IPipedServiceLogOutput pipedServiceLogOutput = fPipedServiceLogOutput;
						fPipedServiceLogOutput = null;
						pipedServiceLogOutput.close();
					}
				}
			}	
		});
	}
	
	/**
	 * Returns false and does nothing while another connection is pending, or while a device is
	 * connected and none is disconnecting. Otherwise it builds a task that stores the listener and
	 * asks the script to connect; a null service type is passed as a script null. For example, if
	 * one device is connected but reports disconnected, the task is saved, true is returned, and
	 * `removeDevice` runs it later. True therefore means the request was accepted, not that it has
	 * been sent yet.
	 */
	public synchronized boolean connectDevice(final String serviceType, final String targetAddress, final int port, final IDeviceConnectionListener listener){
		boolean called = false;
		if(existConnectingDevice()){
			CLog.e("connectDevice is multiply-executed");
		} else if(existConnectedDevice() && !existDisconnectingDevice()){
			CLog.e("connectDevice failed because connected device has already existed");
		} else {
			fConnectDeviceTask = new Runnable(){
				public void run(){
					// The task can run from `removeDevice` as well as from here; both paths
					// already hold this monitor, which is reentrant.
					synchronized(fThis){
						assert(fDeviceConnectionListener==null) : "DeviceConnectionListener is not null.";
						assert(!existConnectedDevice()) : "Exist connected device.";
						fDeviceConnectionListener = listener;
                        if(serviceType == null) {
                            exec("connectDevice(null, '" + escapeForJavascript(targetAddress) + "', " + port + ")");
                        } else {
                            exec("connectDevice('" + escapeForJavascript(serviceType) + "', '" + escapeForJavascript(targetAddress) + "', " + port + ")");
                        }
					}
				}
			};
			// runs later from removeDevice while a device is still disconnecting
			if(!existDisconnectingDevice()){
				fConnectDeviceTask.run();
				fConnectDeviceTask = null;
			}
			called = true;
		}
		return called;		
	}

	/**
	 * Returns whichever entry the map's iterator yields first, or null when no map exists or it is
	 * empty.
	 */
	public synchronized IDevice connectedDevice(){
		IDevice device;
		if(fDevices==null || fDevices.isEmpty()){
			device = null;
		} else {
			Map.Entry<String, CDevice> entry = fDevices.entrySet().iterator().next();
			device = entry.getValue();
		}
		return device;
	}
	
	public synchronized IDevice connectedDevice(String address){
		return fDevices.get(address);
	}

	/**
	 * Refuses while a connection is pending, because the device has not been handed to a listener
	 * yet.
	 */
	public synchronized void disconnectDevice(String address){
		if(existConnectingDevice()){
			CLog.e("The device has not been connected yet.");
			throw new IllegalStateException("The device has not been connected yet.");
		}
    	exec("disconnectDevice('" + escapeForJavascript(address) + "')");
	}
	
	public void getScannerCapability(String address){
		exec("getScannerCapability('" + escapeForJavascript(address) + "')");		
	}

	@JavascriptInterface
	public synchronized String launchFTPServer(String savePathDir, String destinationJSONStr){
		String destinationJSONStrFromNasmac = null;
		String destinationFilePath = null;
		try {
			JSONObject destinationJSON = new JSONObject(destinationJSONStr);
			destinationFilePath = destinationJSON.getString(kKey_DestinationFilePath);
			if(destinationFilePath==null){
				return destinationJSONStrFromNasmac;
			} else {
	        	CLog.d(destinationFilePath);				
			}
		} catch (JSONException e){
			CLog.e(e.toString());
			return destinationJSONStrFromNasmac;
		}
		
		// Replaces any previous server reference; `stopFTPServer` stops only the most recent one.
		fFTPServer = new CPseudoFtpd(savePathDir, destinationFilePath, fThis);
		JSONObject destinationJSONFromNasmac = new JSONObject();
		try {
			destinationJSONFromNasmac.put("TransferProtocol", "ftp");
			destinationJSONFromNasmac.put("DestinationIPAddress", CMoralUtil.getIPAddress());
			destinationJSONFromNasmac.put("DestinationPort", Integer.toString(fFTPServer.getLocalPort()));
			destinationJSONFromNasmac.put("DestinationUserName", fFTPServer.getUserName());
			destinationJSONFromNasmac.put("DestinationPassword", fFTPServer.getPassword());
		} catch(JSONException e){
			CLog.e(e.toString());
			return destinationJSONStrFromNasmac;
		}
		fFTPServer.start();
		destinationJSONStrFromNasmac = destinationJSONFromNasmac.toString();
		return destinationJSONStrFromNasmac;
	}	
	
	@JavascriptInterface
	public void notifyCancelScheduled() {
		// Runs on its own thread so the script bridge call returns at once.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				CFileManager.cancelScheduled();
			}
		});
		thread.start();
	}
	
	@JavascriptInterface
	public void onAborted(final String address, final int sequenceID, final String reason) { 
		CMoral.callbackExecuter().execute(new Runnable(){
				public void run(){
					synchronized(fThis){
						if(fDevices==null){
							CLog.e("fDevices does not exist.",true);
							throw new IllegalStateException("fDevices does not exist.");
						} else if(!fDevices.containsKey(address)){
							CLog.e("device has not already existed.");
						} else {
							CDevice device = fDevices.get(address);
							device.onAborted(sequenceID, reason);
						}
					}
				}
			}
		);
	}
	
	@JavascriptInterface
	public void onCompleted(final String address, final int sequenceID) {
		CMoral.callbackExecuter().execute(new Runnable(){
				public void run(){
					synchronized(fThis){
						if(fDevices==null){
							CLog.e("fDevices does not exist.",true);
							throw new IllegalStateException("fDevices does not exist.");
						} else if(!fDevices.containsKey(address)){
							CLog.e("device has not already existed.");
						} else {
							CDevice device = fDevices.get(address);
							device.onCompleted(sequenceID);
						}
					}
				}
			}
		);
	}
	
	@JavascriptInterface
	public void onDeviceConnected(final String deviceJSONStr){
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){
					String modelName = null;
					if(fDeviceConnectionListener==null){
						CLog.e("IDeviceConnectionListener has not been set.");
					} else {
						// The listener is taken and cleared before parsing, so a repeated
						// notification only logs an error. If parsing fails, the method returns
						// without telling the listener.
						IDeviceConnectionListener deviceConnectionListener = fDeviceConnectionListener;
						fDeviceConnectionListener = null;
						JSONObject deviceJSON;
						try {
							deviceJSON = new JSONObject(deviceJSONStr);
						} catch(JSONException e) {
							CLog.e(e.toString());
							return;
						}
						CDevice device = new CDevice(fContext, deviceJSON, fThis);
						String address = device.address();
						// The device is stored under the address it reports. If the device carries
						// no model name, it is renamed with the name recorded during discovery for
						// that address, if one exists.
						if(fDevices!=null){
							fDevices.put(address, device);
						}
						CMoral moral = CMoral.instance();
						if(moral!=null){
							modelName = moral.discoveredModelName(address);
						}
						if(device.modelName()==null && modelName!=null){
							device.rename(modelName);
						}
						deviceConnectionListener.onConnected(device);
					}
				}
			}
		});
	}

	@JavascriptInterface
	public void onDeviceConnectionFailed(final String reason){
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){
					if(fDeviceConnectionListener==null){
						CLog.e("IDeviceConnectionListener has not been set.");
					} else {
						/* fDeviceConnectionListenerがnull以外であることと
						 * connectDeviceによってJavascript側に遷移したことは等価
						 */
						IDeviceConnectionListener deviceConnectionListener = fDeviceConnectionListener;
						fDeviceConnectionListener = null;
						deviceConnectionListener.onConnectionFailed(reason);
					}
				}
			}
		});
	}

	@JavascriptInterface
	public void onDeviceFound(final String discoveredDeviceInformationJSONStr) {
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){				
					// Found and removed events are passed on only while a discovery listener is
					// set; a timeout or `stopDeviceDiscovery` clears it.
					if(fDeviceDiscoveryListener!=null){
						try {
							JSONObject discoveredDeviceInformationJSON = new JSONObject(discoveredDeviceInformationJSONStr);
							fDeviceDiscoveryListener.onDeviceFound(new CDiscoveredDeviceInformation(discoveredDeviceInformationJSON));
						} catch (JSONException e) {
							CLog.e(e.getMessage(),e);
						}
					}				
				}
			}
		});
	}

	@JavascriptInterface
	public void onDeviceRemoved(final String discoveredDeviceInformationJSONStr) {
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){				
					if(fDeviceDiscoveryListener!=null){
						try {
							JSONObject discoveredDeviceInformationJSON = new JSONObject(discoveredDeviceInformationJSONStr);
							fDeviceDiscoveryListener.onDeviceRemoved(new CDiscoveredDeviceInformation(discoveredDeviceInformationJSON));
						} catch (JSONException e) {
							CLog.e(e.getMessage(),e);
						}
					}				
				}
			}
		});
	}

	@JavascriptInterface
	public void onFailed(final String address, final int sequenceID, final String reason) {
		CMoral.callbackExecuter().execute(new Runnable(){
				public void run(){
					synchronized(fThis){
						if(fDevices==null){
							CLog.e("fDevices does not exist.",true);
							throw new IllegalStateException("fDevices does not exist.");
						} else if(!fDevices.containsKey(address)){
							CLog.e("device has not already existed.");
						} else {
							CDevice device = fDevices.get(address);
							device.onFailed(sequenceID, reason);
						}
					}
				}
			}
		);
	}

	public void onFileStored(final String address, final String path) {
		// The script is told first; the device callback is then queued on the callback executor,
		// and only if the address is still in the map.
		CMoral.mainThreadExecuter().execute(new Runnable(){
			public void run(){
				exec("onFileStored('" + escapeForJavascript(path) + "')");
				synchronized(fThis){				
					if(fDevices!=null && fDevices.containsKey(address)){
						final CDevice device = fDevices.get(address);
						CMoral.callbackExecuter().execute(new Runnable(){
							public void run(){
								device.onFileStored(path);
							}
						});
					}
				}
			}
		});
	}

	public void onFileStoringAborted(String address, String path) {
		exec("onFileStoringAborted('" + escapeForJavascript(path) + "')");
	}

	public void onFileStoringCompleted(String address) {
		exec("onFileStoringCompleted()");
	}

	public void onFileStoringFailed(String address, String path, boolean inProgress) {
		exec("onFileStoringFailed('" + escapeForJavascript(path) + "', " + Boolean.toString(inProgress) + ")");
	}

	@JavascriptInterface
	public void onPaused(final String address, final int sequenceID, final String reason) {
		CMoral.callbackExecuter().execute(new Runnable(){
				public void run(){
					synchronized(fThis){
						if(fDevices==null){
							CLog.e("fDevices does not exist.",true);
							throw new IllegalStateException("fDevices does not exist.");
						} else if(!fDevices.containsKey(address)){
							CLog.e("device has not already existed.");
						} else {
							CDevice device = fDevices.get(address);
							device.onPaused(sequenceID, reason);
						}
					}
				}
			}
		);
	}
	
	@JavascriptInterface
	public void onResumed(final String address, final int sequenceID) {
		CMoral.callbackExecuter().execute(new Runnable(){
				public void run(){
					synchronized(fThis){
						if(fDevices==null){
							CLog.e("fDevices does not exist.",true);
							throw new IllegalStateException("fDevices does not exist.");
						} else if(!fDevices.containsKey(address)){
							CLog.e("device has not already existed.");
						} else {
							CDevice device = fDevices.get(address);
							device.onResumed(sequenceID);
						}
					}
				}
			}
		);
	}
	
	@JavascriptInterface
	public void onScannerCapability(final String address, final String capabilityStr) {
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){
					if(fDevices==null){
						CLog.e("fDevices does not exist.",true);
						throw new IllegalStateException("fDevices does not exist.");
					} else if(!fDevices.containsKey(address)){
						CLog.e("device has not already existed.");
					} else {
						CDevice device = fDevices.get(address);
						if(capabilityStr==null){
							device.onScannerCapability(null);
						}else{
							CScannerCapability capability = new CScannerCapability(capabilityStr);
							device.onScannerCapability(capability);
						}
					}
				}
			}
		});
	}
	
	@JavascriptInterface
	public void onStarted(final String address, final int sequenceID) {
		CMoral.callbackExecuter().execute(new Runnable(){
				public void run(){
					synchronized(fThis){
						if(fDevices==null){
							CLog.e("fDevices does not exist.",true);
							throw new IllegalStateException("fDevices does not exist.");
						} else if(!fDevices.containsKey(address)){
							CLog.e("device has not already existed.");
						} else {
							CDevice device = fDevices.get(address);
							device.onStarted(sequenceID);
						}
					}
				}
			}
		);
	}
	
	@JavascriptInterface
	public void onTimedOut() {
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){				
					if(fDeviceDiscoveryListener!=null){
						IDeviceDiscoveryListener deviceDiscoveryListener = fDeviceDiscoveryListener;
						fDeviceDiscoveryListener = null;
						deviceDiscoveryListener.onTimedOut();
					}				
				}
			}
		});
	}

	@JavascriptInterface
	public void port9100Print(final String address, String jobToken, String printFilePath){
		new CPort9100Print(address).print(jobToken, printFilePath);
	}
	
	public void print(String address, int sequenceID, String jobToken){
		exec("print('" + escapeForJavascript(address) + "', " + sequenceID + ", '" + escapeForJavascript(jobToken) + "')");
	}

	public synchronized void readDebugLog(int timeout, IPipedDebugLogOutput pipedDebugLogOutput){
		// The pipe is stored before the script is asked, so the `writeDebugLog(String)` callbacks
		// it triggers find an output. A later call replaces it.
		fPipedDebugLogOutput = pipedDebugLogOutput;
		exec("readDebugLog(" + timeout + ")");
	}

	public synchronized void readServiceLog(int timeout, IPipedServiceLogOutput pipedServiceLogOutput){
		fPipedServiceLogOutput = pipedServiceLogOutput;
		exec("readServiceLog(" + timeout + ")");
	}

	/**
	 * Dropping a device may clear the last disconnecting entry. When it does, a connect request
	 * deferred by `connectDevice` runs now.
	 */
	public synchronized void removeDevice(String address){
		if(fDevices!=null && fDevices.containsKey(address)){
			fDevices.remove(address);
		}
		if(!existDisconnectingDevice() && fConnectDeviceTask!=null){
			fConnectDeviceTask.run();
			fConnectDeviceTask = null;
		}
	}
	
	@JavascriptInterface 
	public void retrieveImage(final String address, 
			                   final String boxID, 
			                   final String jobID, 
			                   final String jobToken, 
			                   final String name, 
			                   final String scanFormatStr) {
		// Runs on a new thread. The temporary directory is removed in `finally`, whether retrieval
		// ends normally or by an exception. Bad scan-format JSON is rethrown as
		// `IllegalArgumentException`, and a non-numeric job ID raises `NumberFormatException` on
		// that thread.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				CTempDirectory tempDirectory = null;
				try {
					JSONObject scanFormatJSON = new JSONObject(scanFormatStr);
					tempDirectory = CTempDirectory.create(fContext);
					int sequenceId = Integer.parseInt(jobID);
					CFileManager.retrieveImage(address, boxID, sequenceId, jobToken, name, tempDirectory, scanFormatJSON, fThis);
				} catch(JSONException e){
					CLog.e(e.toString());
					throw new IllegalArgumentException(e.toString());
				} finally {
					if(tempDirectory!=null){
						tempDirectory.remove();
					}
				}
			}
		});
		thread.start();
	}
	
    public void scan(final String address, int sequenceID, String jobToken) {
    	exec("scan('" + escapeForJavascript(address) + "', " + sequenceID + ", '" + escapeForJavascript(jobToken) + "')");
    }
    
    @JavascriptInterface
    public void sendHttpRequest(String method, String url, String headerJSONStr, String data, int serviceCallTimeout, final int serviceCallSequenceID) {
        // Header keys are copied one by one. If the JSON fails partway, the error is logged and
        // the request is still sent with whatever headers were copied.
        Map<String, String> header = new HashMap<String, String>();
		try {
	    	JSONObject headerJSON = new JSONObject(headerJSONStr);
	    	Iterator<String> keys = headerJSON.keys();
	    	while(keys.hasNext()){
	    		String key = keys.next();
	    		String value = headerJSON.getString(key);
	    		header.put(key, value);
	    	}
	    } catch (JSONException e) {
	    	CLog.e(e.getMessage(),e);
		}
        // The reply carries the caller's sequence ID so the script can match it to its request.
        fHttpCommunicator.send(method, url, header, data, serviceCallTimeout, new IHttpCommunicateListener(){
        	public void onHttpResponse(int code, String responseBody){
        		exec("onHttpResponse(" + code + ", '" + escapeForJavascript(responseBody) + "', " + serviceCallSequenceID + ")");
        	}
        	public void onTimedOut(){
        		exec("onHttpTimedOut(" + serviceCallSequenceID + ")");
        	}
        });
    }
    
    public void setConnectionTimeoutInterval(int seconds) {
    	exec("setConnectionTimeoutInterval("+ seconds + ")");
    }
    
	public void setDeviceCasualOperator(String deviceAddress, String target, String value){
		exec("setDeviceCasualOperator('" + escapeForJavascript(deviceAddress) + "', '" + escapeForJavascript(target) + "', '" + escapeForJavascript(value) + "')");
	}
	
	public void setDeviceKeyOperator(String deviceAddress, String keyId, String name){
		exec("setDeviceKeyOperator('" + escapeForJavascript(deviceAddress) + "', '" + escapeForJavascript(keyId) + "', '" + escapeForJavascript(name) + "')");
	}
	
	public void setMaximumNumberOfDebugLogs(int count){
		exec("setMaximumNumberOfDebugLogs("+ count + ")");
	}
	
	public void setMaximumNumberOfServiceLogs(int count){
		exec("setMaximumNumberOfServiceLogs(" + count + ")");
	}
	
	public void startDeviceDiscovery(CDiscoveredDeviceInformation.EDiscoveryFunction function, JSONArray ipAddressesJSONArray, JSONArray modelNamesJSONArray, IDeviceDiscoveryListener deviceDiscoveryListener, long timeout) {
		// The listener is stored before the script starts discovering, so early found events are
		// not dropped. Address and model lists travel as escaped JSON strings.
		fDeviceDiscoveryListener = deviceDiscoveryListener;
		exec(	"startDeviceDiscovery(" + function.intValue() + ", '" 
									    + escapeForJavascript(ipAddressesJSONArray.toString()) + "', '" + 
									    escapeForJavascript(modelNamesJSONArray.toString()) + "', " + 
									    timeout +
									 ")");
	}

	@JavascriptInterface
	public void startWSDiscovery() {
		CLog.v("CJavaScriptInterface.startWSDiscovery is called.");
		// Works on a new thread under this monitor; at most one discoverer exists at a time, and a
		// second start only logs. Discovery events are serialized and forwarded to the script.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				synchronized(fThis){				
					if(fWSDiscoverer != null){
						CLog.d("WSDiscoverer is already started.");
					} else {
						fWSDiscoverer = new CWSDiscoverer();
						fWSDiscoverer.start(new IWSDiscoveryListener(){
							public void onTimedOut() {
								exec("onWSDiscoveryTimedOut()");
							}
							public void onWSDeviceFound(CWSDiscoveredDeviceInformation discoveredDeviceInformation) {
								exec("onWSDeviceFound('" + escapeForJavascript(CServiceSerializerForJavaScript.serialize(discoveredDeviceInformation)) + "')");
							}
							public void onWSDeviceRemoved(CWSDiscoveredDeviceInformation discoveredDeviceInformation) {
								exec("onWSDeviceRemoved('" + escapeForJavascript(CServiceSerializerForJavaScript.serialize(discoveredDeviceInformation)) + "')");
							}
						});
					}
				}
			}
		});
		thread.start();
	}
	
	public void stopDeviceDiscovery(CDiscoveredDeviceInformation.EDiscoveryFunction function) {
		// Cleared before the stop call, so events already queued from the script are ignored.
		fDeviceDiscoveryListener = null;
		exec("stopDeviceDiscovery(" + function.intValue() + ")");
	}
	
	@JavascriptInterface
	public synchronized void stopFTPServer(){
		if(fFTPServer!=null){
			fFTPServer.stop();
			fFTPServer = null;
		}
	}
	
	@JavascriptInterface
	public void stopRetrievingImage() {
		Thread thread = new Thread(new Runnable(){
			public void run(){
				CFileManager.cancelRetrieving();
			}
		});
		thread.start();
	}
	
	@JavascriptInterface
	public void stopWSDiscovery() {
		CLog.v("CJavaScriptInterface.stopWSDiscovery is called.");
		// Stops on a new thread, so the discoverer may still be running when this call returns.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				synchronized(fThis){				
					if(fWSDiscoverer == null){
						CLog.d("WSDiscoverer is already stopped.");
					} else {
						fWSDiscoverer.stop();
						fWSDiscoverer = null;
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Releases the FTP server and WS discovery, then on the main thread destroys the WebView only
	 * if this instance loaded its page, and drops the reference in every case.
	 */
	void terminate() {
		CLog.d("terminate");
		stopFTPServer();
		stopWSDiscovery();
		CMoral.mainThreadExecuter().execute(new Runnable(){
			public void run(){
				if(fMainPageURL != null){
					fWebView.destroy();
				}
				fWebView = null;
			}
		});
	}

	public void writeDebugLog(int priority, String fileName, int lineNumber, String updatedLine) {
		// Skipped before initialization because `exec` would throw on the main thread; native log
		// lines are then not mirrored into the script.
		if(fInitialized){
			exec("writeDebugLog(" + priority + ", '" + escapeForJavascript(fileName) + "', " + lineNumber + ", '" + escapeForJavascript(updatedLine) + "')");
		}
	}

	@JavascriptInterface
	public void writeDebugLog(final String debugLogStr){
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){				
					if(fPipedDebugLogOutput==null){
						CLog.w("fPipedDebugLogOutput is null.");
					} else {
						CDebugLog debugLog = new CDebugLog(debugLogStr);
						// Only entries whose priority is loggable for the "MORAL" tag reach the
						// pipe.
						if(Log.isLoggable("MORAL", debugLog.priority())){
							fPipedDebugLogOutput.write(debugLog);
						}
					}
				}
			}	
		});
	}

	@JavascriptInterface
	public void writeServiceLog(final String serviceLogStr){
		CMoral.callbackExecuter().execute(new Runnable(){
			public void run(){
				synchronized(fThis){				
					if(fPipedServiceLogOutput==null){
						CLog.w("fPipedServiceLogOutput is null.");
					} else {
						fPipedServiceLogOutput.write(new CServiceLog(serviceLogStr));
					}
				}
			}	
		});
	}
	
	/**
	 * Every argument is escaped before embedding, so quotes or backslashes in request or response
	 * bodies cannot break the generated call.
	 */
	public void writeServiceLog(String address, String serviceName, String serviceRequest, String serviceResponse){
		exec("writeServiceLog('" + escapeForJavascript(address) + "', '" + escapeForJavascript(serviceName) + "', '" + escapeForJavascript(serviceRequest) + "', '" + escapeForJavascript(serviceResponse) + "')");
	}
	
}

/*
 * Represents one device described by a JSON property object and forwards its jobs to a JavaScript
 * bridge, which is also the lock that most methods synchronize on. print and scan take sequence
 * IDs from one per-device counter and record their listeners, and the package-private on*
 * callbacks route bridge events to those listeners by sequence ID, clearing them on terminal
 * events. Mailbox and document listing go through CMailboxAccesser, with wrapper listeners that
 * free a single pending slot per request kind. disconnect marks the device but defers its removal
 * from the bridge until isRunning reports no pending work, and each terminal callback retries that
 * removal.
 */
package moral;

import android.content.Context;
import android.util.SparseArray;

import java.util.List;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device for MORAL.
 */
class CDevice implements IDevice {
	
	static final int HTTP_PORT_DEFAULT = 80;

	private static final String KEY_ADDRESS = "Address";
	private static final String KEY_NAME = "Name";
	private static final String KEY_AVAILABLE = "Available";
	private static final String KEY_OPERATOR_AUTHENTICATION_REQUIRED = "KeyOperatorAuthenticationRequired";
	private static final String KEY_CASUAL_OPERATOR_AUTHENTICATION_REQUIRED = "CasualOperatorAuthenticationRequired";

	/**
	 * Read from the nested "Mailbox" object, not from the top-level properties.
	 */
	private static final String KEY_PORT = "Port";

	private String mAddress;
	private final Context mContext;
	private final IJavaScriptInterface mJavascriptInterface;
	private final CMailboxAccesser mMailboxAccesser;
	private String mModelName;
	private final JSONObject mProperties;
	/**
	 * Stays 0 when the constructor cannot read the mailbox port.
	 */
	private int mWebDAVPort = 0;

	private final CDevice mThis = this;

	/**
	 * Print listeners keyed by sequence ID; an entry is removed when its job completes, aborts or
	 * fails.
	 */
	private final SparseArray<IStatusListener> mStatusListeners = new SparseArray<IStatusListener>();
	private IScannerCapability mCachedScannerCapability = null;
	private IScannerCapabilityListener mScannerCapabilityListener = null;
	/**
	 * Pre-incremented before each print or scan, so the first job gets ID 1 and 0 can mean "not
	 * started". For example, a print then a scan get IDs 1 and 2.
	 */
	private int mCurrentSequenceID = 0;
	/**
	 * 0 while no scan is pending; only one scan at a time is tracked.
	 */
	private int mScanSequenceID = 0;
	private IScanStatusListener mScanStatusListener = null;
	private IMailboxesListener mMailboxesListener = null;
	private IDocumentsListener mDocumentsListener = null;
	/**
	 * Set once by disconnect and never reset, so every request method refuses work afterwards.
	 */
	private boolean mDisconnected = false;
	private Credentials mKeyOperatorCredentials = null;
	private Credentials mCasualOperatorCredentials = null;

	CDevice(Context context, JSONObject properties, IJavaScriptInterface javascriptInterface) {
		mContext = context;
		mProperties = properties;
		mJavascriptInterface = javascriptInterface;

		// A JSONException stops parsing at the first missing key, so a missing address also leaves
		// the name unread. Android's getJSONObject throws rather than returning null for a missing
		// "Mailbox", which leaves the port at 0.
		try {
			mAddress = mProperties.getString(KEY_ADDRESS);
			mModelName = mProperties.getString(KEY_NAME);
			final JSONObject mailbox = mProperties.getJSONObject("Mailbox");
			if(mailbox != null) {
				mWebDAVPort = mailbox.getInt(KEY_PORT);
			}
		} catch(final JSONException e) {
			CLog.wtfWithException("Failed to get device property from JS.", e);
		}

		mMailboxAccesser = new CMailboxAccesser(context, this);
	}

	/**
	 * @return true : Running.
	 */
	private boolean isRunning() {
		// Counts print, scan and capability requests only; pending mailbox and document requests
		// do not hold back device removal.
		return mStatusListeners.size() > 0 || mScanStatusListener != null || mScannerCapabilityListener != null;
	}

	private boolean isRunningCancelableJob(int sequenceID) {
		// Only scan and print jobs can be cancelled; a pending capability request is not matched
		// here.
		return (mScanStatusListener != null && sequenceID == mScanSequenceID) || mStatusListeners.get(sequenceID) != null;
	}

	/**
	 * Single-slot guard: returns false when a documents request is already pending, which rejects
	 * concurrent requests of the same kind.
	 */
	private boolean setListener(IDocumentsListener listener) {
		boolean result = false;
		if(listener != null && mDocumentsListener == null) {
			mDocumentsListener = listener;
			result = true;
		}
		return result;
	}

	private boolean setListener(IMailboxesListener listener) {
		boolean result = false;
		if(listener != null && mMailboxesListener == null) {
			mMailboxesListener = listener;
			result = true;
		}
		return result;
	}

	@Override
	public final String address() {
		return mAddress;
	}

	@Override
	public IScannerCapability cachedScannerCapability() {
		synchronized(mJavascriptInterface) {
			IScannerCapability result = null;
			if(!mDisconnected) {
				result = mCachedScannerCapability;
			}
			return result;
		}
	}

	@Override
	public boolean cancel(int sequenceID) {
		synchronized(mJavascriptInterface) {
			boolean result = false;
			// Returns true only when the cancel was forwarded to the bridge for a scan or print
			// this device still tracks.
			if(!mDisconnected && isRunningCancelableJob(sequenceID)) {
				mJavascriptInterface.cancel(address(), sequenceID);
				result = true;
			}
			return result;
		}
	}

	Credentials casualOperatorCredentials() {
		return mCasualOperatorCredentials;
	}

	@Override
	public IPrintParameters createPrintParameters() {
		synchronized(mJavascriptInterface) {
			IPrintParameters result = null;
			if(!mDisconnected) {
				result = new CPrintParameters();
			}
			return result;
		}
	}

	@Override
	public IScanParameters createScanParameters() {
		synchronized(mJavascriptInterface) {
			IScanParameters result = null;
			if(!mDisconnected) {
				// The cached capability is null until onScannerCapability has delivered one.
				result = new CScanParameters(mCachedScannerCapability);
			}
			return result;
		}
	}

	@Override
	public void disconnect() {
		synchronized(mJavascriptInterface) {
			// A second disconnect throws instead of being ignored.
			if(mDisconnected) {
				CLog.e("The device has already been disconnected.");
				throw new IllegalStateException("The device has already been disconnected.");
			}
			mDisconnected = true;
			mMailboxAccesser.disconnect();
			mJavascriptInterface.disconnectDevice(address());
			// Don't remove until all processes are end.
			if(!isRunning()) {
				mJavascriptInterface.removeDevice(address());
			}
		}
	}

	boolean disconnected() {
		return mDisconnected;
	}

	@Override
	public boolean getMailboxes(IMailboxesListener listener) {
		synchronized(mJavascriptInterface) {
			if(listener == null) {
				CLog.e("listener is null");
				throw new NullPointerException("listener is null");
			}

			boolean result = false;
			// setListener is checked last so that the slot is taken only when the device is
			// connected and the mailbox service is available.
			if(!mDisconnected && isServiceAvailable("Mailbox") && setListener(listener)) {
				// The wrapper forwards the result to the stored listener under the lock, logs
				// anything that listener throws, and then frees the slot so a new request can
				// start.
				result = mMailboxAccesser.getMailboxes(new IMailboxesListener() {
					@Override
					public void onFailed(final String reason) {
						synchronized(mJavascriptInterface) {
							try {
								mMailboxesListener.onFailed(reason);
							} catch(final Exception e) {
								CLog.e(e.getMessage(), e);
							}
							mMailboxesListener = null;
						}
					}
					@Override
					public void onMailboxes(final List<IMailbox> mailboxes) {
						synchronized(mJavascriptInterface) {
							try {
								mMailboxesListener.onMailboxes(mailboxes);
							} catch(final Exception e) {
								CLog.e(e.getMessage(), e);
							}
							mMailboxesListener = null;
						}
					}
				});
				// The accessor refused the request, so no callback will come to free the slot;
				// free it here.
				if(!result) {
					mMailboxesListener = null;
				}
			}
			return result;
		}
	}

	@Override
	public boolean getRoughDocuments(final int mailboxID,
			String mailboxPath,
			final IDocumentsListener listener) {
		synchronized(mJavascriptInterface) {
			// Check parameters.
			if(listener == null) {
				CLog.e("listener is null");
				throw new NullPointerException("listener is null");
			}

			// Request
			boolean result = false;
			// Document listing is gated on the same "Mailbox" service availability as
			// getMailboxes.
			if(!mDisconnected && isServiceAvailable("Mailbox") && setListener(listener)) {
				result = mMailboxAccesser.getRoughDocuments(mailboxID,
						mailboxPath,
						new IDocumentsListener() {
							@Override
							public void onDocuments(final int mailboxID,
									final List<IDocument> documents) {
								synchronized(mJavascriptInterface) {
									try {
										mDocumentsListener.onDocuments(mailboxID, documents);
									} catch(final Exception e) {
										CLog.e(e.getMessage(), e);
									}
									mDocumentsListener = null;
								}
							}
							@Override
							public void onFailed(final int mailboxID,
									final String reason) {
								synchronized(mJavascriptInterface) {
									try {
										mDocumentsListener.onFailed(mailboxID, reason);
									} catch(final Exception e) {
										CLog.e(e.getMessage(), e);
									}
									mDocumentsListener = null;
								}
							}
						});
				if(!result) {
					mDocumentsListener = null;
				}
			}
			return result;
		}
	}

	@Override
	public boolean getScannerCapability(IScannerCapabilityListener listener) {
		synchronized(mJavascriptInterface) {
			if(listener == null) {
				CLog.e("listener is null");
				throw new NullPointerException("listener is null");
			}

			boolean result = false;
			if(!mDisconnected) {
				// A duplicate request returns false without contacting the bridge; the first
				// listener keeps waiting.
				if(mScannerCapabilityListener != null) {
					CLog.e("duplicate request.");
				} else {
					// The request and the listener assignment happen under the same lock that
					// onScannerCapability takes, so a reply cannot be handled before the listener
					// is stored.
					mJavascriptInterface.getScannerCapability(address());
					mScannerCapabilityListener = listener;
					result = true;
				}
			}
			return result;
		}
	}

	@Override
	public boolean isCasualOperatorAuthenticationRequired(String serviceType) {
		// Check parameters.
		if(serviceType == null) {
			CLog.e("serviceType is null", true);
			throw new NullPointerException("serviceType is null");
		}
		if(!CServiceType.isValid(serviceType)) {
			CLog.e("invalid service type: " + serviceType, true);
			throw new IllegalArgumentException("invalid service type: " + serviceType);
		}

		// Get property from JS.
		boolean result = false;
		try {
			// Reads properties[serviceType][CasualOperatorAuthenticationRequired]; a missing
			// object or key yields false. Unlike isServiceAvailable, this still answers after
			// disconnect.
			result = mProperties.getJSONObject(serviceType).getBoolean(KEY_CASUAL_OPERATOR_AUTHENTICATION_REQUIRED);
		} catch(final JSONException e) {
			CLog.e(e.toString());
		}
		return result;
	}

	@Override
	public boolean isKeyOperatorAuthenticationRequired(String serviceType) {
		// Check parameters.
		if(serviceType == null) {
			CLog.e("serviceType is null", true);
			throw new NullPointerException("serviceType is null");
		}
		if(!CServiceType.isValid(serviceType)) {
			CLog.e("invalid service type: " + serviceType, true);
			throw new IllegalArgumentException("invalid service type: " + serviceType);
		}
		
		// Get property from JS.
		boolean result = false;
		try {
			result = mProperties.getJSONObject(serviceType).getBoolean(KEY_OPERATOR_AUTHENTICATION_REQUIRED);
		} catch(final JSONException e) {
			CLog.e(e.toString());
		}
		return result;
	}

	@Override
	public boolean isServiceAvailable(String serviceType) {
		// Check parameters.
		if(serviceType == null) {
			CLog.e("serviceType is null", true);
			throw new NullPointerException("serviceType is null");
		}
		if(!CServiceType.isValid(serviceType)) {
			CLog.e("invalid service type: " + serviceType, true);
			throw new IllegalArgumentException("invalid service type: " + serviceType);
		}

		// Get property from JS.
		boolean result = false;
		// Reports false once disconnected, which also makes the mailbox and document requests
		// fail.
		if(!mDisconnected) {
			try {
				result = mProperties.getJSONObject(serviceType).getBoolean(KEY_AVAILABLE);
			} catch(final JSONException e) {
				CLog.e(e.toString());
			}
		}
		return result;
	}

	Credentials keyOperatorCredentials() {
		return mKeyOperatorCredentials;
	}

	@Override
	public final String modelName() {
		return mModelName;
	}

	/**
	 * Terminal event: the scan is matched first, then the print map. Afterwards the slot is
	 * cleared, and a disconnected device is removed once nothing else is pending.
	 */
	void onAborted(int sequenceID, String errorMessage) {
		synchronized(mJavascriptInterface) {
			if(sequenceID == mScanSequenceID) {
				mScanStatusListener.onAborted(sequenceID, errorMessage);
				mScanSequenceID = 0;
				mScanStatusListener = null;
				if(mDisconnected && !isRunning()) {
					mJavascriptInterface.removeDevice(mAddress);
				}
			} else {
				IStatusListener listener = mStatusListeners.get(sequenceID);
				if(listener == null) {
					CLog.e("onAborted: IStatusListener has not been set.");
				} else {
					listener.onAborted(sequenceID, errorMessage);
					mStatusListeners.remove(sequenceID);
					if(mDisconnected && !isRunning()) {
						mJavascriptInterface.removeDevice(mAddress);
					}
				}
			}
		}
	}

	/**
	 * Terminal event, handled the same way as onAborted.
	 */
	void onCompleted(int sequenceID) {

		synchronized(mJavascriptInterface) {
			if(sequenceID == mScanSequenceID) {
				mScanStatusListener.onCompleted(sequenceID);
				mScanSequenceID = 0;
				mScanStatusListener = null;
				if(mDisconnected && !isRunning()) {
					mJavascriptInterface.removeDevice(mAddress);
				}
			} else {
				IStatusListener listener = mStatusListeners.get(sequenceID);
				if(listener == null) {
					CLog.e("onCompleted: IStatusListener has not been set.");
				} else {
					listener.onCompleted(sequenceID);
					mStatusListeners.remove(sequenceID);
					if(mDisconnected && !isRunning()) {
						mJavascriptInterface.removeDevice(mAddress);
					}
				}
			}
		}
	}

	/**
	 * Terminal event, handled the same way as onAborted.
	 */
	void onFailed(int sequenceID, String errorMessage) {
		synchronized(mJavascriptInterface) {
			if(sequenceID == mScanSequenceID) {
				mScanStatusListener.onFailed(sequenceID, errorMessage);
				mScanSequenceID = 0;
				mScanStatusListener = null;
				if(mDisconnected && !isRunning()) {
					mJavascriptInterface.removeDevice(mAddress);
				}
			} else {
				IStatusListener listener = mStatusListeners.get(sequenceID);
				if(listener == null) {
					CLog.e("onFailed: IStatusListener has not been set.");
				} else {
					listener.onFailed(sequenceID, errorMessage);
					mStatusListeners.remove(sequenceID);
					if(mDisconnected && !isRunning()) {
						mJavascriptInterface.removeDevice(mAddress);
					}
				}
			}
		}
	}

	/**
	 * Carries no sequence ID, so the stored file is attributed to the scan currently in progress.
	 */
	void onFileStored(String hrefPath) {
		synchronized(mJavascriptInterface) {
			if(mScanStatusListener == null) {
				CLog.e("onFileStored: IScanStatusListener has not been set.");
			} else {
				mScanStatusListener.onFileStored(mScanSequenceID, hrefPath);
			}
		}
	}

	/**
	 * Non-terminal: the listener stays registered, and device removal is not attempted.
	 */
	void onPaused(int sequenceID, String errorMessage) {
		synchronized(mJavascriptInterface) {
			if(sequenceID == mScanSequenceID) {
				mScanStatusListener.onPaused(sequenceID, errorMessage);
			} else {
				IStatusListener listener = mStatusListeners.get(sequenceID);
				if(listener == null) {
					CLog.e("onPaused: IStatusListener has not been set.");
				} else {
					listener.onPaused(sequenceID, errorMessage);
				}
			}
		}
	}

	/**
	 * Non-terminal, like onPaused.
	 */
	void onResumed(int sequenceID) {
		synchronized(mJavascriptInterface) {
			if(sequenceID == mScanSequenceID) {
				mScanStatusListener.onResumed(sequenceID);
			} else {
				IStatusListener listener = mStatusListeners.get(sequenceID);
				if(listener == null) {
					CLog.e("onResumed: IStatusListener has not been set.");
				} else {
					listener.onResumed(sequenceID);
				}
			}
		}
	}

	void onScannerCapability(IScannerCapability scannerCapability) {
		synchronized(mJavascriptInterface) {
			// The cache is updated even when no listener is waiting, so later createScanParameters
			// calls use it.
			mCachedScannerCapability = scannerCapability;
			if(mScannerCapabilityListener == null) {
				CLog.e("IScannerCapabilityListener has not been set.");
			} else {
				mScannerCapabilityListener.onScannerCapability(scannerCapability);
				mScannerCapabilityListener = null;
				// The capability reply may be the last pending work after a disconnect.
				if(mDisconnected && !isRunning()) {
					mJavascriptInterface.removeDevice(mAddress);
				}
			}
		}
	}

	void onStarted(int sequenceID) {
		synchronized(mJavascriptInterface) {
			if(sequenceID == mScanSequenceID) {
				mScanStatusListener.onStarted(sequenceID);
			} else {
				IStatusListener listener = mStatusListeners.get(sequenceID);
				if(listener == null) {
					CLog.e("onStarted: IStatusListener has not been set.");
				} else {
					listener.onStarted(sequenceID);
				}
			}
		}
	}

	@Override
	public int print(IPrintParameters parameters, IStatusListener listener) {
		synchronized(mJavascriptInterface) {
			int result = 0;
			// Check parameters.
			if(parameters == null) {
				CLog.e("parameters is null");
				throw new NullPointerException("parameters is null");
			}
			if(listener == null) {
				CLog.e("listener is null");
				throw new NullPointerException("listener is null");
			}

			if(!parameters.validate()) {
				CLog.e("parameters is invalidate");
			} else {
				if(!mDisconnected) {
					// The sequence ID is unique in the device.
					mJavascriptInterface.print(address(), ++mCurrentSequenceID, ((CPrintParameters)parameters).toJSONText());
					// The listener is stored under the lock, so a status callback for this ID,
					// which takes the same lock, cannot run before it is registered.
					mStatusListeners.put(mCurrentSequenceID, listener);
					// Return value.
					result = mCurrentSequenceID;
				}
			}
			return result;
		}
	}

	/**
	 * Changes only the locally held name; the property object is left as it was.
	 */
	void rename(String modelName) {
		mModelName = modelName;
	}

	@Override
	public int scan(IScanParameters parameters, final IScanStatusListener listener) {
		synchronized(mJavascriptInterface) {
			int result = 0;
			// Check parameters.
			if(parameters == null) {
				CLog.e("parameters is null");
				throw new NullPointerException("parameters is null");
			}
			if(listener == null) {
				CLog.e("listener is null");
				throw new NullPointerException("listener is null");
			}
			// A second scan while one is pending returns 0 and leaves the first scan untouched.
			if(mScanStatusListener != null) {
				CLog.e("annother scan is running.");
			} else {
				if(!parameters.validate()) {
					CLog.e("parameters is invalidate");
				} else {
					if(!mDisconnected) {
						// Scan IDs come from the same counter as print IDs, so the callbacks can
						// tell a scan from a print by ID alone.
						mJavascriptInterface.scan(address(), ++mCurrentSequenceID, ((CScanParameters)parameters).toJSONText());
						mScanSequenceID = mCurrentSequenceID;
						mScanStatusListener = listener;
						// Return value.
						result = mCurrentSequenceID;
					}
				}
			}
			return result;
		}
	}

	@Override
	public void setCasualOperator(String userName, String password) {
		synchronized(mJavascriptInterface) {
			if(!mDisconnected) {
				// Create credentials.
				if(userName == null || userName.length() <= 0 ||
						password == null || password.length() <= 0) {
					mCasualOperatorCredentials = null;
				} else {
					mCasualOperatorCredentials = new UsernamePasswordCredentials(userName, password);
				}
				
				// Set the casual operator to JavaScript.
				mJavascriptInterface.setDeviceCasualOperator(address(), userName, password);
			}
		}
	}

	void setCasualOperatorAuthenticationRequired(String serviceType, boolean isRequired) {
	}

	@Override
	public void setKeyOperator(String userName, String password) {
		synchronized(mJavascriptInterface) {
			if(!mDisconnected) {
				// Create credentials.
				if(userName == null || userName.length() <= 0 ||
						password == null || password.length() <= 0) {
					mKeyOperatorCredentials = null;
				} else {
					mKeyOperatorCredentials = new UsernamePasswordCredentials(userName, password);
				}
				
				// Set the key operator to JavaScript.
				mJavascriptInterface.setDeviceKeyOperator(address(), userName, password);
			}
		}
	}

	void setKeyOperatorAuthenticationRequired(String serviceType, boolean isRequired) {
	}

	/**
	 * 0 when the properties held no mailbox port.
	 */
	int webDAVPort() {
		return mWebDAVPort;
	}
}

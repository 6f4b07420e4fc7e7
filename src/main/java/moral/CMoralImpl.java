/*
 * Implements CMoral by checking each call's state and arguments, then forwarding WS-Discovery and
 * device-connection work to a CJavaScriptInterface and Bonjour discovery to a CBonjourDiscoverer.
 * The constructor chosen fixes the mode. The WebView and token constructors mark the object as
 * web-application-initialized, which makes the connect, disconnect and discovery methods throw
 * UnsupportedOperationException, while the listener constructor enables them. Guarded calls run
 * under the shared read lock and terminate() takes the write lock, so it waits for calls in
 * progress and every later call sees mTerminated. Timeout settings are kept here and read back
 * through the package-private getters.
 */
package moral;

import android.content.Context;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.conn.util.InetAddressUtils;

class CMoralImpl extends CMoral {
	/**
	 * True for instances built by the WebView and token constructors, and never changed
	 * afterwards. For such instances the device and discovery methods throw
	 * UnsupportedOperationException, except that startDeviceDiscovery returns false first once
	 * terminated.
	 */
	private final boolean			mInitializedByWebApplication;
	/**
	* The JavaScriptInterface object.
	*
	* JavaScriptInterfaceオブジェクト。
	*/
	private final CJavaScriptInterface mJavaScriptInterface;
	/**
	* The BonjourDiscoverer.
	* Non-null.
	*
	* BonjourDiscoverer。
	* null以外。
	*/
	private final CBonjourDiscoverer	mBonjourDiscoverer;
	/**
	* The connection times out period of time.
	*
	* コネクション確立タイムアウト時間。
	*/
	private int					mConnectionTimeoutInterval;
	/**
	* The file transfer times out period of time.
	*
	* ファイル転送タイムアウト時間。
	*/
	private int					mFileTransferTimeoutInterval;
	/**
	 * Every guarded call takes the read lock, so these calls may overlap. Only terminate() takes
	 * the write lock, so mTerminated flips while no guarded call is running.
	 */
	private final ReadWriteLock mReadWriteLock;
	/**
	* Flag indicating that this object has been terminated.
	*
	* このオブジェクトが破棄済みのときtrue。
	*/
	private boolean				mTerminated;

	/**
	* Constructor for use from a WebView. No initialization listener is involved.
	*
	* コンストラクタ。WebViewから利用する場合に用いる。初期化リスナは使われない。
	*/
	CMoralImpl(final Context context, final WebView webView) {
		// Defaults in seconds are 5 for connection and 120 for file transfer. The setters accept 1
		// to 120 and 5 to 600 respectively.
		mConnectionTimeoutInterval	= 5;
		mFileTransferTimeoutInterval= 2 * 60;	// Timeout within two minutes.
		mInitializedByWebApplication= true;
		mReadWriteLock				= new ReentrantReadWriteLock();
		mTerminated				= false;

		mJavaScriptInterface= new CJavaScriptInterface(context, webView);
		// Logging is routed through the interface at once, unlike the listener constructor, which
		// waits for the initialization callback.
		CLog.setJavascriptInterface(mJavaScriptInterface);

		mBonjourDiscoverer= new CBonjourDiscoverer(context);
	}

	/**
	* Constructor. No initialization listener is involved.
	*
	* コンストラクタ。初期化リスナは使われない。
	*/
	CMoralImpl(final Context context, final String token) {
		mConnectionTimeoutInterval	= 5;
		mFileTransferTimeoutInterval= 2 * 60;	// Timeout within two minutes.
		mInitializedByWebApplication= true;
		mReadWriteLock				= new ReentrantReadWriteLock();
		mTerminated				= false;

		mJavaScriptInterface= new CJavaScriptInterface(context, token);
		CLog.setJavascriptInterface(mJavaScriptInterface);

		mBonjourDiscoverer= new CBonjourDiscoverer(context);
	}

	/**
	* Constructor. Starts the asynchronous initialization of the JavaScript interface.<br>
	* The listener is notified when the initialization succeeds or fails.<br>
	*
	* コンストラクタ。JavaScriptインタフェースの非同期初期化を開始する。<br>
	* 初期化の成功または失敗はリスナに通知される。<br>
	*/
	CMoralImpl(final Context context, final IMoralInitializationListener listener) {
		mConnectionTimeoutInterval	= 5;
		mFileTransferTimeoutInterval= 2 * 60;	// Timeout within two minutes.
		mInitializedByWebApplication= false;
		mReadWriteLock				= new ReentrantReadWriteLock();
		mTerminated				= false;

		IJavaScriptInterfaceListener javaScriptInterfaceListener= new IJavaScriptInterfaceListener() {
			@Override public void onJavascriptInterfaceInitializationFailed(final String errorMessage) {
				listener.onMoralInitializationFailed(errorMessage);
			}

			@Override public void onJavascriptInterfaceInitialized() {
				// CLog gets the interface only after initialization succeeds. On failure it is
				// never attached, and the listener receives the error message instead.
				CLog.setJavascriptInterface(CMoralImpl.this.mJavaScriptInterface);

				listener.onMoralInitialized();
			}
		};

		mJavaScriptInterface= new CJavaScriptInterface(context, javaScriptInterfaceListener);

		mBonjourDiscoverer= new CBonjourDiscoverer(context);
	}

	/**
	* Connects to the device without specifying a service type.
	*
	* サービスタイプを指定せずにデバイスに接続する。
	*/
	void connectDevice(final String targetAddress, final int targetPort, final IDeviceConnectionListener listener) {
		// Passes a null service type, which goes through the same CServiceType.isValid check in
		// the four-argument overload.
		connectDevice(null, targetAddress, targetPort, listener);
	}

	/* ****************************************************************************************************
	// method overriding
		CMoral
	**************************************************************************************************** */
	@Override
	public boolean connectDevice(final String serviceType, final String targetAddress, final int targetPort, final IDeviceConnectionListener listener) {
		mReadWriteLock.readLock().lock();
		try {
			if(mInitializedByWebApplication) {
				CLog.e("invalid use");
				throw new UnsupportedOperationException("invalid use");
			}

			// Termination yields false here rather than an exception, unlike connectedDevice and
			// disconnectDevice, which throw IllegalStateException.
			if(mTerminated) {
				CLog.d("already terminated");
				return false;
			}

			if(!CServiceType.isValid(serviceType)) {
				CLog.e("serviceType is illegal");
				throw new IllegalArgumentException("serviceType is illegal");
			}

			// A null address throws, but a malformed one just returns false. IPv4 is checked as
			// given; for IPv6 a trailing zone suffix is stripped first, so "fe80::1%wlan0" is
			// tested as "fe80::1" and passes.
			if(targetAddress == null) {
				CLog.e("targetAddress is null");
				throw new NullPointerException("targetAddress is null");
			}
			else if(!InetAddressUtils.isIPv4Address(targetAddress) && !InetAddressUtils.isIPv6Address(targetAddress.replaceFirst("\\%[\\w\\-\\.\\~]+$", ""))) {
				CLog.d("targetAddress is illegal");
				return false;
			}

			if(listener == null) {
				CLog.e("listener is null");
				throw new NullPointerException("listener is null");
			}

			// The boolean returned is whatever the JavaScript interface returns for this request.
			return mJavaScriptInterface.connectDevice(serviceType, targetAddress, targetPort, listener);
		}
		finally {
			mReadWriteLock.readLock().unlock();
		}
	}

	/* ****************************************************************************************************
	// method overriding
		CMoral
	**************************************************************************************************** */
	@Override
	public IDevice connectedDevice() {
		mReadWriteLock.readLock().lock();
		try {
			if(mInitializedByWebApplication) {
				CLog.e("invalid use");
				throw new UnsupportedOperationException("invalid use");
			}

			if(mTerminated) {
				CLog.e("already terminated");
				throw new IllegalStateException("already terminated");
			}

			return mJavaScriptInterface.connectedDevice();
		}
		finally {
			mReadWriteLock.readLock().unlock();
		}
	}

	/* ****************************************************************************************************
	// method overriding
		CMoral
	**************************************************************************************************** */
	@Override
	public void disconnectDevice(final String targetAddress) {
			mReadWriteLock.readLock().lock();
			try {
				if(mInitializedByWebApplication) {
					CLog.e("invalid use");
					throw new UnsupportedOperationException("invalid use");
				}

				if(mTerminated) {
					CLog.e("already terminated");
					throw new IllegalStateException("already terminated");
				}

				if(targetAddress == null) {
					CLog.e("targetAddress is null");
					throw new NullPointerException("targetAddress is null");
				}

				// Looks up the connection for this address. A null result is treated as already
				// disconnected and throws IllegalStateException.
				IDevice connectedDevice= mJavaScriptInterface.connectedDevice(targetAddress);
				if(connectedDevice == null) {
					CLog.e("The device has already been disconnected.");
					throw new IllegalStateException("The device has already been disconnected.");
				}

				// Disconnection goes through the returned device object, not through the
				// JavaScript interface directly.
				connectedDevice.disconnect();
			}
			finally {
				mReadWriteLock.readLock().unlock();
			}
	}

	/**
	* 発見済みデバイスのモデル名。<br>
	* 破棄済みの場合はnull。<br>
	*
	* @param targetAddress: 発見済みデバイスのIPアドレス。
	* @return The model name reported by the Bonjour discoverer, or null when this object has been terminated.
	*         Bonjour探索で得たモデル名。破棄済みの場合はnull。
	*/
	@Override
	String discoveredModelName(String targetAddress) {
		// There is no mode check here, so web-application instances can query model names too.
		// After terminate() this returns null instead of throwing.
		mReadWriteLock.readLock().lock();
		try {
			if(mTerminated) {
				return null;
			}
			else {
				return mBonjourDiscoverer.modelName(targetAddress);
			}
		}
		finally {
			mReadWriteLock.readLock().unlock();
		}
	}

	/**
	 * Seconds; 5 until setConnectionTimeoutInterval stores another value.
	 */
	@Override
	int connectionTimeoutInterval() {
		return mConnectionTimeoutInterval;
	}

	/**
	 * Seconds; 120 until setFileTransferTimeoutInterval stores another value.
	 */
	@Override
	int fileTransferTimeoutInterval() {
		return mFileTransferTimeoutInterval;
	}

	/* ****************************************************************************************************
	// method overriding
		CMoral
	**************************************************************************************************** */
	@Override
	public void setConnectionTimeoutInterval(final int interval/*[sec]*/) {
		// The range is checked before the lock and the termination check, so an out-of-range value
		// throws IllegalArgumentException even on a terminated object. For example, 0 and 121
		// fail, while 1 and 120 pass.
		if(interval < 1 || 120 < interval) {
			throw new IllegalArgumentException("Parameter value is out of range.");
		}

		mReadWriteLock.readLock().lock();
		try {
			if(mTerminated) {
				CLog.e("already terminated");
				throw new IllegalStateException("already terminated");
			}

			// The interface is updated first, so if that call throws, mConnectionTimeoutInterval
			// keeps its old value.
			mJavaScriptInterface.setConnectionTimeoutInterval(interval);
			mConnectionTimeoutInterval= interval;
		}
		finally {
			mReadWriteLock.readLock().unlock();
		}
	}

	/* ****************************************************************************************************
	// method overriding
		CMoral
	**************************************************************************************************** */
	@Override
	public void setFileTransferTimeoutInterval(final int interval/*[sec]*/) {
		// Accepts 5 to 600 seconds (ten minutes). For example, 4 and 601 throw.
		if(interval < 5 || 10 * 60 < interval) {
			throw new IllegalArgumentException("Parameter value is out of range.");
		}

		mReadWriteLock.readLock().lock();
		try {
			if(mTerminated) {
				CLog.e("already terminated");
				throw new IllegalStateException("already terminated");
			}

			// Stored only in this field; unlike the connection timeout, it is not passed to the
			// JavaScript interface.
			mFileTransferTimeoutInterval= interval;
		}
		finally {
			mReadWriteLock.readLock().unlock();
		}
	}

	/* ****************************************************************************************************
	// method overriding
		CMoral
	**************************************************************************************************** */
	@Override
	public boolean startDeviceDiscovery(final CDiscoveredDeviceInformation.EDiscoveryFunction discoveryFunction, final List<String> scopes, final List<String> types, final IDeviceDiscoveryListener listener, final long timeout/*[ms]*/) {
		boolean result= false;

		mReadWriteLock.readLock().lock();
		try {
			// A terminated object returns false without running any checks, even in
			// web-application mode. Otherwise, argument errors throw and a started discovery
			// returns true.
			if(!mTerminated) {
				if(mInitializedByWebApplication) {
					CLog.e("invalid use");
					throw new UnsupportedOperationException("invalid use");
				}

				if(!CDiscoveredDeviceInformation.isValid(discoveryFunction)) {
					CLog.e("discoveryFunction is illegal");
					throw new IllegalArgumentException("discoveryFunction is illegal");
				}

				if(timeout < 0) {
					CLog.e("timeout is illegal");
					throw new IllegalArgumentException("timeout is illegal");
				}

				if(listener == null) {
					CLog.e("listener is null");
					throw new NullPointerException("listener is null");
				}

				// eWS goes to the JavaScript interface with scopes and types serialized by
				// CSerializerForJavaScript, while eBonjour passes the lists unchanged to the
				// Bonjour discoverer. Null lists from the three-argument overload reach both paths
				// as they are.
				switch(discoveryFunction) {
				case eWS:
					mJavaScriptInterface.startDeviceDiscovery(discoveryFunction, CSerializerForJavaScript.serialize(scopes), CSerializerForJavaScript.serialize(types), listener, timeout);
					break;
				case eBonjour:
					mBonjourDiscoverer.start(scopes, types, listener, timeout);
					break;
				default:
					break;
				}

				result= true;
			}
		}
		finally {
			mReadWriteLock.readLock().unlock();
		}

		return result;
	}

	/* ****************************************************************************************************
	// method overriding
		CMoral
	**************************************************************************************************** */
	@Override
	public boolean startDeviceDiscovery(final CDiscoveredDeviceInformation.EDiscoveryFunction discoveryFunction, final IDeviceDiscoveryListener listener, final long timeout/*[ms]*/) {
		// Passes null for both scopes and types.
		return this.startDeviceDiscovery(discoveryFunction, null, null, listener, timeout);
	}

	/* ****************************************************************************************************
	// method overriding
		CMoral
	**************************************************************************************************** */
	@Override
	public void stopDeviceDiscovery(final CDiscoveredDeviceInformation.EDiscoveryFunction discoveryFunction) {
		mReadWriteLock.readLock().lock();
		try {
			if(mInitializedByWebApplication) {
				CLog.e("invalid use");
				throw new UnsupportedOperationException("invalid use");
			}

			if(mTerminated) {
				CLog.e("already terminated");
				throw new IllegalStateException("already terminated");
			}

			// A null discoveryFunction makes this switch throw NullPointerException, since a Java
			// switch on an enum dereferences its value.
			switch(discoveryFunction) {
			case eWS:
				mJavaScriptInterface.stopDeviceDiscovery(discoveryFunction);
				break;
			case eBonjour:
				mBonjourDiscoverer.stop();
				break;
			default:
				break;
			}
		}
		finally {
			mReadWriteLock.readLock().unlock();
		}
	}

	/* ****************************************************************************************************
	// method overriding
		CMoral
	**************************************************************************************************** */
	@Override
	protected void terminate() {
		// The write lock waits until no guarded call holds the read lock, so no call is midway
		// through the interface or the discoverer while they shut down.
		mReadWriteLock.writeLock().lock();
		try {
			// Logging is detached first so that CLog stops using the interface before it is
			// terminated.
			CLog.setJavascriptInterface(null);

			mJavaScriptInterface.terminate();
			mBonjourDiscoverer.stop();

			// Set last, still under the write lock. Guarded calls that start afterwards see it and
			// return false or null, or throw.
			mTerminated= true;
		}
		finally {
			mReadWriteLock.writeLock().unlock();
		}
	}
}

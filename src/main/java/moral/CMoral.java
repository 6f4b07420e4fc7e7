/*
 * Holds the library's single instance behind static methods: any of three initialize overloads
 * creates the CMoralImpl, instance returns it, and shutdown terminates and clears it. A read-write
 * lock guards the instance, so initialize and shutdown run exclusively while instance calls may
 * overlap. After a successful initialize, further initialize calls are ignored with a warning
 * until shutdown. instance returns null before initialize or after shutdown.
 */
package moral;

import android.content.Context;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import moral.CDiscoveredDeviceInformation.EDiscoveryFunction;

public abstract class CMoral
{
	private static CMoral						sInstance		= null;
	private static final ReadWriteLock			READ_WRITE_LOCK	= new ReentrantReadWriteLock();
	/**
	 * Two separate CMainThreadExecutor instances, one handed out for callbacks and one for
	 * main-thread work.
	 */
	private static final Executor				CALLBACK_EXECUTOR		= new CMainThreadExecutor();
	private static final Executor				MAIN_THREAD_EXECUTOR	= new CMainThreadExecutor();
	private final static String			VERSION			= "1.0.36";

	static Executor	callbackExecuter() {
		return CALLBACK_EXECUTOR;
	}

	public	static void	initialize(Context in_context, WebView in_javascriptInterfaceWebView)
	{
		try
		{
			READ_WRITE_LOCK.writeLock().lock();
			
			// Checked first, so a repeat call returns with a warning even when its arguments are
			// null, and the existing instance is kept.
			if (sInstance != null)
			{
				CLog.w("failed because fgInstance has already existed.");
				return;
			}

			if (in_context == null)
			{
				CLog.e("context is null");
				throw new NullPointerException("context is null");
			}
			
			if (in_javascriptInterfaceWebView == null)
			{
				CLog.e("view is null");
				throw new NullPointerException("view is null");
			}
			
			// The application context is stored, so the instance does not keep the caller's
			// activity or service context alive.
			Context applicationContext = in_context.getApplicationContext();
			sInstance = new CMoralImpl(applicationContext, in_javascriptInterfaceWebView);
		}
		finally
		{
			READ_WRITE_LOCK.writeLock().unlock();
		}
	}
	
	/**
	 * Same checks as the WebView overload, but the implementation is built from a file name
	 * instead.
	 */
	public	static void	initialize(Context in_context, String in_javascriptInterfaceFileName)
	{
		try
		{
			READ_WRITE_LOCK.writeLock().lock();
			
			if (sInstance != null)
			{
				CLog.w("failed because fgInstance has already existed.");
				return;
			}
			
			if (in_context == null)
			{
				CLog.e("context is null");
				throw new NullPointerException("context is null");
			}
			
			if (in_javascriptInterfaceFileName == null)
			{
				CLog.e("url is null");
				throw new NullPointerException("url is null");
			}

			Context applicationContext = in_context.getApplicationContext();
			sInstance = new CMoralImpl(applicationContext, in_javascriptInterfaceFileName);
		}
		finally
		{
			READ_WRITE_LOCK.writeLock().unlock();
		}
	}
	
	/**
	 * Same checks again, with a listener in place of a view or file name.
	 */
	public	static void	initialize(Context in_context, IMoralInitializationListener in_initializationListener)
	{
		try
		{
			READ_WRITE_LOCK.writeLock().lock();
			
			if (sInstance != null)
			{
				CLog.w("failed because fgInstance has already existed.");
				return;
			}

			if (in_context == null)
			{
				CLog.e("context is null");
				throw new NullPointerException("context is null");
			}
			
			if (in_initializationListener == null)
			{
				CLog.e("listener is null");
				throw new NullPointerException("listener is null");
			}

			Context applicationContext = in_context.getApplicationContext();
			sInstance = new CMoralImpl(applicationContext, in_initializationListener); 
		}
		finally
		{
			READ_WRITE_LOCK.writeLock().unlock();
		}
	}
	
	/**
	 * May return null, so callers must check the result before use.
	 */
	public	static CMoral	instance()
	{
		try
		{
			READ_WRITE_LOCK.readLock().lock();
			
			if (sInstance == null)
			{
				CLog.w("fgInstance is null.");
			}

			return sInstance;
		}
		finally
		{
			READ_WRITE_LOCK.readLock().unlock();
		}
	}

	static Executor	mainThreadExecuter() {
		return MAIN_THREAD_EXECUTOR;
	}
	
	public abstract boolean	connectDevice(String in_userName, String in_password, int in_settingValue, IDeviceConnectionListener in_listener);
	public abstract IDevice	connectedDevice();
	abstract int	connectionTimeoutInterval();
	public abstract void	disconnectDevice(String in_userName);
	abstract String discoveredModelName(String in_macAddress);
	abstract int	fileTransferTimeoutInterval();
	public abstract void	setConnectionTimeoutInterval(int in_timeoutInterval);
	public abstract void	setFileTransferTimeoutInterval(int in_timeoutInterval);
	public abstract boolean	startDeviceDiscovery(EDiscoveryFunction in_discoveryFunction, List<String> in_targetMacAddresses, List<String> in_targetModelNames, IDeviceDiscoveryListener in_listener, long in_timeout);
	public abstract boolean	startDeviceDiscovery(EDiscoveryFunction in_discoveryFunction, IDeviceDiscoveryListener in_listener, long in_timeout);
	public abstract void	stopDeviceDiscovery(EDiscoveryFunction in_discoveryFunction);
	protected abstract void	terminate();

	public	static void	shutdown()
	{
		try
		{
			READ_WRITE_LOCK.writeLock().lock();
			
			if (sInstance == null)
			{
				CLog.w("failed because fgInstance has not existed yet.");
				return;
			}

			// terminate runs under the write lock, so no initialize or instance call can see a
			// half-shut instance; afterwards initialize may create a new one.
			sInstance.terminate();
			sInstance = null;
		}
		finally
		{
			READ_WRITE_LOCK.writeLock().unlock();
		}
	}
	
	public	static String	version()
	{
		return VERSION;
	}
}

package moral;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A simple implementation of FTP server.<br>
 * <br>
 * It accepts only one FTP connection from the client, receives the files and closes the server.<br>
 *
 * <br>
 * For FTP command details, refer to the following URL:<br>
 * http://www.ietf.org/rfc/rfc959.txt<br>
 *
 *
 * 簡易Ftpdサーバ。<br>
 * <br>
 * クライアントからの接続を1つだけ受け付け、ファイルの受信終了と同時にサーバを停止する。<br>
 *
 * <br>
 * FTPコマンド等の詳細に関しては、下記URLを参照してください。
 * http://www.ietf.org/rfc/rfc959.txt
 *
 */
class CPseudoFtpd implements Runnable, CClientFTPSession.IListener {

	/**
	 * The timeout period for accepting one FTP connection.<br>
	 * <br>
	 * FTP接続前の受付ソケット待ち受けのタイムアウト時間<br>
	 */
	private static final int	kAcceptTimeoutMsec= 380000;
	/**
	 * The timeout period on the accepted connection.<br>
	 * <br>
	 * 受付完了後のソケットタイムアウト時間<br>
	 */
	private static final int	kWhileFtpTimeoutMsec= 15000;

	/**
	 * The device's IP address.
	 *
	 * デバイスのIPアドレス。
	 */
	private final String		kDeviceAddress;

	private final String		kRootPath;

	private IFileStoreListener	fListener;

	/**
	 * Randomly generated FTP credentials.
	 */
	final private String		kPreferredUser;
	/**
	 * Fresh random credentials are made for each instance, and the client must be given them
	 * through getUserName() and getPassword().
	 */
	final private String		kPreferredPassword;


	private ServerSocket		fServerSocket;

	/**
	 * エラーコード
	 */
	private eScanError			fResult= eScanError.no_error;

	private CClientFTPSession	fClientSession;

	/**
	 * Set by stop(); read and written only while holding this object's lock.
	 */
	private boolean				fStopped;

	private Thread				fThread;


	CPseudoFtpd(final String address, final String rootPath, final IFileStoreListener listener) {
		kDeviceAddress= address;
		kRootPath= rootPath;
		fListener= listener;

		kPreferredUser= CMoralUtil.randomString();
		kPreferredPassword= CMoralUtil.randomString();

		try{
			// Port 0 lets the system pick a free port, which getLocalPort() reads back. If this
			// fails, the field stays null and getLocalPort() returns 0.
			fServerSocket= new ServerSocket(0);
			fServerSocket.setSoTimeout(kAcceptTimeoutMsec);
		}
		catch (IOException exception) {
			CLog.e(exception.toString());
		}
	}

	private void disconnect() {

		if(fServerSocket != null) {
			try {
				fServerSocket.close();
			}
			catch (IOException exception) {
				CLog.e("IOException caught in disconnect() " + exception.toString());
			}
			// The field is cleared so that a second call, from stop() or from run()'s finally,
			// does nothing.
			fServerSocket = null;
		}
	}

	/**
	 * FTPポート番号を取得する<br>
	 * <br>
	 * Get the local port which the server is listening to.
	 *
	 * @return クライアントから接続を受け付けるポート番号を返す。<br> / Returns the local port which the server is listening to.
	 */
	int getLocalPort(){
		return fServerSocket == null ? 0 : fServerSocket.getLocalPort();
	}

	String getPassword() {
		return kPreferredPassword;
	}

	String getUserName() {
		return kPreferredUser;
	}

	/** @see moral.CClientFTPSession.IListener#onFileStored(String) */
	@Override public void onFileStored(final String fileName) {
		if(fListener != null) {
			fListener.onFileStored(kDeviceAddress, fileName);
		}
	}

	/** @see java.lang.Runnable#run() */
	@Override public void run() {
		CLog.v("Starting at port " + getLocalPort() + " (timeout=" + kAcceptTimeoutMsec + "msec)..");

		// accept() waits up to 380000 ms (6 min 20 s), and timing out gives scan_Timeout. Closing
		// the socket from stop() makes accept() throw a SocketException, which gives scan_failed.
		try {
			// Wait for FTP connection.
			Socket socket= fServerSocket.accept();
			// Each blocking read on the accepted connection may wait up to 15 s.
			socket.setSoTimeout(kWhileFtpTimeoutMsec);

			synchronized(this) {
				if(fStopped) {
					socket.close();
					throw new IOException("stop() was called.");
				}
				fClientSession = new CClientFTPSession(socket, kPreferredUser, kPreferredPassword, kRootPath, this);
			}

			// Serve the client's FTP session until it ends.
			// If an error occurs, it will be notified here.
			fResult = fClientSession.start();
		}
		catch (SocketTimeoutException exception) {
			CLog.v("Timeout for waiting ftp connection.");

			fResult= eScanError.scan_Timeout;
		}
		catch (IOException exception) {
			CLog.e("IOException caught in run() " + exception.toString());

			fResult= eScanError.scan_failed;
		}
		finally {
			disconnect();

			CLog.v("Terminate.");

			// The listener hears exactly one outcome: completion only for no_error, and abort for
			// everything else.
			if(fResult == eScanError.no_error) {
			fListener.onFileStoringCompleted(kDeviceAddress);
			}
			else {
				fListener.onFileStoringAborted(kDeviceAddress, "FTP error");
			}
			// The listener is cleared so that later onFileStored calls are dropped.
			fListener= null;
		}
	}

	/**
	 * スレッドを開始する
	 */
	void start() {
		// A second call only logs; the thread is not restarted.
		if(fThread != null) {
			CLog.v("start() is called twice.");
		}
		else {
			fThread= new Thread(this);
			fThread.start();
		}
	}

	/**
	 * スレッドをストップする
	 */
	void stop() {
		CLog.v("stop().");
		// Both sockets are closed before join(), so the thread is not left waiting in accept() or
		// in the session.
		disconnect();
		synchronized(this) {
			fStopped= true;
			if(fClientSession != null) {
				fClientSession.disconnect();
			}
		}


		try {

			fThread.join();

		}
		catch (InterruptedException exception) {

			CLog.v(exception.getMessage());

		}
	}
}

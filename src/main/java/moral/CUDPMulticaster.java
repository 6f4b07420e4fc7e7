/*
 * Sends one text message to a multicast group and passes every datagram received on the same
 * socket, with its sender address, to a listener. start() must run first: it opens the socket,
 * joins the group, starts a receive thread, then sends the message SEND_TIMES times, SEND_SPAN ms
 * apart. mListener also serves as the running flag: both threads stop once stop() sets it to null.
 * stop() then leaves the group and closes the socket, so a receive still blocked ends with a
 * SocketException that is logged only at verbose level.
 */
package moral;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * UDPマルチキャスト送受信クラス.
 */
class CUDPMulticaster {

	/** マルチキャスト送信を行う回数. */
	private final static int SEND_TIMES = 4;

	/** マルチキャスト送信を繰り返す間隔. */
	private final static int SEND_SPAN = 100;

	/** UDP Multicast の受信バッファサイズ. */
	private static final int RECV_BUFFER_SIZE = 32 * 1024;

	/** MulticastSocketインスタンス. */
	private MulticastSocket mMultiSocket = null;

	/** このUDPマルチキャストの参加アドレス. */
	private InetAddress mAddress = null;

	/** このUDPマルチキャストに用いられるポート番号. */
	private int mPort = 0;

	/** マルチキャストメッセージを受信するリスナー. */
	private IUDPMulticastListener mListener = null;


	/**
	 * このクラスのコンストラクタ.
	 * @param multicastAddress このマルチキャストに参加するグループアドレス.
	 * @param port このマルチキャストに使用するポート番号.
	 */
	CUDPMulticaster(InetAddress multicastAddress, int port) {
		mAddress = multicastAddress;
		mPort = port;
	}


	/**
	 * マルチキャストメッセージを受信する.
	 */
	private void receive() {
		// A fresh 32 KiB buffer is used for each datagram, and a longer datagram is cut to the
		// buffer size. The text is decoded with the platform default charset.
		byte[] buf = new byte[RECV_BUFFER_SIZE];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			mMultiSocket.receive(packet);
			SocketAddress sockAddr = packet.getSocketAddress();
			int lenR = packet.getLength();
			String str = new String(buf, 0, lenR);
			CLog.v(lenR + "byte receive by " + sockAddr.toString() + ":" + str);
			// The callback runs under the same lock that stop() takes to clear mListener, so the
			// listener cannot be cleared between the null check and the call. stop() waits for a
			// callback that is in progress.
			synchronized (this) {
				if (mListener != null) {
					// Only an InetSocketAddress gives the listener an InetAddress. Any other
					// address kind is logged and the message is dropped.
					if (sockAddr instanceof InetSocketAddress) {
						mListener.onMessageReceived(((InetSocketAddress)sockAddr).getAddress(), str);
					} else {
						CLog.e("Received socket address is not InetSocketAddress. [" + sockAddr.toString() + "]");
					}
				}
			}
		} catch (SocketException ex) {
			//ignore.
			CLog.v(ex.getMessage());
		} catch (IOException ex) {
			CLog.e(ex.getMessage(), ex);
		}
	}


	/**
	 * マルチキャストメッセージを送信する.
	 * メッセージの文字列エンコーディングはUTF-8とする.
	 * @param message 送信するメッセージ.
	 */
	private void send(String message) {
		try {
			byte[] sendData = message.getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(sendData, sendData.length, mAddress, mPort);
			mMultiSocket.send(packet);
			CLog.v(sendData.length + "byte send to " + mAddress.toString() + "#" + mPort + ":" + message);
		} catch (SocketException ex) {
			CLog.v(ex.getMessage());
		} catch (IOException ex) {
			CLog.e(ex.getMessage(), ex);
		}
	}


	/**
	 * マルチキャストの待ち受けを開始する.
	 * receive()は, 受信メッセージをMulticastSocket#receive()で受信することにより, ブロックする.
	 * 長時間, 終わらない可能性があるので、新規スレッドを起動して, 受信待ち受けを行う.
	 */
	private void startReceive() {
		Thread receiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				CLog.d("Start receiving MulticastSocket. [" + mAddress.toString() + "#" + mPort + "]");
				// Each pass waits for one datagram. The flag is tested only between receives, so
				// after stop() the loop ends once the blocked receive returns or fails.
				while (mListener != null) {
					receive();
				}
			}
		});
		receiveThread.start();
	}


	/**
	 * UDPマルチキャストを送信する.
	 *
	 * @param message 送信するメッセージ.
	 */
	private void startSend(final String message) {
		// The first copy goes out on the caller's thread, before start() returns. The thread sends
		// the other SEND_TIMES-1 copies, so the four sends fall at about 0, 100, 200 and 300 ms.
		send(message);
		Thread sendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < SEND_TIMES - 1; i++) {
					// Remaining copies are skipped once stop() has cleared the listener.
					if (mListener == null) return;
					try {
						// An interrupted sleep is only logged, and the next copy is still sent.
						Thread.sleep(SEND_SPAN);
					} catch (InterruptedException e) {
						CLog.e(e.getMessage(), e);
					}
					send(message);
				}

			}
		});
		sendThread.start();
	}


	/**
	 * このUDPマルチキャストの送受信を開始する.
	 *
	 * @param message 送信するメッセージ
	 * @param listener このマルチキャスト受信に用いるリスナー.
	 */
	synchronized void start(String message, IUDPMulticastListener listener) {
		// Set before the threads start, because the receive loop exits at once while mListener is
		// null.
		mListener = listener;
		try {
			mMultiSocket = new MulticastSocket();
			mMultiSocket.joinGroup(mAddress);
			// A TTL of 1 keeps the outgoing datagrams from being forwarded past the first router.
			mMultiSocket.setTimeToLive(1);
			startReceive();
			startSend(message);
		} catch (IOException ex) {
			CLog.e(ex.getMessage(), ex);
		}
	}


	/**
	 * このUDPマルチキャストの受信を終了する.
	 */
	void stop() {
		synchronized (this) {
			mListener = null;
		}
		// Null when start() was never called or the socket could not be created.
		if (mMultiSocket == null) return;
		try {
			mMultiSocket.leaveGroup(mAddress);
		} catch (SocketException ex) {
			CLog.v(ex.getMessage());
		} catch (IOException ex) {
			CLog.e(ex.getMessage(), ex);
		}
		// Closing the socket releases the receive thread if it is blocked in receive().
		mMultiSocket.close();
		CLog.d("MulticastSocket was closed. [" + mAddress.toString() + "#" + mPort + "]");
	}
}

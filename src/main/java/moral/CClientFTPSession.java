/*
 * Runs one FTP control session on an accepted socket and stores uploaded files under a root
 * directory. start() sends the greeting, reads Shift-JIS command lines, splits each into an
 * upper-cased command and a trimmed parameter, and dispatches it to a handle method or a fixed
 * reply. A USER, then PASS, state machine must reach logged-in before STOR, DELE, RMD or MKD run.
 * PORT and PASV prepare the data connection that the next STOR uses; STOR copies the incoming
 * bytes to a file and tells the listener. The session returns an eScanError from the last STOR or
 * MKD, or from an exception, and always closes the socket.
 */
package moral;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

class CClientFTPSession
{
	/**
	 * Control connection; set to null by disconnect() so a second call does nothing.
	 */
	private Socket _clientSocket;
	/**
	 * Created in start(), so sendStatus must not be called before start() runs.
	 */
	private PrintWriter _printWriter;
	private FtpSessionState _ftpSessionState;
	/**
	 * Name from the last USER command, compared with _preferredUser when PASS arrives.
	 */
	private String _user;
	/**
	 * Expected credentials, fixed at construction and checked in handlePASS.
	 */
	private String _preferredUser;
	private String _preferredPassword;
	private String _rootPath;
	/**
	 * Set by handleSTOR while a file is being copied and read by handleABOR to choose its reply.
	 */
	private boolean _transferring;
	private IListener fListener;
	
	interface IListener
	{
		/**
		 * Called after each STOR that got past file creation, with the real file path, whether or
		 * not the copy finished.
		 */
		void onFileStored(String filepath);
	}
	
	/**
	 * Login progress; USER moves to AWAITPASS, a matching PASS to LOGGEDIN, a failed PASS back to
	 * AWAITUSER, QUIT to QUITTING.
	 */
	private enum FtpSessionState
    {
		FSS_AWAITUSER,
		FSS_AWAITPASS,
		FSS_LOGGEDIN,
        FSS_QUITTING
    }
	
	CClientFTPSession(Socket clientSocket, String user, String password, String rootPath, IListener listener)
	{
		_clientSocket = clientSocket;
		_preferredUser = user;
		_preferredPassword = password;
		_rootPath = rootPath;
		fListener = listener;
		// Every session starts unauthenticated, so upload and file commands get 530 until USER and
		// PASS match.
		_ftpSessionState = FtpSessionState.FSS_AWAITUSER;
	}
	
	private void handleABOR(String parameter)
	{
		/* ファイル転送の中断 */
		if (!_transferring)
		{
			// The reply depends only on _transferring, since commands are read one at a time
			// between transfers.
			sendStatus("226 No transfer to abort.");
		}
		else
		{
			sendStatus("426 Transfer aborted.");
			sendStatus("226 ABOR command successful.");
			_transferring = false;
		}
	}
	
	private void handleDELE(String parameter)
	{
		/* ファイル削除 */
		String virtualPath = virtualPathWithFtpPath(parameter);
		if (virtualPath == null)
		{
			// virtualPathWithFtpPath returns null for an empty path or one that climbs past the
			// root, e.g. "..".
			sendStatus("501 Bad pathname.");
		}
		else
		{
			String realPath = realPathWithVirtualPath(virtualPath);			
			File file = new File(realPath);
			if (file.exists() && file.isDirectory())
			{
				// The directory check comes first because File.delete would also remove an empty
				// directory.
				sendStatus("550 Is a directory.");
			}
			else
			{
				if (!file.delete())
				{
					sendStatus("550 Can't remove file.");
				}
				else
				{
					sendStatus("250 DELE command successful.");
				}
			}
		}
	}
	
	private eScanError handleMKD(String parameter)
	{
		/* ディレクトリ生成 */
		String virtualPath = virtualPathWithFtpPath(parameter);
		if (virtualPath == null)
		{
			sendStatus("501 Bad pathname.");
			return eScanError.scan_failed;
		}
		else
		{
			String realPath = realPathWithVirtualPath(virtualPath);
			File file = new File(realPath);
			// mkdirs also creates missing parent directories; it returns false when the directory
			// already exists or cannot be made.
			if (!file.mkdirs())
			{
				// TODO: ここでエラー mkdirs() は同名ファイルが存在していると無条件で fail する。
				sendStatus("550 Can't create directory.");
				CLog.v("Fail to create \"" + realPath + "\"");
				return eScanError.scan_failed;
			}
			else
			{
				// Embedded quotes are doubled as the 257 reply format needs, e.g. /a"b is sent as
				// "/a""b".
				sendStatus(String.format("257 \"%s\" directory created.", virtualPath.replace("\"", "\"\"")));
				return eScanError.no_error;
			}
		}
	}
	
	private void handleMODE(String parameter)
	{
		/* 転送モードの変更 */
		String arg = parameter.toUpperCase();
		// Only stream mode is accepted and nothing is stored, because STOR always copies the raw
		// byte stream.
		if (arg.equals("S"))
		{
			sendStatus(String.format("200 Mode set to %s.", arg));
		}
		else
		{
			sendStatus(String.format("504 Mode %s not implemented.", arg));
		}
	}
	
	private void handlePASS(String parameter)
	{
		/* パスワード送信、認証 */
		if (_ftpSessionState != FtpSessionState.FSS_AWAITPASS)
		{
			sendStatus("503 Login with USER first.");
		}
		else if (_user.equals(_preferredUser) && parameter.equals(_preferredPassword))
		{
			/* 認証成功 */
			_ftpSessionState = FtpSessionState.FSS_LOGGEDIN;
			sendStatus(String.format("230 User " + _user + " logged in."));
		}
		else
		{
			/* 認証失敗 */
			_ftpSessionState = FtpSessionState.FSS_AWAITUSER;
			// Falling back to AWAITUSER means the client must send USER again before retrying
			// PASS.
			sendStatus("530 Login incorrect.");
		}
	}
	
	@SuppressWarnings("unused")
	private Socket handlePASV(String parameter)
	{
		Socket dataSocket = null;
		
		try
		{
			// Port 0 picks a free ephemeral port, backlog 1 admits a single data connection, and
			// binding to the control socket's local address makes the advertised address one the
			// client already reaches.
			ServerSocket serverSocket = new ServerSocket(0, 1, _clientSocket.getLocalAddress());
			byte[] addr = serverSocket.getInetAddress().getAddress();
			// The 227 reply can only carry four address bytes, so a non-IPv4 address is refused.
			if (addr.length != 4)
			{
				serverSocket.close();
				throw new IOException("Not an IPv4 address.");
			}
			int port = serverSocket.getLocalPort();
			// The port is split into high and low bytes; e.g. port 50001 is sent as 195,81 since
			// 195*256+81 = 50001.
			sendStatus(String.format("227 Entering passive mode (%d,%d,%d,%d,%d,%d).", addr[0] & 0xff, addr[1] & 0xff, addr[2] & 0xff, addr[3] & 0xff, port / 256 & 0xff, port & 0xff));
			// Blocks until the client opens the data connection, so the session waits here.
			dataSocket = serverSocket.accept();
			int soTimeout = _clientSocket.getSoTimeout();
			// The data socket inherits the control socket's read timeout so a stalled upload ends
			// in SocketTimeoutException.
			if (soTimeout > 0)
			{
				dataSocket.setSoTimeout(soTimeout);
			}
			serverSocket.close();
		}
		catch (IOException e)
		{
			sendStatus("425 Can't open passive connection.");
		}
		
		// Null on failure, so a later STOR falls back to connecting out to the PORT address.
		return dataSocket;
	}
	
	private int handlePORT(String parameter)
	{
		int dataPort = 0;

		// start() passes the whole command line, so "PORT 10,0,0,5,4,1" still splits into six
		// comma-separated tokens, the first being "PORT 10".
		if (new StringTokenizer(parameter, ",").countTokens() != 6)
		{
			sendStatus("501 Bad address.");
		}
		else
		{
			// Only the last two numbers are read; the host for the data connection comes from the
			// control socket's peer, not from these fields.
			int lastComma = parameter.length() - 1;
			int portStart = parameter.lastIndexOf(",");
			int index = parameter.lastIndexOf(",", portStart - 1);
			String portHighText = "";
			String portLowText = "";
	
			for (int i = index + 1; i < portStart; i++)
			{
				portHighText += parameter.charAt(i);
			}
			for (int i = portStart + 1; i <= lastComma; i++)
			{
				portLowText += parameter.charAt(i);
			}
	
			int portHigh = Integer.parseInt(portHighText);
			int portLow = Integer.parseInt(portLowText);
	
			sendStatus("200 PORT command successful.");
			// Worked example: "4,1" gives 4*16*16+1 = 1025.
			dataPort = portHigh * 16 * 16 + portLow;
		}
		
		// Zero when the address was rejected.
		return dataPort;
	}
	
	private void handleQUIT()
	{
		/* ログアウト */
		_ftpSessionState = FtpSessionState.FSS_QUITTING;
		sendStatus("221 Goodbye.");
	}
	
	private void handleRMD(String parameter)
	{
		/* ディレクトリ削除 */
		
		String virtualPath = virtualPathWithFtpPath(parameter);
		
		// A null path cannot be mapped, and "/" is refused so the root directory itself is never
		// removed.
		if (virtualPath == null)
		{
			sendStatus("501 Bad pathname.");
		}
		else if (virtualPath.equals("/"))
		{
			sendStatus("550 Can't remove /.");
		}
		else
		{
			String realPath = realPathWithVirtualPath(virtualPath);
			File file = new File(realPath);
			// The check keeps RMD from deleting a plain file; File.delete only removes an empty
			// directory, so a non-empty or missing one gets 550.
			if (file.exists() && !file.isDirectory())
			{
				sendStatus("550 Not a directory.");
			}
			else
			{
				if (!file.delete())
				{
					sendStatus("550 Can't remove directory.");
				}
				else
				{
					sendStatus("250 RMD command successful.");
				}
			}
		}
	}
	
	private eScanError handleSTOR(String parameter, String dataHost, int dataPort, Socket dataSocket) throws IOException
	{
		/* ファイルをアップロードする */
		
		eScanError scanResult = eScanError.no_error;
		
		// The 150 reply goes out before the path is checked, so a bad path is followed by a 501.
		sendStatus("150 Opening data connection.");
		_transferring = true;
		
		String virtualPath = virtualPathWithFtpPath(parameter);
		if (virtualPath == null)
		{
			sendStatus("501 Bad pathname.");
			scanResult = eScanError.scan_failed;
		}
		else
		{
			String realPath = realPathWithVirtualPath(virtualPath);
			CLog.i(realPath);
			FileOutputStream fileStream;
			
			try
			{
				File file = new File(realPath);
				// The file is created if absent and then truncated by FileOutputStream, so an
				// existing file is overwritten.
				file.createNewFile();
				fileStream = new FileOutputStream(file);
			}
			catch (IOException e)
			{
				sendStatus("550 Can't create file.");
				CLog.e(e.toString());
				return eScanError.scan_failed; //強制終了
			}

			InputStream inputStream;

			// No PASV socket means active mode: connect out to the client's address and the port
			// taken from PORT.
			if (dataSocket == null)
			{
				dataSocket = new Socket(dataHost, dataPort);
			}
			inputStream = dataSocket.getInputStream();
			
			byte[] buffer = new byte[1024];
			int bytesRead;
			int totalBytesRead;
			totalBytesRead = 0;
			try
			{
				// Copies in 1024-byte chunks until the client closes the data connection, which
				// marks the end of the file.
				while ((bytesRead = inputStream.read(buffer)) != -1)
				{
					fileStream.write(buffer, 0, bytesRead);
					totalBytesRead += bytesRead;
				}
				// The 226 reply is sent only after a complete copy; a timeout or I/O error leaves
				// the client without a final reply.
				sendStatus(String.format("226 %d bytes transferred.", totalBytesRead));
			}
			catch (SocketTimeoutException e)
			{
				CLog.v("SocketTimeout " + e.toString());
				scanResult = eScanError.scan_Timeout;
			}
			catch (IOException e)
			{
				CLog.v("IOException caught " + e.toString());
				scanResult = eScanError.scan_failed;
			}
			finally
			{
				inputStream.close();
				fileStream.close();
				if (dataSocket != null)
				{
					dataSocket.close();
				}
				_transferring = false;
			}
			fListener.onFileStored(realPath);
		}
		
		return scanResult;
	}
	
	private void handleSTRU(String parameter)
	{
		/* 転送形式の変更 */
		String arg = parameter.toUpperCase();
		if (arg.equals("F"))
		{
			sendStatus(String.format("200 Structure set to %s.", arg));
		}
		else
		{
			sendStatus(String.format("504 Structure %s not implemented.", arg));
		}
	}
	
	private void handleTYPE(String parameter)
	{
		/* 転送方式の変更 */
		String arg = parameter.toUpperCase();
		if (arg.equals("A") || arg.equals("A N"))
		{
			sendStatus(String.format("200 Type set to %s.", arg));
		}
		else if (arg.equals("I") || arg.equals("L 8"))
		{
			sendStatus(String.format("200 Type set to %s.", arg));
		}
		else
		{
			sendStatus(String.format("504 Type %s not implemented.", arg));
		}
	}
	
	private void handleUSER(String parameter)
	{
		/* ユーザー名送信 */
		_ftpSessionState = FtpSessionState.FSS_AWAITPASS;
		_user = parameter;
		sendStatus(String.format("331 Password required for %s", _user));
	}
	
	private String realPathWithVirtualPath(String virtualPath)
	{
		// "/" maps to the root itself; any other path is appended, e.g. root "/data" and "/a/c"
		// give "/data/a/c".
		if (virtualPath.equals("/"))
		{
			return _rootPath;
		}
		else 
		{
			File file = new File(_rootPath, virtualPath);
			return file.getPath();
		}
	}
	
	private void sendStatus(int code, String command)
	{
		// Codes other than these six send nothing.
		switch (code)
		{
			case 200:
				sendStatus("200 " + command + " command successful.");
				break;
			case 202:
				sendStatus("202 " + command + " command not implemented.");
				break;
			case 500:
				sendStatus("500 " + command + " command not understood.");
				break;
			case 502:
				sendStatus("502 " + command + " command not implemented.");
				break;
			case 530:
				sendStatus("530 Please login first.");
				break;
			case 550:
				sendStatus("550 Access denied.");
				break;
		}
	}
	
	private void sendStatus(String status)
	{
		CLog.v("<< " + status);
		// println adds the platform line separator, so with "\n" each reply ends in the CRLF that
		// FTP expects; the writer auto-flushes on println.
		_printWriter.println(status + "\r");
	}
	
	private String virtualPathWithFtpPath(String ftpPath)
	{
		/* TODO: ここで、virtualPath が存在するかチェックできるようにする */
		
		String path = null;
		
		/* 区切り文字として \ が使われることもあるため / に統一する */
		String tempFtpPath = ftpPath.replace("\\", "/");
		// The tokenizer drops empty segments, so doubled or leading slashes make no difference.
		StringTokenizer tokenizer = new StringTokenizer(tempFtpPath, "/");
		String name;
		
		while (tokenizer.hasMoreTokens())
		{
			name = tokenizer.nextToken();
			if (name.equals("/"))
			{
				path = "/";
			}
			else
			{
				if (path == null) // ルートから始める
				{
					path = "/";
				}
				if (name.equals(".")) // . : 現在のディレクトリ
				{
				}
				else if (name.equals("..")) // .. : ひとつ前のディレクトリ
				{
					File file = new File(path);
					// getParent of "/" is null, so ".." at the root leaves path null and the next
					// segment restarts from "/"; a path that ends there returns null.
					path = file.getParent();
				}
				else // それ以外
				{
					File file = new File(path, name);
					path = file.getPath();
				}
			}
		}
		
		// Null when the input had no segments, including an empty parameter.
		return path;
	}
	
	void disconnect()
	{
		/* 切断処理 */
		try
		{
			// The null guard makes repeated calls harmless.
			if (_clientSocket != null)
			{
				_clientSocket.close();
				_clientSocket = null;
			}
		}
		catch (IOException e)
		{
			CLog.e("IOException caught in disconnect() " + e.toString());
		}
	}
	
	eScanError start()
	{
		//TODO: 未実装のコマンド処理群をそれぞれ独立した処理とする
		
		boolean quit = false;
		eScanError scanResult = eScanError.no_error;
		
		try
		{
			String clientAddr = _clientSocket.getInetAddress().toString();
			// InetAddress.toString gives "hostname/address" or "/address", so the text after the
			// slash is the literal IP used for active-mode data connections.
			String dataHost = clientAddr.substring(clientAddr.indexOf("/") + 1);
			// Commands are decoded as Shift-JIS, so file names sent in that encoding map to the
			// right characters.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(_clientSocket.getInputStream(), "Shift-JIS"));
			_printWriter = new PrintWriter(_clientSocket.getOutputStream(), true);
			// A PASV socket is kept here until the next STOR uses and clears it.
			Socket dataSocket = null;
			// Active-mode port until a PORT command replaces it.
			int dataPort = 1;
			
			sendStatus("220 Service ready.");
			
			while (!quit)
			{
				String line = bufferedReader.readLine();
				// パスワードはログに残さない
				CLog.v(">> " + (line != null && line.regionMatches(true, 0, "PASS", 0, 4) ? "PASS ****" : line));
				if (line == null)
				{
					// The client closed the control connection without QUIT.
					break;
				}
				String command;
				String parameter;
				// Only the first space splits the line; the rest, trimmed, is one parameter and
				// may itself hold spaces.
				int index = line.indexOf(" ");
				if (index != -1)
				{
					command = line.substring(0, index).toUpperCase();
					parameter = line.substring(index + 1).trim();
				}
				else
				{
					command = line.toUpperCase();
					parameter = "";
				}
				
				if (command.equals("USER"))
				{
					handleUSER(parameter);
				}
				else if (command.equals("PASS"))
				{
					handlePASS(parameter);
				}
				else if (command.equals("ACCT"))
				{
					sendStatus(202, command);
				}
				else if (command.equals("CWD") || command.equals("XCWD"))
				{
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("CDUP") || command.equals("XCUP"))
				{
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("SMNT"))
				{
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("REIN"))
				{
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("QUIT"))
				{
					handleQUIT();
					quit = true;
				}
				else if (command.equals("PORT"))
				{
					// A rejected PORT returns 0, which overwrites any earlier port.
					dataPort = handlePORT(line);
				}
				else if (command.equals("PASV"))
				{
					dataSocket = handlePASV(parameter);
				}
				else if (command.equals("TYPE"))
				{
					handleTYPE(parameter);
				}
				else if (command.equals("STRU"))
				{
					handleSTRU(parameter);
				}
				else if (command.equals("MODE"))
				{
					handleMODE(parameter);
				}
				else if (command.equals("RETR")) // ファイルダウンロード
				{
					// 未実装
					sendStatus(550, command);
				}
				else if (command.equals("STOR")) // ファイルアップロード
				{
					if (_ftpSessionState != FtpSessionState.FSS_LOGGEDIN)
					{
						sendStatus(530, command);
					}
					else
					{
						// scanResult is overwritten by each STOR and MKD, so the session reports
						// the last one.
						scanResult = handleSTOR(parameter, dataHost, dataPort, dataSocket);
						// Cleared because handleSTOR closes the data socket; each PASV serves a
						// single upload.
						dataSocket = null;
					}
				}
				else if (command.equals("STOU"))
				{
					/* ファイルをアップロードする（既存の名前では使用できない） */
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("APPE"))
				{
					/* 指定したファイルの末尾に追記データを保存する */
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("ALLO"))
				{
					/* 転送前の領域確保の要求 */
					sendStatus(202, command);
				}
				else if (command.equals("REST"))
				{
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("RNFR"))
				{
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("RNTO"))
				{
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("ABOR"))
				{
					handleABOR(parameter);
				}
				else if (command.equals("DELE"))
				{
					if (_ftpSessionState != FtpSessionState.FSS_LOGGEDIN)
					{
						sendStatus(530, command);
					}
					else
					{
						handleDELE(parameter);
					}
				}
				else if (command.equals("RMD") || command.equals("XRMD"))
				{
					if (_ftpSessionState != FtpSessionState.FSS_LOGGEDIN)
					{
						sendStatus(530, command);
					}
					else
					{
						handleRMD(parameter);
					}
				}
				else if (command.equals("MKD") || command.equals("XMKD"))
				{
					if (_ftpSessionState != FtpSessionState.FSS_LOGGEDIN)
					{
						sendStatus(530, command);
					}
					else
					{
						scanResult = handleMKD(parameter);
					}
				}
				else if (command.equals("PWD") || command.equals("XPWD"))
				{
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("LIST"))
				{
					/* ファイル一覧の取得 */
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("NLST"))
				{
					/* ディレクトリ内のファイル一覧送信 */
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("SITE"))
				{
					/* サイト固有コマンド */
					// 未実装
					sendStatus(202, command);
				}
				else if (command.equals("SYST"))
				{
					/* システム情報の送信 */
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("STAT"))
				{
					/* ステータス情報の送信 */
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("HELP"))
				{
					/* ヘルプの表示 */
					// 未実装
					sendStatus(502, command);
				}
				else if (command.equals("NOOP"))
				{
					sendStatus(200, command);
				}
				else
				{
					/* 不明なコマンド */
					sendStatus(500, command);
				}
			}
			
			// Reached only after QUIT or end of input; exceptions skip these closes and rely on
			// disconnect() to close the socket.
			bufferedReader.close();
			_printWriter.close();
		}
		catch (SocketTimeoutException e)
		{
			CLog.e("SocketTimeoutException caught in client session. " + e.toString());
			scanResult = eScanError.scan_Timeout;
		}
		catch (Exception e)
		{
			CLog.e("Exception caught in client session. " + e.toString());
			scanResult = eScanError.scan_failed;
		}
		finally
		{
			disconnect();
		}
		
		return scanResult;
	}
}

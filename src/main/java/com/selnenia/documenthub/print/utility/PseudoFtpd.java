/*
 * A single-connection FTP server that receives uploaded files into a root directory and records
 * each stored file's Uri in a list owned by the caller. start() blocks: it opens the listening
 * socket, waits for one client within the accept timeout, runs a ClientSession on its own thread,
 * joins it, and returns the session's exit code. stop() can be called from another thread; it
 * closes the listening and client sockets so that a blocked accept or read throws and start()
 * returns. The session reports progress and polls for cancellation through the two callback
 * interfaces, and either callback may be null.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.selnenia.documenthub.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PseudoFtpd {

	private static final String TAG = "PrintUtil.PseudoFtpd";

	private ReportProgressCallback _reportProgress;
	private IsCancelledCallback    _isCancelled;
	/**
	 * Volatile because stop() reads it from another thread. It is null before start() and again
	 * after disconnect().
	 */
	private volatile ServerSocket  _serverSocket;
	private String                 _rootPath;
	/**
	 * Non-null only while start() is joined on the session thread. stop() copies it into a local
	 * because start() can set it back to null at any moment.
	 */
	private volatile ClientSession _clientSession;

	public PseudoFtpd( String         inRootPath,
	                   ReportProgressCallback   inReportProgressCallback,
	                   IsCancelledCallback      inIsCancelledCallback )
	{
		_rootPath             = inRootPath;
		_reportProgress = inReportProgressCallback;
		_isCancelled    = inIsCancelledCallback;
	}

	/**
	 * Returns scan_Timeout if no client connects in time, and scan_failed on an I/O error or
	 * interruption. Otherwise it returns the session's exit code. A timeout of zero or less means
	 * wait without limit. Only one client is ever served.
	 */
	public eScanError start( Context inContext, ArrayList<Uri> ioScannedFiles, String inPreferredUser, String inPreferredPassword, int inAcceptTimeoutMsec, int inWhileFtpTimeoutMsec, int inPort )
	{
		eScanError err = eScanError.no_error;
		try
		{
			int theCounter = 1;
			Socket clientSocket;
			Log.v( TAG, "Starting at port " + inPort + " (timeout=" + inAcceptTimeoutMsec + "msec).." );
			// Binds inPort on every local address. If the port is already in use, this throws an
			// IOException, which ends up as scan_failed.
			_serverSocket = new ServerSocket( inPort );
			Log.v( TAG, "Succeed to create ServerSocket." );

			if ( inAcceptTimeoutMsec > 0 )
				_serverSocket.setSoTimeout( inAcceptTimeoutMsec );
			// After the timeout, accept() throws SocketTimeoutException. Because that is a
			// subclass of IOException, its catch block must come before the IOException one.
			clientSocket = _serverSocket.accept();
			Log.v( TAG, "Client connected." );
			// This timeout bounds each read on the control connection. handlePASV copies it onto
			// the passive data socket.
			if ( inWhileFtpTimeoutMsec > 0 )
				clientSocket.setSoTimeout( inWhileFtpTimeoutMsec );
			_clientSession = new ClientSession( inContext, ioScannedFiles, clientSocket, theCounter++, inPreferredUser, inPreferredPassword );
			Thread theThread = new Thread( _clientSession );
			theThread.start();
			// join() waits until run() has assigned _exitCode, so the value read on the next line
			// is final.
			theThread.join();
			eScanError theClientErr = _clientSession.exitCode();
			// Cleared so that a later stop() does not touch a session that has already ended.
			_clientSession = null;
			if ( theClientErr != eScanError.no_error ) {
				// 1つでもエラーがあれば失敗で返す
				err = theClientErr;
			}
		}
		catch( SocketTimeoutException e )
		{
			Log.v( TAG, "Timeout for waiting ftp connection." );
			err = eScanError.scan_Timeout;
		}
		catch ( IOException e ) {
			Log.e( TAG, "IOException caught in start() " + e.toString() );
			err = eScanError.scan_failed;
		}
		catch ( InterruptedException e ) {
			Log.e( TAG, "InterruptedException caught in start() " + e.toString() );
			err = eScanError.scan_failed;
		}
		finally
		{
			// Runs on every path, including success, so the port is released. A second call does
			// nothing because disconnect() nulls the field.
			this.disconnect();
			Log.v( TAG, "Terminate." );
		}
		return err;
	}

	/**
	 * Closing the listening socket makes a pending accept() throw. Closing the client socket makes
	 * the session's readLine() throw, which run() turns into scan_failed.
	 */
	public void stop()
	{
		Log.v( TAG, "stop()." );
		this.disconnect();
		ClientSession theSession = _clientSession;
		if ( theSession != null )
			theSession.disconnect();
	}

	private String rootPath()
	{
	  return _rootPath;
	}

	private void disconnect()
	{
		// Copied into a local so that the null check and the close() act on the same object even
		// if another thread clears the field in between.
		ServerSocket theServerSocket = _serverSocket;
		if ( theServerSocket != null ) {
			try {
			  theServerSocket.close();
			}
			catch ( IOException e ) {
				Log.e( TAG, "IOException caught in disconnect() " + e.toString() );
			}
			_serverSocket = null;
		}
	}

	/**
	 * With no callback, progress messages are dropped.
	 */
	private void reportProgress( String inMessage )
	{
		if ( _reportProgress != null )
			_reportProgress.reportProgress( inMessage );
	}


	/**
	 * With no callback, the session is never treated as cancelled.
	 */
	private boolean isCancelled()
	{
		if ( _isCancelled != null )
			return _isCancelled.isCancelled();
		else
			return false;
	}

	/**
	 * USER moves the session to AWAITPASS. A matching PASS moves it to LOGGEDIN, and a wrong one
	 * moves it back to AWAITUSER. QUIT moves it to QUITTING. STOR, DELE, RMD and MKD are allowed
	 * only in LOGGEDIN.
	 */
	private enum FtpSessionState
	{
		FSS_AWAITUSER, FSS_AWAITPASS, FSS_LOGGEDIN, FSS_QUITTING
	};

	/**
	 * Serves one control connection. run() reads command lines until QUIT, end of stream,
	 * cancellation or an exception. start() reads _exitCode after joining the thread.
	 */
	private class ClientSession implements Runnable
	{
		private static final String TAG = "PrintUtil.ClientSession";
		private Socket       _clientSocket;
		private FtpSessionState     _ftpSessionState;
		private String       _preferredUser;
		private String       _preferredPassword;
		private PrintWriter  _printWriter;
		private String       _user;          // ユーザが入力したユーザ名
		private eScanError   _exitCode;      // スレッド終了時のエラー
		private boolean      _transferring;  // ABORを受け取った時に転送中かどうかを判定するためのフラグ
		private Context _context;
		private ArrayList<Uri> _scannedFiles;

		public ClientSession( Context inContext, ArrayList<Uri> ioScannedFiles, Socket inClientSocket, int inCounter, String inPreferredUser, String inPreferredPassword )
		{
			_context = inContext;
			_scannedFiles = ioScannedFiles;
			_clientSocket  = inClientSocket;
			_exitCode      = eScanError.no_error;
			_preferredUser = inPreferredUser;
			_preferredPassword = inPreferredPassword;
			_ftpSessionState  = FtpSessionState.FSS_AWAITUSER;
		}

		public eScanError exitCode()
		{
			return _exitCode;
		}

		/**
		 * Every STOR and MKD overwrites err, so the exit code reflects the last of those commands.
		 * A cancellation, a timeout or another exception replaces it.
		 */
		public void run()
		{
			eScanError err = eScanError.no_error;
			Socket thePasvSocket     = null;
			try
			{
				// The data port for active mode. Each PORT command replaces it, and STOR uses it
				// only when no passive socket is open.
				int    thePortNumber     = 1;
				boolean isDone = false;
				InetAddress theClientAddress = _clientSocket.getInetAddress();
				String theHost = theClientAddress.toString();
				int hostStart = theHost.indexOf( "/" );
				theHost = theHost.substring( hostStart + 1 );

				BufferedReader theReader = new BufferedReader( new InputStreamReader(_clientSocket.getInputStream()) );

				// Auto-flush is on, so each println in sendStatus reaches the client at once.
				_printWriter = new PrintWriter( _clientSocket.getOutputStream(), true );
				sendStatus( "220 Service ready." );

				while ( !isDone )
				{
					// Cancellation is checked only between commands. A blocked readLine() is not
					// interrupted by it and waits for the next line or the read timeout.
					if ( isCancelled() ) {
						err = eScanError.scan_canceled;
						break;
					}

					String theLine; 
					String theVerb, theParam;

					// readLine() returns null when the client closes the connection. That ends the
					// loop and leaves err unchanged.
					theLine = theReader.readLine();
					// パスワードはログに出さない
					Log.v( TAG, ">> " + ( theLine != null && theLine.toUpperCase().startsWith( "PASS" ) ? "PASS ****" : theLine ) );
					if( theLine != null ) {
						// verb param  に分ける
						int theIndexOfSpace = theLine.indexOf( " " );
						if ( theIndexOfSpace != -1 ) {
							theVerb = theLine.substring( 0, theIndexOfSpace ).toUpperCase();
							theParam = theLine.substring( theIndexOfSpace + 1 ).trim();
						} else {
							theVerb = theLine.toUpperCase();
							theParam = "";
						}
					} else {
						theLine =  theVerb = theParam = "";
						break;
					}

					// 受け取ったコマンドを処理する
					if ( theVerb.equals("USER") ) {
						handleUSER(theParam);
					} else if ( theVerb.equals("PASS") ) {
						handlePASS(theParam);
					} else if ( theVerb.equals("ACCT") ) {
						sendStatus( 202, theVerb );
					} else if ( theVerb.equals("CWD") || theVerb.equals("XCWD")) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("CDUP") || theVerb.equals("XCUP")) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("SMNT") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("REIN") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("QUIT") ) {
						handleQUIT();
						isDone = true;
					} else if ( theVerb.equals("PORT") ) {
						// handlePORT receives the whole line because it splits on commas. Only the
						// port is kept; the host always comes from the control connection.
						thePortNumber = handlePORT(theLine);
					} else if ( theVerb.equals("PASV") ) {
						// Any passive socket left unused by an earlier PASV is passed to
						// Util.close before it is replaced.
						Util.close(thePasvSocket);
						thePasvSocket = handlePASV(theParam);
					} else if ( theVerb.equals("TYPE") ) {
						handleTYPE(theParam);
					} else if ( theVerb.equals("STRU") ) {
						handleSTRU(theParam);
					} else if ( theVerb.equals("MODE") ) {
						handleMODE(theParam);
					} else if ( theVerb.equals("RETR") ) {
						sendStatus( 550, theVerb );
					} else if ( theVerb.equals("STOR") ) {
						// The passive socket serves a single STOR. The reference is cleared
						// afterwards, so the next upload needs a new PASV or uses active mode with
						// the last PORT.
						err = handleSTOR(theParam, theHost, thePortNumber, thePasvSocket);
						Util.close(thePasvSocket);
						thePasvSocket = null;
					} else if ( theVerb.equals("STOU") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("APPE") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("ALLO") ) {
						sendStatus( 202, theVerb );
					} else if ( theVerb.equals("REST") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("RNFR") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("RNTO") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("ABOR") ) {
						handleABOR(theParam);
					} else if ( theVerb.equals("DELE") ) {
						handleDELE(theParam);
					} else if ( theVerb.equals("RMD") || theVerb.equals("XRMD") ) {
						handleRMD(theParam);
					} else if ( theVerb.equals("MKD") || theVerb.equals("XMKD") ) {
						err = handleMKD(theParam);
					} else if ( theVerb.equals("PWD") || theVerb.equals("XPWD") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("LIST") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("NLST") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("SITE") ) {
						sendStatus( 202, theVerb );
					} else if ( theVerb.equals("SYST") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("STAT") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("HELP") ) {
						sendStatus( 502, theVerb );
					} else if ( theVerb.equals("NOOP") ) {
						sendStatus( 200, theVerb );
					} else  {
						sendStatus( 500, theVerb );
					}

				} /* while ( !isDone ) */
				// Reached only after QUIT, end of stream or cancellation; exceptions skip to the
				// catch blocks.
				theReader.close();
				_printWriter.close();
			} catch(SocketTimeoutException e) {
				Log.e( TAG, "SocketTimeoutException caught in client session. " + e.toString() );
				err = eScanError.scan_Timeout;
			} catch ( Exception e ) {
				Log.e( TAG, "Exception caught in client session. " + e.toString() );
				err = eScanError.scan_failed;
			}
			finally {
				// _exitCode is assigned after this finally block, so start() gets a result even
				// when an exception ended the loop.
				Util.close(thePasvSocket);
				this.disconnect();
			}
			_exitCode = err;
		}


		/**
		 * Called both from run()'s finally block and from stop() on another thread. Nulling the
		 * field makes a repeated call do nothing.
		 */
		public void disconnect()
		{
			try
			{
				if ( _clientSocket != null )
				{
				  _clientSocket.close();
				  _clientSocket = null;
				}
			} catch ( IOException e ) {
				Log.e( TAG, "IOException caught in disconnect() " + e.toString() );
			}
		}

		/**
		 * USER is accepted in any state, even after login, and it always requires a fresh PASS.
		 */
		private void handleUSER( String inParam )
		{
			_ftpSessionState = FtpSessionState.FSS_AWAITPASS;
			_user = inParam;
			sendStatus( String.format( "331 Password required for %s", _user ) );
		}

		/**
		 * _user cannot be null here, because AWAITPASS is reached only through handleUSER. On a
		 * mismatch the state falls back to AWAITUSER, so the client must send USER again before
		 * retrying.
		 */
		private void handlePASS( String inParam )
		{
			if ( _ftpSessionState != FtpSessionState.FSS_AWAITPASS ) {
				sendStatus( "503 Login with USER first." );
			} else if ( _user.equals(_preferredUser) && inParam.equals(_preferredPassword)) {
				_ftpSessionState = FtpSessionState.FSS_LOGGEDIN;
				sendStatus( String.format( "230 User " + _user + " logged in."));
			} else {
				_ftpSessionState = FtpSessionState.FSS_AWAITUSER;
				sendStatus( "530 Login incorrect." );
			}
		}

		private void handleQUIT()
		{
			_ftpSessionState = FtpSessionState.FSS_QUITTING;
			sendStatus( "221 Goodbye." );
		}

		/**
		 * Returns the port from the last two comma-separated fields, or 0 after a 501 reply when
		 * there are not six fields. For example, "PORT 192,168,0,5,19,137" splits into six tokens
		 * and gives 19*256+137 = 5001. A non-numeric field throws NumberFormatException, which
		 * ends the session as scan_failed.
		 */
		private int handlePORT( String inLine )
		{
			int thePort = 0;
			StringTokenizer theStringTokenizer = new StringTokenizer( inLine, "," );
			if ( theStringTokenizer.countTokens() == 6 ) {
				int lastIndex = inLine.length() - 1;
				int lastComma = inLine.lastIndexOf( "," );
				int prevComma = inLine.lastIndexOf( ",", lastComma-1 );
				int i;

				StringBuffer highDigits = new StringBuffer();
				StringBuffer lowDigits = new StringBuffer();
				// The digits between the second-to-last comma and the last comma form the high
				// byte. Everything after the last comma forms the low byte.
				for( i = prevComma+1; i < lastComma; i++ )
					highDigits.append( inLine.charAt(i) );
				for( i = lastComma+1; i <= lastIndex; i++ )
					lowDigits.append( inLine.charAt(i) );

				int highByte = Integer.parseInt( highDigits.toString() );   //throws NumberFormatException
				int lowByte  = Integer.parseInt( lowDigits.toString() );    //throws NumberFormatException

				sendStatus( "200 PORT command successful." );
				thePort = highByte * 256 + lowByte;

			} else {
				sendStatus( "501 Bad address." );
			}
			return thePort;
		}

		/**
		 * Listens on a system-chosen port with a backlog of 1, on the address the client reached
		 * us at. It announces that address and port, then blocks until the client opens the data
		 * connection. The listening socket is always closed, leaving only the accepted one. On an
		 * IOException it replies 425 and returns null, and STOR then falls back to active mode.
		 */
		private Socket handlePASV( String inParam )
		{
			ServerSocket theServerSocket = null;
			Socket theSocket = null;
			try
			{
				theServerSocket = new ServerSocket( 0, 1, _clientSocket.getLocalAddress() );   // 第1引数は、0を指定するとシステムによって自動的に使用可能なポートが選択される
				byte[] theAddress = theServerSocket.getInetAddress().getAddress();
				// An IPv6 address has 16 bytes, which the six-number 227 reply cannot express.
				if ( theAddress.length != 4 )
					throw new IOException( "Not an IPv4 address." );
				int thePort = theServerSocket.getLocalPort();

				// Division binds tighter than &, so port 5001 is sent as 19 and 137. Java bytes
				// are signed: an address byte of 192 is stored as -64, and -64 & 0xff gives 192
				// again.
				sendStatus( String.format("227 Entering passive mode (%d,%d,%d,%d,%d,%d).",
				// byte to int 変換の所で「& 0xff」をつけないとエラーになる
						theAddress[0] & 0xff,
						theAddress[1] & 0xff,
						theAddress[2] & 0xff,
						theAddress[3] & 0xff,
						thePort / 256 & 0xff,
						thePort & 0xff) );

				theSocket = theServerSocket.accept();
				// The data socket inherits the control connection's read timeout, so a stalled
				// upload ends as scan_Timeout.
				int theTimeOut = _clientSocket.getSoTimeout();
				if ( theTimeOut > 0 )  // getSoTimeout()は 0 に設定されたソケットタイムアウトを返すのは、タイムアウトが無効であることを意味する
				  theSocket.setSoTimeout( theTimeOut );
			}
			catch ( IOException e )
			{
			  sendStatus( "425 Can't open passive connection." );
			}
			finally
			{
				if ( theServerSocket != null ) {
					try {
					  // passive modeのソケットを閉じる
					  theServerSocket.close();
					}
					catch ( IOException e ) {
						e.printStackTrace();
					}
				}
			}
			return theSocket;
		}


		/**
		 * Only the reply differs between types; STOR copies the bytes unchanged whichever type was
		 * set.
		 */
		private void handleTYPE( String inParam )
		{
			String theType = inParam.toUpperCase();
			if ( theType.equals("A") || theType.equals("A N") ) {
				sendStatus( String.format( "200 Type set to %s.", theType ) );
			} else if ( theType.equals("I") || theType.equals("L 8") ) {
				sendStatus( String.format( "200 Type set to %s.", theType ) );
			} else {
				sendStatus( String.format( "504 Type %s not implemented.", theType ) );
			}
		}

		/**
		 * Only file structure is accepted.
		 */
		private void handleSTRU( String inParam )
		{
			String theStructure = inParam.toUpperCase();
			if ( theStructure.equals("F") ) {
				sendStatus( String.format( "200 Structure set to %s.", theStructure ) );
			} else {
				sendStatus( String.format( "504 Structure %s not implemented.", theStructure ) );
			}
		}

		/**
		 * Only stream mode is accepted, in which the end of an upload is marked by the client
		 * closing the data connection.
		 */
		private void handleMODE( String inParam )
		{
			String theMode = inParam.toUpperCase();
			if ( theMode.equals("S") ) {
				sendStatus( String.format( "200 Mode set to %s.", theMode ) );
			} else {
				sendStatus( String.format( "504 Mode %s not implemented.", theMode ) );
			}
		}


		/**
		 * Returns scan_failed when not logged in, for a bad path, when the file cannot be created,
		 * or when no data connection opens. Returns scan_Timeout if a data read times out. The 150
		 * reply goes out before the path is checked, so a client can receive 150 followed by 501.
		 */
		private eScanError handleSTOR( String inParam, String inHost, int inPort, Socket inPasvSocket )
		{
			eScanError result = eScanError.no_error;

			if ( _ftpSessionState != FtpSessionState.FSS_LOGGEDIN ) {
				sendStatus( 530, "STOR" );
				return eScanError.scan_failed;
			}

			sendStatus( "150 Opening data connection." );
			_transferring = true;

			// The client's path is first normalized to an absolute virtual path, then placed under
			// the root directory.
			String thePath = virtualPathWithFtpPath( inParam );
			if ( thePath == null ) {
				sendStatus( "501 Bad pathname." );
				result = eScanError.scan_failed;
			} else {
				thePath = realPathWithVirtualPath( thePath );

				// ファイルを作る
				FileOutputStream theFileOutputStream;
				Uri theImageUri;
				try {
						File theFileToWrite = new File( thePath );
						// createNewFile() returns false for a file that already exists.
						// FileOutputStream then truncates it, so uploading the same name again
						// overwrites the file.
						theFileToWrite.createNewFile();
					theFileOutputStream = new FileOutputStream( theFileToWrite );
					theImageUri = Uri.fromFile(theFileToWrite);
				}  catch (IOException e) {
					sendStatus( "550 Can't create file." );
					return eScanError.scan_failed;
				}

				// 転送する
				int theTotalBytes = 0;
				result = eScanError.no_error;

				// Removing the Uri here and adding it back after the transfer keeps one entry per
				// file, moved to the end. This works because Uri.fromFile of the same path
				// produces equal Uris.
				_scannedFiles.remove(theImageUri);
				// The number shown counts this file. With two other files already listed, the
				// message ends in "(3)".
				reportProgress( _context.getString(R.string.indicator_Scan_Transfer)  + "(" + (_scannedFiles.size()+1) + ")" );
				Socket theSocket = null;
				// A socket from PASV takes priority. Otherwise the server connects out to the
				// client's host on the port from the last PORT command.
				if ( inPasvSocket != null ) {
					theSocket = inPasvSocket;
				} else {
					try {
						theSocket = new Socket(inHost, inPort);
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
						result = eScanError.scan_failed;
					} catch (IOException e1) {
						e1.printStackTrace();
						result = eScanError.scan_failed;
					}
				}

				InputStream theInputStream = null;
				try {
					if (theSocket != null) {
						theInputStream = theSocket.getInputStream();
					} else {
						// Without a socket nothing is read, and the created file stays empty.
						result = eScanError.scan_failed;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					result = eScanError.scan_failed;
				}
				byte[] theBuffer = new byte[1024];
				try {
					if (theInputStream != null) {
						// ソケットから読み込んでそのまま写す
						for (;;) {
							// read() returns -1 only when the client closes the data connection,
							// which marks the end of the file.
							int theAmount = theInputStream.read(theBuffer);
							if (theAmount == -1)
								break;
							theFileOutputStream.write(theBuffer, 0, theAmount);
							theTotalBytes += theAmount;
						}
						sendStatus( String.format("226 %d bytes transferred.", theTotalBytes) );
					} /* if ( theInputStream != null ) */
				} catch(SocketTimeoutException e) {
					Log.v(TAG, "SocketTimeout " + e.toString());
					result = eScanError.scan_Timeout;
				} catch (IOException e) {
					Log.v(TAG, "IOException caught " + e.toString());
					result = eScanError.scan_failed;
				} finally {
					if ( theInputStream != null ) {
						try {
							theInputStream.close();
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					}
					try {
						theFileOutputStream.close();
					} catch ( IOException e ) {
						e.printStackTrace();
					}
					if ( theSocket != null ) {
						try {
							theSocket.close();
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					}
					_transferring = false;
				} /* try() theInputStream関連 */

				// Added whatever the transfer result, so the list holds every file this session
				// created.
				_scannedFiles.add( theImageUri );
			} /* if ( thePath == null ) */

			return result;
		}

		/**
		 * Sends 226 alone when no transfer is flagged. Otherwise it sends 426 then 226 and clears
		 * the flag.
		 */
		private void handleABOR( String inParam )
		{
			if ( !_transferring )
				sendStatus( "226 No transfer to abort." );
			else {
				sendStatus( "426 Transfer aborted." );
				sendStatus( "226 ABOR command successful." );
				_transferring = false;
			}
		}

		/**
		 * A directory is refused. A missing file makes delete() return false, giving 550. On
		 * success the file's Uri is also removed from the list.
		 */
		private void handleDELE( String inParam )
		{
			if ( _ftpSessionState != FtpSessionState.FSS_LOGGEDIN ) {
				sendStatus( 530, "DELE" );
				return;
			}
			String theVirtualPath = virtualPathWithFtpPath( inParam );
			if ( theVirtualPath == null )
				sendStatus( "501 Bad pathname." );
			else {
				String theRealPath = realPathWithVirtualPath( theVirtualPath );
				File theRealPathFile = new File( theRealPath );
				if ( theRealPathFile.exists() && theRealPathFile.isDirectory() )
					sendStatus( "550 Is a directory." );
				else {
					if ( theRealPathFile.delete() == false )
						sendStatus( "550 Can't remove file." );
					else {
						_scannedFiles.remove(Uri.fromFile(theRealPathFile));
						sendStatus( "250 DELE command successful." );
					}
				}
			}
		}

		/**
		 * The root is refused. File.delete() removes only an empty directory, so a non-empty one
		 * gives 550.
		 */
		private void handleRMD( String inParam )
		{
			if ( _ftpSessionState != FtpSessionState.FSS_LOGGEDIN ) {
				sendStatus( 530, "RMD" );
				return;
			}
			String theVirtualPath = virtualPathWithFtpPath( inParam );
			if ( theVirtualPath == null )
				sendStatus( "501 Bad pathname." );
			else if ( theVirtualPath.equals("/") )
				sendStatus( "550 Can't remove /." );
			else {
				String theRealPath = realPathWithVirtualPath( theVirtualPath );
				File theRealPathFile = new File( theRealPath );
				if ( theRealPathFile.exists() && !theRealPathFile.isDirectory() )
					sendStatus( "550 Not a directory." );
				else {
					if ( theRealPathFile.delete() == false )
						sendStatus( "550 Can't remove directory." );
					else
						sendStatus( "250 RMD command successful." );
				}
			}
		}

		/**
		 * mkdirs() also creates missing parent directories. It returns false if the directory
		 * already exists, so that case replies 550 and run() records scan_failed.
		 */
		private eScanError handleMKD( String inParam )
		{
			eScanError result;
			if ( _ftpSessionState != FtpSessionState.FSS_LOGGEDIN ) {
				sendStatus( 530, "MKD" );
				return eScanError.scan_failed;
			}
			String thePath = virtualPathWithFtpPath( inParam );
			if ( thePath == null ) {
				sendStatus( "501 Bad pathname." );
				result = eScanError.scan_failed;
			} else {
				String theRealPath = realPathWithVirtualPath( thePath ); 
				File theRealFile = new File( theRealPath ); 
				if ( !theRealFile.mkdirs() ) {
					sendStatus( "550 Can't create directory." );
					Log.v( TAG, "Fail to create \"" + theRealPath + "\"" );
					result = eScanError.scan_failed;
				} else {
					// Quotes inside the name are doubled in the 257 reply. For example, /a"b is
					// sent as "/a""b".
					String theQuoteDoubled = thePath.replace("\"", "\"\"");
					sendStatus( String.format("257 \"%s\" directory created.", theQuoteDoubled) );
					result = eScanError.no_error;
				}
			}
			return result;
		}

		/**
		 * A code not listed in the switch sends no reply at all.
		 */
		private void sendStatus( int inStatus, String inVerb )
		{
			switch ( inStatus )
			{
			case 200:
				sendStatus( "200 " + inVerb + " command successful." );
				break;
			case 202:
				sendStatus( "202 " + inVerb + " command not implemented." );
				break;
			case 500:
				sendStatus( "500 " + inVerb + " command not understood." );
				break;
			case 502:
				sendStatus( "502 " + inVerb + " command not implemented." );
				break;
			case 530:
				sendStatus( "530 Please login first." );
				break;
			case 550:
				sendStatus( "550 Access denied." );
				break;
			}
		}

		private void sendStatus( String inString )
		{
			Log.v( TAG, "<< " + inString );
			// println adds the platform line separator, which is "\n" on Android. The appended
			// "\r" makes each reply end in CRLF.
			_printWriter.println( inString + "\r" );
		}


		/**
		 * Backslashes become slashes. Each component is then applied onto a path that starts at
		 * "/": "." is skipped and ".." moves to the parent. For example, "sub\\.\\a.jpg" gives
		 * "/sub/a.jpg" and "a/../b" gives "/b". An empty string or "/" has no components and
		 * returns null, as does ".." from the root because getParent() of "/" is null.
		 */
		private String virtualPathWithFtpPath( String inString )
		{
			String normalized = inString.replace( "\\", "/" );

			String theFullPath = null;
			StringTokenizer theStringTokenizer = new StringTokenizer( normalized, "/" );
			while ( theStringTokenizer.hasMoreTokens() ) {
				String theComponent = theStringTokenizer.nextToken();

				if ( theComponent.equals("/") )
					theFullPath = "/";
				else {
					// 最初の文字が '/'ではなかったら、とりあえず人為的にこれを設定して処理継続
					if ( theFullPath == null )
						theFullPath = "/";

					if ( theComponent.equals(".") )
						;   // nothing to do
					else if ( theComponent.equals("..") ) {
						File theFile = new File(theFullPath);
						theFullPath = theFile.getParent();
					} else
						theFullPath = new File( theFullPath, theComponent ).getPath();
				}
			}

			return theFullPath;
		}

		/**
		 * "/" maps to the root itself. Any other path is appended, so with root "/data/scan",
		 * "/sub/a.jpg" becomes "/data/scan/sub/a.jpg".
		 */
		private String realPathWithVirtualPath( String inString )
		{
			return inString.equals("/") ? rootPath() : new File( rootPath(), inString).getPath();
		}

	}  /* class ClientSession */

	/**
	 * Called on the session thread, not on the thread that called start().
	 */
	public interface ReportProgressCallback
	{
		void reportProgress( String inMessage );
	}

	/**
	 * Polled on the session thread between commands.
	 */
	public interface IsCancelledCallback
	{
		boolean isCancelled();
	}


}

package moral;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
* Printer class via a port9100 connection.
*
* Port9100出力クラス。
*/
class CPort9100Print {
	private static final String TAG= "moral.CPort9100Print";
	private final String fAddress;

	CPort9100Print(final String address) {
		fAddress= address;
	}

	private void print(final OutputStream outputStream, final FileInputStream inputStream, final String pjlHeader) {
		try {
			// write(int) keeps only the low 8 bits, so this sends the single byte 0x1B (ESC) ahead
			// of the header.
			outputStream.write( 0x0000001B );
			// getBytes() encodes with the platform default charset.
			outputStream.write( pjlHeader.getBytes() );

			final byte[]	b= new byte[2048];
			int				readBytes;
			// Only readBytes are written, so a short last chunk is sent without padding.
			while((readBytes= inputStream.read(b, 0, b.length))!= -1) {
				outputStream.write(b, 0/*offset*/, readBytes);
			}
			outputStream.flush();
		}
		catch(IOException exception) {
			// Failures are only logged; the caller still closes both streams.
			Log.i(TAG, "print() failed: " + exception.getMessage());
		}
	}

	/**
	* Print the file via a port9100 connection.<br>
	* <br>
	* Opens the file and the port9100 socket, writes the file data to the socket and closes them.<br>
	* The work is done on a new thread.<br>
	*
	* Port9100にファイルを出力する。<br>
	* <br>
	* ソケット接続とファイルのオープンを行い、それらを閉じるまでの処理をこのメソッドで担う。<br>
	* 出力処理は新しいスレッドで実行される。<br>
	*
	* @param filePath
	* <br>
	* Source file path.<br>
	* <br>
	* ソースのファイルパス。<br>
	*
	* @param pjlHeader
	* <br>
	* Pjl header string.<br>
	* <br>
	* PJLヘッダ文字列。<br>
	*/
	void print(final String filePath, final String pjlHeader) {
		// This returns at once. Failures are only logged and never reported to the caller.
		new Thread(new Runnable(){   @Override public void run() {
			final OutputStream	outputStream;
			{	// Open the socket.
				try {
					outputStream= new Socket(fAddress, 9100).getOutputStream();
				}
				catch(IOException exception) {
					Log.e(TAG, "print() failed: " + exception.getMessage());
					return;
				}
			}

			{	// Open the file, write it to the socket and close the file.
				FileInputStream inputStream= null;
				try {
					inputStream= new FileInputStream(filePath);
				}
				catch (FileNotFoundException exception) {
					Log.i(TAG, "print() failed: " + exception.getMessage());
				}

				// When the file cannot be opened, the socket is still opened and closed with
				// nothing sent.
				if(inputStream != null) {
					print(outputStream, inputStream, pjlHeader);

					try {
						inputStream.close();
					}
					catch(IOException exception) {
						Log.i(TAG, "print() failed: " + exception.getMessage());
					}
				}
			}

			try {
				outputStream.close();
			}
			catch (IOException exception) {
				Log.i(TAG, "print() failed: " + exception.getMessage());
			}
		}}).start();
	}
};

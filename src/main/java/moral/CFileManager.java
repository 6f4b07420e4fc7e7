/*
 * Bridges to native code for fetching scanned images, cancelling retrieval or scheduled work, and
 * converting file formats. The Java wrappers turn File and JSON inputs into the plain strings the
 * native side takes. convertFileFormat passes directory paths and collects the per-page output
 * names in a list. retrieveImage builds one JSON parameter string from the request, the job
 * details and the timeouts read from CMoral.
 */
package moral;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CFileManager
{
	static	{
		// shared library loading
		System.loadLibrary( "gnustl_shared" );
		// Both libraries are loaded once, when the class is initialized, before any native method
		// here can run. The load order is kept as written.
		System.loadLibrary( "moral-jni" );
	}
	static native void	cancelRetrieving();
	static native void	cancelScheduled();
	/**
	 * Reports success as its return value and appends output names into the list it is given.
	 */
	private static native  boolean	convertFileFormat(
			String documentName,
			String directoryPath,
			String targetFileFormat,
			String targetDirectoryPath,
			List<String>	convertedFileTmpltNamePerPage
	);
	/**
	 * Returns the names the native converter appended to a fresh list, or null when it reports
	 * failure; an empty list still means success. Only the target path gets a trailing slash, so a
	 * target directory /data/out becomes /data/out/ while the source path is passed as is.
	 */
	static List<String>	convertFileFormat(
			String documentName,
			File currentFileDirectory,
			String targetFileFormat,
			File targetFileDirectory
	)
	{
		boolean result = false;
		List<String> convertedFileNamePerPage = new ArrayList<String>();
		String currentFileDirectoryPath = currentFileDirectory.getPath();
		String targetFileDirectoryPath = targetFileDirectory.getPath() + "/";
		result = convertFileFormat( documentName, currentFileDirectoryPath, targetFileFormat, targetFileDirectoryPath, convertedFileNamePerPage );
		if ( result == true )
		{
			return convertedFileNamePerPage;
		}
		else
		{
			return null;
		}
	}
	protected static  native boolean	retrieveImage(
			String retrieveImageParameter,
			int connectionTimeout,
			int transmissionTimeout,
			IFileStoreListener listener
	);
	static void	retrieveImage(
			String destinationIPAddressPort,
			String destination,
			int jobID,
			String jobToken,
			String scanProtocol,
			CTempDirectory tempDirectory,
			JSONObject JSONReqToRetImg,
			IFileStoreListener listener
	)
	{
		JSONObject retrieveImageParameterJSON = new JSONObject();
		try
		{
			// Both directory paths are made to end in a slash, so /sdcard/scan becomes
			// /sdcard/scan/, and a path that already ends in / is left unchanged. A missing
			// DestinationDirectoryPath or FileFormat key raises JSONException, which is rethrown
			// as IllegalArgumentException.
			String documentDirectoryPath = JSONReqToRetImg.getString( "DestinationDirectoryPath" );
			if ( !documentDirectoryPath.endsWith( "/" ) )
			{
				documentDirectoryPath = documentDirectoryPath + "/";
			}
			String tempDirectoryPath = tempDirectory.directory().getPath();
			if ( !tempDirectoryPath.endsWith( "/" ) )
			{
				tempDirectoryPath = tempDirectoryPath + "/";
			}
			retrieveImageParameterJSON.put( "TemporaryDirectory", tempDirectoryPath );
			retrieveImageParameterJSON.put( "DocumentDirectory", documentDirectoryPath );
			// FileName is optional and is copied only when the request contains it.
			if ( JSONReqToRetImg.has( CJsonKeys.FILE_NAME ) )
			{
				retrieveImageParameterJSON.put( CJsonKeys.FILE_NAME, JSONReqToRetImg.getString( CJsonKeys.FILE_NAME ) );
			}
			retrieveImageParameterJSON.put( "ScanFormat", scanProtocol );
			// The format is read with CFileFormat.KEY and written under the literal FileFormat
			// key; both are the same text.
			retrieveImageParameterJSON.put( "FileFormat", JSONReqToRetImg.getString( CFileFormat.KEY ) );
			retrieveImageParameterJSON.put( CJsonKeys.ADDRESS, destinationIPAddressPort );
			retrieveImageParameterJSON.put( CJsonKeys.DESTINATION, destination );
			retrieveImageParameterJSON.put( "JobID", jobID );
			retrieveImageParameterJSON.put( "JobToken", jobToken );
		}
		catch ( JSONException e )
		{
			CLog.e( e.getMessage(), e );
			throw new IllegalArgumentException( e );
		}
		String retrieveImageParameter = retrieveImageParameterJSON.toString();
		// the job token is kept out of the log
		retrieveImageParameterJSON.remove( "JobToken" );
		CLog.i( "retrieveImage parameters: " + retrieveImageParameterJSON.toString() );
		// Timeouts are read from the CMoral singleton at call time. The native boolean is not used
		// here, so results reach the caller only through listener.
		retrieveImage( retrieveImageParameter, CMoral.instance().connectionTimeoutInterval(), CMoral.instance().fileTransferTimeoutInterval(), listener );
	}
}

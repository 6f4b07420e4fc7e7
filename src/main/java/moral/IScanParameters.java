/*
 * Scan parameters with dedicated setters for input device, colour, file format, plex, size and
 * direction, resolution, and output file name and directory.
 */
package moral;

public interface IScanParameters extends IParameters
{
	/**
	 * Constant key and value strings; interface fields are implicitly public static final.
	 */
	String kKey_TransferProtocol = "TransferProtocol";
	String kTransferProtocol_FTP = "ftp";

	ESettingResult setInputDevice(String directoryPath_);
	ESettingResult setColorMode(String colorMode_);
	ESettingResult setFileFormat(String fileFormat_);
	ESettingResult setPlex(String plex_);
	ESettingResult setScanSizeAndDirection(String scanSize_, String scanDirection_);
	ESettingResult setResolution(String resolution_);
	ESettingResult setFileName(String fileName_);
	ESettingResult setDirectoryPath(String directoryPath_);
	ESettingResult setScanDirection(String scanDirection_);
	ESettingResult setScanSize(String scanSize_);
}

/*
 * Holds the JSON key names used across the package, so every producer and reader of the same JSON
 * spells each key identically.
 */
package moral;

public class CJsonKeys
{
	/**
	 * Keys named after document metadata: format list, times, page count, origin, medium size,
	 * colour settings, compression, resolution and thumbnail path.
	 */
	public static final String	AVAILABLE_FILE_FORMATS = "AvailableFileFormats";
	public static final String	COMPLETION_TIME = "CompletionTime";
	public static final String	NUMBER_OF_PAGES = "NumberOfPages";
	public static final String	CREATION_TIME = "CreationTime";
	public static final String	ORIGIN = "Origin";
	public static final String	OUTPUT_MEDIUM_SIZE = "OutputMediumSize";
	public static final String	COLOR_DEPTH = "ColorDepth";
	public static final String	COLOR_MODE = "ColorMode";
	public static final String	COLOR_SPACE = "ColorSpace";
	public static final String	COMPRESSION = "Compression";
	public static final String	RESOLUTION = "Resolution";
	public static final String	THUMBNAIL_IMAGE_PATH = "ThumbnailImagePath";	
	/**
	 * Credential keys for casual operators, key operators and mailbox passwords, most paired with
	 * a Required flag key.
	 */
	public static final String	CASUAL_OPERATOR_NAME = "CasualOperatorName";
	public static final String	CASUAL_OPERATOR_PASSWORD = "CasualOperatorPassword";
	public static final String	CASUAL_OPERATOR_DOMAIN_NAME = "CasualOperatorDomainName";
	public static final String	CASUAL_OPERATOR_DOMAIN_NAME_REQUIRED = "CasualOperatorDomainNameRequired";
	public static final String	CASUAL_OPERATOR_AUTHENTICATION_REQUIRED = "CasualOperatorAuthenticationRequired";
	public static final String	KEY_OPERATOR_NAME = "KeyOperatorName";
	public static final String	KEY_OPERATOR_PASSWORD = "KeyOperatorPassword";
	public static final String	KEY_OPERATOR_AUTHENTICATION_REQUIRED = "KeyOperatorAuthenticationRequired";
	public static final String	MAILBOX_PASSWORD = "MailboxPassword";
	public static final String	MAILBOX_PASSWORD_REQUIRED = "MailboxPasswordRequired";
	/**
	 * Range and availability keys, with separate integer and float minimum and maximum keys.
	 */
	public static final String	MAXIMUM_INT_VALUE = "MaximumIntValue";
	public static final String	MINIMUM_INT_VALUE = "MinimumIntValue";
	public static final String	AVAILABLE = "Available";
	public static final String	MAXIMUM_FLOAT_VALUE = "MaximumFloatValue";
	public static final String	MINIMUM_FLOAT_VALUE = "MinimumFloatValue";
	public static final String	LINE_NUMBER = "LineNumber";
	public static final String	DISCOVERY_FUNCTION = "DiscoveryFunction";
	public static final String	DESTINATION_USER_NAME = "DestinationUserName";
	public static final String	DESTINATION_PASSWORD = "DestinationPassword";
	public static final String	SOURCE = "Source";
	/**
	 * FILE_FORMAT has the same text as CFileFormat.KEY. CFileManager.retrieveImage reads and
	 * writes FileName through FILE_NAME.
	 */
	public static final String	DELETE_AFTER_GET = "DeleteAfterGet";
	public static final String	FILE_FORMAT = "FileFormat";
	public static final String	FILE_NAME = "FileName";
	public static final String	INPUT_DEVICE = "InputDevice";
	/**
	 * These constant names differ from their key text: MEDIUM_DIRECTION maps to Direction and
	 * MEDIUM_SIZE maps to Size, with no Medium prefix.
	 */
	public static final String	MEDIUM_DIRECTION = "Direction";
	public static final String	MEDIUM_SIZE = "Size";
	public static final String	MEDIUM_SIZE_AND_DIRECTION = "MediumSizeAndDirection";
	public static final String	NUMBER_UP = "NumberUp";
	public static final String	OFFSET = "Offset";
	public static final String	PLEX = "Plex";
	public static final String	HOST_NAME = "HostName";
	public static final String	PORT = "Port";
	public static final String	SCAN_PROTOCOL = "ScanProtocol";
	/**
	 * CFileManager.retrieveImage uses DESTINATION and ADDRESS as keys in the parameter JSON it
	 * passes to native code.
	 */
	public static final String	DESTINATION = "Destination";
	public static final String	TYPE = "Type";
	public static final String	NAME = "Name";
	public static final String	BOX_ID = "BoxID";
	/**
	 * Separate keys for a destination's IP address and port, distinct from the HostName and Port
	 * keys above.
	 */
	public static final String	DESTINATION_IP_ADDRESS = "DestinationIPAddress";
	public static final String	DESTINATION_PORT = "DestinationPort";
	public static final String	COLLATION = "Collation";
	public static final String	DOCUMENT_ID = "DocumentID";
	public static final String	ADDRESS = "Address";
	public static final String	PRIORITY = "Priority";
	public static final String	DIRECTORY_PATH = "DirectoryPath";
	public static final String	SERVICE_NAME = "ServiceName";
	public static final String	MANUFACTURER = "Manufacturer";
	public static final String	MODEL_NAME = "ModelName";
	public static final String	DEVICE_UUID = "DeviceUUID";
	public static final String	DISCONTINUOUS_STRINGS = "DiscontinuousStrings";
	public static final String	TRANSFER_PROTOCOL = "TransferProtocol";
	public static final String	OCR_LANGUAGE = "OCRLanguage";
	public static final String	TIME = "Time";
	
	public static final String	RESULT = "Result";
	public static final String	X_ADDRS = "XAddrs";
	/**
	 * The key text matches the java.net class names Inet4Address and Inet6Address.
	 */
	public static final String	INET4ADDRESS = "Inet4Address";
	public static final String	INET6ADDRESS = "Inet6Address";
	public static final String	MESSAGE = "Message";
}

/*
 * Print parameters, adding a file path setter to the common setters.
 */
package moral;

public interface IPrintParameters extends IParameters
{
	ESettingResult setFilePath(String directoryPath_);
}

package moral.sardine.logger;

/** Where the WebDAV client stand-in logs. */
public interface Logger {
	void debug(String message);
	void error(String message);
	void error(String message, Throwable throwable);
	void fatal(String message);
	void fatal(String message, Throwable throwable);
	void info(String message);
	void trace(String message);
	void warn(String message);
	void warn(String message, Throwable throwable);
}

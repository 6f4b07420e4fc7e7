package moral.sardine.logger;

/** Holds the Logger of the WebDAV client stand-in; none until setLogger. */
public final class LoggerFactory {
	private static volatile Logger sLogger = null;

	private LoggerFactory() {}

	public static void setLogger(final Logger logger) {
		sLogger = logger;
	}

	public static Logger getLogger() {
		return sLogger;
	}
}

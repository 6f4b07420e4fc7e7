package moral;

import com.selnenia.documenthub.BuildConfig;

/**
 * The build type of the app that holds this library. Logging is on only in debug builds.
 */
final class CBuildConfig {
	private static final CBuildConfig INSTANCE = new CBuildConfig();

	private CBuildConfig() {}

	static CBuildConfig instance() {
		return INSTANCE;
	}

	boolean isDebug() {
		return BuildConfig.DEBUG;
	}
}

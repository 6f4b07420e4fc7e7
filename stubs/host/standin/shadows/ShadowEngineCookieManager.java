package standin.shadows;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCookieManager;

/**
 * Stand-in for the WebView engine's cookie store: Robolectric's, except that setting a null cookie
 * value is ignored, as the engine does (Robolectric's own store throws on it).
 */
@Implements(CookieManager.class)
public class ShadowEngineCookieManager extends ShadowCookieManager {
	private static RoboCookieManager instance;

	@Implementation
	protected static CookieManager getInstance() {
		if (instance == null) {
			instance = new RoboCookieManager() {
				@Override
				public void setCookie(String url, String value) {
					if (value != null) {
						super.setCookie(url, value);
					}
				}
			};
		}
		return instance;
	}

	@Resetter
	public static void reset() {
		instance = null;
	}
}

package moral;

import java.util.List;

import org.json.JSONArray;

/**
 * Turns Java values into the JSON the JavaScript side takes.
 */
final class CSerializerForJavaScript {
	private CSerializerForJavaScript() {}

	/**
	 * A null list gives an empty array.
	 */
	static JSONArray serialize(final List<String> list) {
		final JSONArray array = new JSONArray();
		if (list != null) {
			for (final String s : list) {
				array.put(s);
			}
		}
		return array;
	}
}

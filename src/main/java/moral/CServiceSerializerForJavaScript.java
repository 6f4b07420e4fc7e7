/*
 * Turns discovered-device information into JSON text. toJSONObject builds one object with IPv4 and
 * IPv6 addresses, the device UUID and the XAddrs array, and the serialize overloads wrap it for a
 * single device, an array of devices, or a list that mixes devices with plain strings.
 */
package moral;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CServiceSerializerForJavaScript
{
  private CServiceSerializerForJavaScript()
  {
  }

  /**
   * Strings are copied as they are and devices become objects; any other element type throws, and
   * an empty list gives "[]".
   */
  static String serialize(final List<?> list)
  {
    final JSONArray array = new JSONArray();

    for (final Object object : list) {
      if (object instanceof String) {
        array.put(object);
      } else if (object instanceof CWSDiscoveredDeviceInformation) {
        array.put(toJSONObject((CWSDiscoveredDeviceInformation)object));
      } else {
        throw new IllegalArgumentException("Element type of list is not supported.");
      }
    }

    return array.toString();
  }

  static String serialize(final CWSDiscoveredDeviceInformation device)
  {
    return toJSONObject(device).toString();
  }

  static String serialize(final CWSDiscoveredDeviceInformation[] devices)
  {
    final JSONArray array = new JSONArray();

    for (final CWSDiscoveredDeviceInformation device : devices) {
      array.put(toJSONObject(device));
    }

    return array.toString();
  }

  /**
   * A JSONException while filling the object becomes IllegalArgumentException.
   */
  private static JSONObject toJSONObject(final CWSDiscoveredDeviceInformation device)
  {
    final JSONObject object = new JSONObject();

    try {
      object.put("Inet4Address", device.inet4Address());
      object.put("Inet6Address", device.inet6Address());
      object.put("DeviceUUID", device.deviceUUID());
      object.put("XAddrs", new JSONArray(device.xAddrs()));
    } catch (JSONException e) {
      CLog.e(e.getMessage(), e);
      throw new IllegalArgumentException(e);
    }

    return object;
  }
}

/*
 * Parses a capability JSON object whose keys each map to an array of allowed strings, wrapping
 * each array in CSettableValues. Size values that carry an "SEF" or "LEF" suffix are split:
 * distinct bare sizes go into mScanSizes and distinct suffixes into a generated "Direction" entry.
 * The map keeps the original combined "Size" list for isSettable, while settableValues returns the
 * split list for "Size" and null for any key that is absent.
 */
package moral;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CScannerCapability implements IScannerCapability
{
  /**
   * Sizes with suffixes removed, e.g. "A4LEF", "A4SEF", "Auto" becomes "A4", "Auto".
   */
  private ISettableValues mScanSizes;
  private HashMap<String, ISettableValues> mSettableValues;

  /**
   * Linear search used to keep the generated arrays free of duplicates; a non-string element
   * raises IllegalArgumentException.
   */
  static private boolean contains(final JSONArray array, final String s)
  {
    boolean result = false;
    for (int i = 0; i < array.length(); ++i) {
      boolean found;
      try {
        found = array.getString(i).equals(s);
      } catch (JSONException e) {
        CLog.e(e.getMessage(), e);
        throw new IllegalArgumentException(e);
      }
      if (found) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Any JSON error, including a key whose value is not an array, becomes IllegalArgumentException;
   * a "Size" key is expected.
   */
  CScannerCapability(final String capability)
  {
    assert capability != null;
    try {
      final JSONObject capability_obj = new JSONObject(capability);

      mSettableValues = new HashMap<String, ISettableValues>();
      for (final Iterator<String> keys = capability_obj.keys(); keys.hasNext();) {
        final String key = keys.next();
        final ISettableValues value = new CSettableValues(key, capability_obj.getJSONArray(key));

        mSettableValues.put(key, value);
      }
      assert mSettableValues.containsKey("Size");
      final ISettableValues scanSize = mSettableValues.get("Size");
      final JSONArray newScanSizeArray = new JSONArray();
      final JSONArray newDirectionArray = new JSONArray();
      // 方向付きのサイズ値をサイズと方向に分ける
      for (int i = 0; i < scanSize.numberOfDiscontinuousValues(); ++i) {
        final String scanSizeWithDirection = scanSize.discontinuousValue(i);
        String scanSizeWithoutDirection;
        String direction;
        // "SEF" is checked first, then "LEF" on the remainder; each cut is at the first
        // occurrence, so "A4SEF" yields size "A4" with direction "SEF".
        final int indexOfSef = scanSizeWithDirection.indexOf("SEF");
        if (indexOfSef != -1) {
          direction = "SEF";
          if (contains(newDirectionArray, direction) == false) {
            newDirectionArray.put(direction);
          }
          scanSizeWithoutDirection = scanSizeWithDirection.substring(0, indexOfSef);
        } else {
          scanSizeWithoutDirection = scanSizeWithDirection;
        }
        final int indexOfLef = scanSizeWithoutDirection.indexOf("LEF");
        if (indexOfLef != -1) {
          direction = "LEF";
          if (contains(newDirectionArray, direction) == false) {
            newDirectionArray.put(direction);
          }
          scanSizeWithoutDirection = scanSizeWithoutDirection.substring(0, indexOfLef);
        }
        if (contains(newScanSizeArray, scanSizeWithoutDirection) == false) {
          newScanSizeArray.put(scanSizeWithoutDirection);
        }
      }
      // Put after parsing, so it replaces any "Direction" key from the input; it is empty when no
      // size has a suffix, which validate treats as zero directions.
      mSettableValues.put("Direction", new CSettableValues("Direction", newDirectionArray));
      mScanSizes = new CSettableValues("Size", newScanSizeArray);
    } catch (JSONException e) {
      CLog.e(e.getMessage(), e);
      throw new IllegalArgumentException(e);
    }
  }

  // @see IScannerCapability#colorModes
  @Override
  public ISettableValues colorModes()
  {
    return settableValues("ColorMode");
  }

  // @see IScannerCapability#fileFormats
  @Override
  public ISettableValues fileFormats()
  {
    return settableValues("FileFormat");
  }

  // @see IScannerCapability#hasSettableValues
  @Override
  public boolean hasSettableValues(final String key)
  {
    if (key == null) {
      CLog.e("key is null");
      throw new NullPointerException("key is null");
    }
    return mSettableValues.containsKey(key);
  }

  // @see IScannerCapability#inputDevices
  @Override
  public ISettableValues inputDevices()
  {
    return settableValues("InputDevice");
  }

  // @see IScannerCapability#isSettable
  @Override
  public boolean isSettable(final String scanSize, final String direction)
  {
    if (scanSize == null) {
      CLog.e("scanSize is null");
      throw new NullPointerException("scanSize is null");
    }
    // Uses the combined list; with a null direction the bare size itself must appear there.
    final ISettableValues scanSizeWithDirections = mSettableValues.get("Size");
    return scanSizeWithDirections.contains(direction != null ? scanSize.concat(direction) : scanSize);
  }

  // @see IScannerCapability#keys
  @Override
  public Iterator<String> keys()
  {
    return mSettableValues.keySet().iterator();
  }

  // @see IScannerCapability#plexes
  @Override
  public ISettableValues plexes()
  {
    return settableValues("Plex");
  }

  // @see IScannerCapability#resolutions
  @Override
  public ISettableValues resolutions()
  {
    return settableValues("Resolution");
  }

  // @see IScannerCapability#scanDirections
  @Override
  public ISettableValues scanDirections()
  {
    return settableValues("Direction");
  }

  // @see IScannerCapability#scanSizes
  @Override
  public ISettableValues scanSizes()
  {
    return settableValues("Size");
  }

  // @see IScannerCapability#settableValues
  @Override
  public ISettableValues settableValues(final String key)
  {
    if (key == null) {
      CLog.e("key is null");
      throw new NullPointerException("key is null");
    }
    // "Size" passes hasSettableValues because the combined list stays in the map, but the split
    // list is returned.
    return hasSettableValues(key) == false ? null
      : key.equals("Size") ? mScanSizes
      : mSettableValues.get(key);
  }
}

/*
 * Collects scan settings as string entries in one JSON object, checking each value against the
 * capability's settable values or, when there is no capability, against the static isValid method
 * of the matching value class. Size and direction are held in two fields and merged into a single
 * "Size" entry only when the pair is accepted, while the other setters write their own key
 * directly. InputDevice "Platen" and a two-sided Plex ("Duplex" or "Tumble") block each other, so
 * whichever is set second gets eConflictedValue. validate fills unset keys that have exactly one
 * possible value and then requires every mandatory key; toJSONText returns the resulting text.
 */
package moral;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class CScanParameters implements IScanParameters
{
  static final String kKey_FileName = "FileName";
  static final String kKey_DestinationDirectoryPath = "DestinationDirectoryPath";

  private final static String kKey_Destination = "Destination";

  /**
   * Written under "Destination" together with the directory path, so that both mandatory keys are
   * present once a writable directory is accepted.
   */
  private final static String kDestination_Self = "Self";

  /**
   * validate returns false if any of these is absent or null; FileName is not required, and
   * direction has no key of its own because it is merged into "Size".
   */
  private final static String[] mandatoryKeys =
  {
    "Size",
    "InputDevice",
    "Plex",
    "ColorMode",
    "Resolution",
    "FileFormat",
    "Destination",
    "DestinationDirectoryPath",
  };

  /**
   * When null, each setter falls back to the static isValid check of the value class (CColorMode,
   * CPlex and so on).
   */
  private final IScannerCapability mCapability;
  private final JSONObject mParameters;
  /**
   * Last accepted size and direction requests; either can be stored without a "Size" entry being
   * written, so a later call with the other half can complete the pair.
   */
  private String mScanSize = null;
  private String mScanDirection = null;

  /**
   * Returns null for an absent key; a value that cannot be read as a string surfaces as
   * IllegalArgumentException.
   */
  private String getParameter(final String key)
  {
    try {
      return mParameters.has(key) ? mParameters.getString(key) : null;
    } catch (JSONException e) {
      CLog.e(e.getMessage(), e);
      throw new IllegalArgumentException(e);
    }
  }

  private void setParameter(final String key, final String value)
  {
    try {
      mParameters.put(key, value);
    } catch (JSONException e) {
      CLog.e(e.getMessage(), e);
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Writes "Size" and returns eOK only when the pair is usable; eInvalidValue means a value is
   * unknown, and eConflictedValue means the size is missing or cannot be combined with the
   * direction. Without a capability, ("A4","LEF") writes "A4LEF", ("Auto",null) writes "Auto", and
   * ("Auto","LEF") or ("A4",null) conflict.
   */
  private IParameters.ESettingResult setScanSizeAndDirectionInternal(final String scanSize,
                                                                      final String scanDirection)
  {
    IParameters.ESettingResult result = IParameters.ESettingResult.eInvalidValue;
    if (mCapability == null) {
      if ((scanSize != null && !CMediumSize.isValid(scanSize))
        || (scanDirection != null && !CMediumDirection.isValid(scanDirection)))
      {
        result = IParameters.ESettingResult.eInvalidValue;
      } else if (scanSize == null) {
        result = IParameters.ESettingResult.eConflictedValue;
      } else if (scanSize.equals("Auto") || scanSize.equals("Mixed")) {
        if (scanDirection == null) {
          setParameter("Size", scanSize);
          result = IParameters.ESettingResult.eOK;
        } else {
          result = IParameters.ESettingResult.eConflictedValue;
        }
      } else if (scanDirection == null) {
        result = IParameters.ESettingResult.eConflictedValue;
      } else {
        setParameter("Size", scanSize + scanDirection);
        result = IParameters.ESettingResult.eOK;
      }
    } else {
      if ((scanSize != null && mCapability.scanSizes().contains(scanSize) == false)
        || (scanDirection != null && mCapability.scanDirections().contains(scanDirection) == false))
      {
        result = IParameters.ESettingResult.eInvalidValue;
      } else if (scanSize == null) {
        result = IParameters.ESettingResult.eConflictedValue;
      } else if (mCapability.isSettable(scanSize, scanDirection) == false) {
        result = IParameters.ESettingResult.eConflictedValue;
      } else {
        setParameter("Size", scanDirection == null ? scanSize : scanSize + scanDirection);
        result = IParameters.ESettingResult.eOK;
      }
    }
    return result;
  }

  /**
   * <code>CScanParameters</code>の各設定項目を巡回的に変更した場合に
   * 整合性を担保するためには、変更可能な値の情報が必要となる。<br/>
   * そのため、変更可能な値の情報を提供する<code>IScannerCapability</code>
   * が動作対象となるスキャナに対して提供されているのであれば、
   * それを利用してインスタンスを生成する。
   * @param capability 動作対象のスキャナの機能情報
   */
  CScanParameters(final IScannerCapability capability)
  {
    assert capability != null;
    mCapability = capability;
    // Starts empty, so validate fails until every mandatory key has been set or auto-filled.
    mParameters = new JSONObject();
  }

  /**
   * null removes the key and succeeds; an unknown value throws IllegalArgumentException instead of
   * returning eInvalidValue. The setters for file format, input device, plex and resolution follow
   * the same pattern.
   */
  @Override
  public synchronized ESettingResult setColorMode(final String colorMode)
  {
    IParameters.ESettingResult result;

    if (colorMode == null) {
      mParameters.remove("ColorMode");
      result = IParameters.ESettingResult.eOK;
    } else {
      final ISettableValues colorModes = (mCapability == null) ? null : mCapability.colorModes();

      if (colorModes == null) {
        if (!CColorMode.isValid(colorMode)) {
          throw new IllegalArgumentException("illegal parameter for setColorMode(): " + colorMode);
        }
      } else if (colorModes.contains(colorMode) == false) {
        throw new IllegalArgumentException("illegal parameter for setColorMode() : " + colorMode);
      }
      setParameter("ColorMode", colorMode);
      result = IParameters.ESettingResult.eOK;
    }

    return result;
  }

  @Override
  public synchronized ESettingResult setDirectoryPath(final String directory_path)
  {
    IParameters.ESettingResult result;

    // null clears both destination entries; a non-null path must be an existing writable directory
    // at call time, otherwise eInvalidValue is returned and earlier values stay.
    if (directory_path == null) {
      mParameters.remove(kKey_Destination);
      mParameters.remove(kKey_DestinationDirectoryPath);

      result = IParameters.ESettingResult.eOK;
    } else {
      final File file = new File(directory_path);

      if (file.exists() && file.isDirectory() && file.canWrite()) {
        // 指定されたパスが存在し、かつ書き込み可能なディレクトリであれば。
        setParameter(kKey_Destination, kDestination_Self);
        setParameter(kKey_DestinationDirectoryPath, directory_path);
        result = IParameters.ESettingResult.eOK;
      } else {
        result = IParameters.ESettingResult.eInvalidValue;
      }
    }

    return result;
  }

  /**
   * @see IParameters#setFileFormat
   */
  @Override
  public synchronized IParameters.ESettingResult setFileFormat(final String fileFormat)
  {
    IParameters.ESettingResult result;

    if (fileFormat == null) {
      mParameters.remove("FileFormat");
      result = IParameters.ESettingResult.eOK;
    } else {
      final ISettableValues fileFormats = (mCapability == null) ? null : mCapability.fileFormats();

      if (fileFormats == null) {
        if (!CFileFormat.isValid(fileFormat)) {
          throw new IllegalArgumentException(
            "illegal parameter for setFileFormat(): " + fileFormat);
        }
      } else if (fileFormats.contains(fileFormat) == false) {
        throw new IllegalArgumentException(
          "illegal parameter for setFileFormat() : " + fileFormat);
      }
      setParameter("FileFormat", fileFormat);
      result = IParameters.ESettingResult.eOK;
    }

    return result;
  }

  /**
   * A name containing any of < > : * ? / \ | or a double quote gets eInvalidValue rather than an
   * exception; an empty string passes the check.
   */
  @Override
  public synchronized ESettingResult setFileName(final String file_name)
  {
    IParameters.ESettingResult result;

    if (file_name == null) {
      mParameters.remove(kKey_FileName);
      result = IParameters.ESettingResult.eOK;
    } else if (file_name.matches(".*[<>:*?/\\\\|\"].*")) {
      //"."自体も"/"以外は有効なのでチェック対象外
      result = IParameters.ESettingResult.eInvalidValue;
    } else {
      setParameter(kKey_FileName, file_name);
      result = IParameters.ESettingResult.eOK;
    }

    return result;
  }

  /**
   * スキャンパラメータに対して実数値を設定する。<br/>
   * このクラスでは実数値のスキャンパラメータを持たないため、<br/>
   * 値に拘わらず<code>IllegalArgumentException</code>が送出される。
   * @param key スキャンパラメータのキー
   * @param value スキャンパラメータの値
   * @return 常に<code>IllegalArgumentException</code>が送出される
   * @throws IllegalArgumentException 常に送出される
   */
  @Override
  public synchronized IParameters.ESettingResult setFloatParameter(final String key, final float value)
  {
    throw new IllegalArgumentException(key + " is not an float value.");
  }

  @Override
  public synchronized ESettingResult setInputDevice(final String inputDevice)
  {
    IParameters.ESettingResult result;

    if (inputDevice == null) {
      mParameters.remove("InputDevice");
      result = IParameters.ESettingResult.eOK;
    } else {
      final ISettableValues inputDevices = (mCapability == null) ? null : mCapability.inputDevices();

      if (inputDevices == null) {
        if (!CInputDevice.isValid(inputDevice)) {
          throw new IllegalArgumentException(
            "illegal parameter for setInputDevice(): " + inputDevice);
        }
      } else if (inputDevices.contains(inputDevice) == false) {
        throw new IllegalArgumentException(
          "illegal parameter for setInputDevice() : " + inputDevice);
      }

      // The conflict check runs after validation, so an unknown device still throws first; on
      // conflict the stored InputDevice is left unchanged.
      if (inputDevice.equals("Platen")) {
        final String s = getParameter("Plex");

        if (s != null && (s.equals("Duplex") || s.equals("Tumble"))) {
          return IParameters.ESettingResult.eConflictedValue;
        }
      }
      setParameter("InputDevice", inputDevice);
      result = IParameters.ESettingResult.eOK;
    }

    return result;
  }

  /**
   * スキャンパラメータに対して整数値を設定する。<br/>
   * このクラスでは整数値のスキャンパラメータを持たないため、<br/>
   * 値に拘わらず<code>IllegalArgumentException</code>が送出される。
   * @param key スキャンパラメータのキー
   * @param value スキャンパラメータの値
   * @return 常に<code>IllegalArgumentException</code>が送出される
   * @throws IllegalArgumentException 常に送出される
   */
  @Override
  public synchronized IParameters.ESettingResult setIntParameter(final String key, final int value)
  {
    throw new IllegalArgumentException(key + " is not an integer value.");
  }

  @Override
  public synchronized ESettingResult setPlex(final String plex)
  {
    IParameters.ESettingResult result;

    if (plex == null) {
      mParameters.remove("Plex");
      result = IParameters.ESettingResult.eOK;
    } else {
      final ISettableValues plexes = (mCapability == null) ? null : mCapability.plexes();

      if (plexes == null) {
        if (!CPlex.isValid(plex)) {
          throw new IllegalArgumentException("illegal parameter for setPlex(): " + plex);
        }
      } else if (plexes.contains(plex) == false) {
        throw new IllegalArgumentException("illegal parameter for setPlex() : " + plex);
      }

      // Mirrors setInputDevice: a two-sided plex is refused while the device is "Platen".
      if (plex.equals("Duplex") || plex.equals("Tumble")) {
        final String s = getParameter("InputDevice");

        if (s != null && s.equals("Platen")) {
          return IParameters.ESettingResult.eConflictedValue;
        }
      }
      setParameter("Plex", plex);
      result = IParameters.ESettingResult.eOK;
    }

    return result;
  }

  @Override
  public synchronized ESettingResult setResolution(final String resolution)
  {
    IParameters.ESettingResult result;

    if (resolution == null) {
      mParameters.remove("Resolution");
      result = IParameters.ESettingResult.eOK;
    } else {
      final ISettableValues resolutions = (mCapability == null) ? null : mCapability.resolutions();

      if (resolutions == null) {
        if (!CResolution.isValid(resolution)) {
          throw new IllegalArgumentException(
            "illegal parameter for setResolution(): " + resolution);
        }
      } else if (resolutions.contains(resolution) == false) {
        throw new IllegalArgumentException(
          "illegal parameter for setResolution() : " + resolution);
      }
      setParameter("Resolution", resolution);
      result = IParameters.ESettingResult.eOK;
    }

    return result;
  }

  // @see IParameters#setScanDirection
  @Override
  public synchronized IParameters.ESettingResult setScanDirection(final String scanDirection)
  {
    IParameters.ESettingResult result;

    // Clearing removes "Size" only when a direction was stored, so a size-only entry such as
    // "Auto" survives.
    if (scanDirection == null) {
      if (this.mScanDirection != null) {
        mParameters.remove("Size");
        this.mScanDirection = null;
      }
      result = IParameters.ESettingResult.eOK;
    } else {
      result = setScanSizeAndDirectionInternal(mScanSize, scanDirection);
      if (result == IParameters.ESettingResult.eOK) {
        this.mScanDirection = scanDirection;
      } else if (result == IParameters.ESettingResult.eConflictedValue && mScanSize == null) {
        this.mScanDirection = scanDirection;
        result = IParameters.ESettingResult.eOK;
      }
    }

    return result;
  }

  @Override
  public synchronized ESettingResult setScanSize(final String scanSize)
  {
    IParameters.ESettingResult result;

    // Clears the size and the "Size" entry but keeps any stored direction.
    if (scanSize == null) {
      mParameters.remove("Size");
      this.mScanSize = null;
      result = IParameters.ESettingResult.eOK;
    } else {
      result = setScanSizeAndDirectionInternal(scanSize, mScanDirection);
      if (result == IParameters.ESettingResult.eOK) {
        this.mScanSize = scanSize;
      } else if (result == IParameters.ESettingResult.eConflictedValue && mScanDirection == null) {
        this.mScanSize = scanSize;
        result = IParameters.ESettingResult.eOK;
      }
    }

    return result;
  }

  @Override
  public synchronized ESettingResult setScanSizeAndDirection(final String scanSize, final String scanDirection)
  {
    IParameters.ESettingResult result;

    // A null size clears both fields even when a direction is passed.
    if (scanSize == null) {
      mParameters.remove("Size");
      this.mScanSize = null;
      this.mScanDirection = null;
      result = IParameters.ESettingResult.eOK;
    } else {
      result = setScanSizeAndDirectionInternal(scanSize, scanDirection);
      // Fields change only on eOK; unlike the single setters, conflicts are returned as they are.
      if (result == IParameters.ESettingResult.eOK) {
        this.mScanSize = scanSize;
        this.mScanDirection = scanDirection;
      }
    }

    return result;
  }

  // @see IParameters#setStringParameter
  @Override
  public synchronized IParameters.ESettingResult setStringParameter(final String key, final String value)
  {
    IParameters.ESettingResult result;

    if (key == null) {
      CLog.e("key is null");
      throw new NullPointerException("key is null");
    }
    // "Direction" is routed here although it is not a JSON key; FileName and the directory path
    // are not reachable through this method and throw as unsupported.
    if (key.equals("Size")) {
      result = setScanSize(value);
    } else if (key.equals("Direction")) {
      result = setScanDirection(value);
    } else if (key.equals("InputDevice")) {
      result = setInputDevice(value);
    } else if (key.equals("Plex")) {
      result = setPlex(value);
    } else if (key.equals("ColorMode")) {
      result = setColorMode(value);
    } else if (key.equals("Resolution")) {
      result = setResolution(value);
    } else if (key.equals("FileFormat")) {
      result = setFileFormat(value);
    } else {
      throw new IllegalArgumentException("unsupported key : " + key);
    }

    return result;
  }

  /**
   * Only the JSON entries are included; a size or direction held only in the fields does not
   * appear.
   */
  synchronized String toJSONText()
  {
    return mParameters.toString();
  }

  // @see IParameters#validate
  @Override
  public synchronized boolean validate()
  {
    // スキャンサイズ
    if (mParameters.isNull("Size") && mCapability != null) {
      // Size is filled only when the capability lists exactly one bare size: with zero directions
      // the size alone is set, with one direction the pair is set, and with more it stays unset.
      if (mCapability.scanSizes().numberOfDiscontinuousValues() == 1) {

        // スキャン原稿方向
        if (mCapability.scanDirections().numberOfDiscontinuousValues() == 0) {
          setScanSize(mCapability.scanSizes().discontinuousValue(0));
        } else if (mCapability.scanDirections().numberOfDiscontinuousValues() == 1) {
          setScanSizeAndDirection(mCapability.scanSizes().discontinuousValue(0),
            mCapability.scanDirections().discontinuousValue(0));
        }
      }
    }

    // 入力デバイス
    if (mParameters.isNull("InputDevice") && mCapability != null) {
      if (mCapability.inputDevices().numberOfDiscontinuousValues() == 1) {
        setInputDevice(mCapability.inputDevices().discontinuousValue(0));
      }
    }

    // 片面／両面
    if (mParameters.isNull("Plex")) {
      // A single listed plex wins; otherwise "Simplex" is the default when there is no capability
      // or the capability allows it.
      if (mCapability != null && mCapability.plexes().numberOfDiscontinuousValues() == 1) {
        setPlex(mCapability.plexes().discontinuousValue(0));
      } else if (mCapability == null || mCapability.plexes().contains("Simplex")) {
        setPlex("Simplex");
      }
    }

    // 色モード
    if (mParameters.isNull("ColorMode") && mCapability != null) {
      if (mCapability.colorModes().numberOfDiscontinuousValues() == 1) {
        setColorMode(mCapability.colorModes().discontinuousValue(0));
      }
    }

    // 解像度
    if (mParameters.isNull("Resolution") && mCapability != null) {
      if (mCapability.resolutions().numberOfDiscontinuousValues() == 1) {
        setResolution(mCapability.resolutions().discontinuousValue(0));
      }
    }

    // ファイルフォーマット
    if (mParameters.isNull("FileFormat") && mCapability != null) {
      if (mCapability.fileFormats().numberOfDiscontinuousValues() == 1) {
        setFileFormat(mCapability.fileFormats().discontinuousValue(0));
      }
    }

    // 受領側パラメータ必須項目チェック
    for (int i = 0; i < mandatoryKeys.length; ++i) {
      if (mParameters.isNull(mandatoryKeys[i])) {
        CLog.e(
          "CScanParameters.validate() failed. Following parameter is missing: " + mandatoryKeys[i]);
        return false;
      }
    }

    return true;
  }
}

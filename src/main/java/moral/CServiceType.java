package moral;

/**
 * サービス種類を定義する。<br/>
 * このクラスでは次の各種<code>String</code>定数値を提供する。
 * <ul>
 *   <li><code>@link #PRINT</code></li>
 *   <li><code>@link #SCAN</code></li>
 *   <li><code>@link #RETRIEVE_DOCUMENT_FROM_MAILBOX</code></li>
 * </ul>
 */
public final class CServiceType
{
  private CServiceType()
  {
  }

  /**
   * 印刷をサービス種類とすることを表す定数。
   */
  public final static String PRINT = "Print";

  /**
   * スキャンをサービス種類とすることを表す定数。
   */
  public final static String SCAN = "Scan";

  /**
   * メールボックスをサービス種類とすることを表す定数。
   */
  public final static String RETRIEVE_DOCUMENT_FROM_MAILBOX = "Mailbox";

  /**
   * <code>String</code>型パラメータ<code>serviceType</code>が、
   * このクラスで定義される各種定数の表す値か否か判定する。
   * @param serviceType 判定したい<code>String</code>値パラメータ
   * @return <code>serviceType</code>が<code>null</code>、または
   * このクラスで定義される各種定数の表す値であれば<code>true</code>、それ以外の値であれば<code>false</code>
   */
  public static boolean isValid(final String serviceType)
  {
    // Null counts as valid. Any other value must equal one of the three constants exactly, with
    // case mattering.
    return serviceType == null
      || serviceType.equals(SCAN)
      || serviceType.equals(PRINT)
      || serviceType.equals(RETRIEVE_DOCUMENT_FROM_MAILBOX);
  }
}

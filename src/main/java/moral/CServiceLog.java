package moral;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サービスログを処理するヘルパークラス。
 */
public class CServiceLog
{
  /**
   * ジョブが正常に完了できなかったことを表す定数。
   */
  public static final String FAILED = "Failed";

  /**
   * ジョブが正常に完了したことを表す定数。
   */
  public static final String COMPLETED = "Completed";

  /**
   * ジョブが中断されたことを表す定数。
   */
  public static final String ABORTED = "Aborted";

  /**
   * ジョブの状態が不明であることを表す定数。
   */
  public static final String UNKNOWN = "Unknown";

  private JSONObject fLog;

  // @cond JAVA

  CServiceLog(final String log)
  {
    // Text that is not a JSON object is rethrown as IllegalArgumentException.
    try {
      fLog = new JSONObject(log);
    } catch (JSONException e) {
      CLog.e(e.getMessage(), e);
      throw new IllegalArgumentException(e);
    }
  }

  // @endcond

  private String getString(final String key)
  {
    // A missing or unreadable key yields an empty string, never an exception.
    String value = "";
    try {
      value = fLog.getString(key);
    } catch (JSONException e) {
    }
    return value;
  }

  /**
   * 操作が完了した日時の文字列を返す。
   * @return 操作が完了した日時の文字列
   */
  public String completionTime()
  {
    return getString("CompletionTime");
  }

  /**
   * 発信先デバイスを表す文字列を返す。
   * @return 発信先デバイスを表す文字列
   */
  public String destination()
  {
    return getString("Destination");
  }

  /**
   * 結果を表す文字列を返す。
   * このライブラリでは、可能な結果を表す文字列は次の<code>String</code>定数である。定数の詳細はそれぞれのドキュメントを参照すること。
   * <ul>
   *   <li><code>@link #COMPLETED</code></li>
   *   <li><code>@link #ABORTED</code></li>
   *   <li><code>@link #FAILED</code></li>
   *   <li><code>@link #UNKNOWN</code></li>
   * </ul>
   * @return 結果を表す文字列
   */
  public String result()
  {
    return getString("Result");
  }

  /**
   * サービス名を返す。
   * @return サービス名
   */
  public String serviceName()
  {
    return getString("ServiceName");
  }

  /**
   * 送信元デバイスを表す文字列を返す。
   * @return 送信元デバイスを表す文字列
   */
  public String source()
  {
    return getString("Source");
  }

  /**
   * デバッグ用。<br/>
   * <pre>
   * "COMPLETIONTIME from SOURCE to DESTINATION SERVICENAME RESULT"
   * </pre>
   * の形式で文字列を返す。
   * @return デバッグ用に整形された文字列
   */
  @Override
  public String toString()
  {
    // Missing fields show up as empty strings, so separators may appear side by side.
    return completionTime() + " from " + source() + " to " + destination() + " " + serviceName()
      + " " + result();
  }
}

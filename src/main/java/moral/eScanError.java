package moral;

/**
 * Scan outcome codes; no_error is the only success value.
 */
public enum eScanError {

	no_error,				//正常終了
	no_printer_selected,	//プリンタが未選択(もしくは未検出)
	resolve_address_failed, //プリンタのIPアドレスが解決できない
	printer_not_responded,	//プリンタが応答無し
	scan_not_supported,		//スキャン動作未実装
	scan_failed,			//スキャン失敗
	scan_canceled,			//スキャンがキャンセルされた
	scan_Timeout,			//タイムアウト
}

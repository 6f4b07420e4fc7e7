/*
 * Shared integer codes: negative values describe the state of a status query itself, 0 to 14 are
 * printer status codes grouped by the E_, N_ and W_ prefixes, and 0 to 8 are toner colours. The
 * status and colour ranges overlap, so a number only has meaning together with the group it came
 * from.
 */
package com.selnenia.documenthub.snmp;

//定数
public class Constant {
    //SNMP処理状態
    public static final int STATUS_NO_SEARCH = -2;
    /**
     * This is the value AsyncGetStatusRequest returns when the status query throws.
     */
    public static final int STATUS_OBTAIN_ERROR = -3;
    public static final int STATUS_UNDEFINED = -1;

    //プリンタステータス
    public static final int STATUS_UNKNOWN = 0;
    /**
     * The E_ codes run 1 to 7, the N_ codes 8 to 11 and the W_ codes 12 to 14, with no gaps.
     */
    public static final int STATUS_E_COVEROPEN    = 1;
    public static final int STATUS_E_DOWN         = 2;
    public static final int STATUS_E_JAMMED       = 3;
    public static final int STATUS_E_NOPAPER      = 4;
    public static final int STATUS_E_NOTONER      = 5;
    public static final int STATUS_E_OFFLINE      = 6;
    // 警告には再考の余地あり？
    public static final int STATUS_E_SVCREQ       = 7;

    public static final int STATUS_N_IDLE         = 8;
    public static final int STATUS_N_PRINTING     = 9;
    public static final int STATUS_N_STANDBY      = 10;
    public static final int STATUS_N_WARMUP       = 11;
    public static final int STATUS_W_LOWPAPER     = 12;
    public static final int STATUS_W_LOWTONER     = 13;
    // 警告には再考の余地あり？
    public static final int STATUS_W_SVCREQ       = 14;

    //トナー色
    //0～拾っていく。
    public static final int BLACK = 0;
    /**
     * Colours count up from BLACK = 0 with no gaps, so they cover indices 0 to 8.
     */
    public static final int YELLOW = 1;
    public static final int MAGENTA = 2;
    public static final int CYAN = 3;
    public static final int GRAY = 4;
    public static final int GREEN = 5;
    public static final int RED = 6;
    public static final int WHITE = 7;
    public static final int BLUE = 8;
}

/*
 * Collects printer details and toner levels for one host on a background thread and delivers them
 * to an SnmpCompleteListener on the UI thread as one SnmpStatus. ip[0] is the address and ip[1]
 * the SNMP community. The status is built from the address first and then filled from
 * PrinterManager and TonerManager. An SnmpException from either query marks the status as failed
 * instead of propagating.
 */
package com.selnenia.documenthub.snmp;

import android.app.Activity;
import android.os.AsyncTask;

//用紙・トナー残量を取得するクラス
public class AsyncGetRequest extends AsyncTask<String,Void,SnmpStatus> {
    private SnmpStatus snmpStatus;
    public Activity owner;
    public SnmpCompleteListener listener;

    // アクティビティからコールされるコンストラクタ
    public AsyncGetRequest( Activity owner, SnmpCompleteListener listener ){
        this.owner = owner;
        this.listener = listener;
    }

    //実行ごとに引数が変わる場合はreturnありのdoInBackgroundを使う
    @Override
    protected SnmpStatus doInBackground(String... ip) {
        snmpStatus = new SnmpStatus(ip[0]);
        PrinterManager p_manager = new PrinterManager();
        TonerManager t_manager = new TonerManager();
        // Both queries run before either result is stored, so if the toner query throws, the
        // printer info already fetched is not set either; only the exception flag is.
        try {
            p_manager.getPrinterInfo(ip[0], ip[1]); //送信先IPアドレス、MIBコミュニティ
            t_manager.getTonerStatus(ip[0], owner, ip[1]); //送信先IPアドレス、MIBコミュニティ
            snmpStatus.setPrinter(p_manager.getPrinter());
            snmpStatus.setTonerList(t_manager.getTonerList());
        } catch (SnmpException e) {
            snmpStatus.setSnmpException(true);
        }
        return snmpStatus; //スレッドの戻り値
    }

    //先ほど実行したdoInBackgroundの戻り値をこのメソッドの引数で受け取る
    @Override
    protected void onPostExecute(SnmpStatus snmpStatus) {
        listener.onSNMPCompleted(snmpStatus);
    }
}

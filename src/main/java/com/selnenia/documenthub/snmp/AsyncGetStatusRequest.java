/*
 * Fetches a printer's status code on a background thread and passes it to a StatusCompleteListener
 * on the UI thread, with params[0] as the IP and params[1] as the community.
 */
package com.selnenia.documenthub.snmp;

import android.app.Activity;
import android.os.AsyncTask;

public class AsyncGetStatusRequest extends AsyncTask<String,Void, Integer> {
    private StatusCompleteListener listener;

    // アクティビティからコールされるコンストラクタ
    public AsyncGetStatusRequest(Activity owner){}

    // スレッド内の処理が終了した後に戻す場合
    public AsyncGetStatusRequest(StatusCompleteListener listener) {
        // Only this constructor sets the listener that onPostExecute calls.
        this.listener = listener;
    }

    //実行ごとに引数が変わる場合はreturnありのdoInBackgroundを使う
    @Override
    protected Integer doInBackground(String... params) {
        PrinterManager p_manager = new PrinterManager();
        Integer status;
        try {
            status = p_manager.getPrinterStatus(params[0], params[1]); //送信先IPアドレス、MIBコミュニティ
        } catch (SnmpException e) {
            // A failed query is reported as STATUS_OBTAIN_ERROR (-3), so the listener receives a
            // status code rather than an exception.
            status = Constant.STATUS_OBTAIN_ERROR;
        }
        return status;
    }

    //先ほど実行したdoInBackgroundの戻り値をこのメソッドの引数で受け取る
    @Override
    protected void onPostExecute(Integer status) {
        listener.onStatusCompleted(status);
    }
}

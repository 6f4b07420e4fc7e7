/*
 * Fetches the system OID and system description of the host at params[0], using community
 * params[1], on a background thread and passes both to a SysOidCompleteListener.
 */
package com.selnenia.documenthub.snmp;

import android.app.Activity;
import android.os.AsyncTask;

//_snmpdが起動しているかどうかを確認する
public class AsyncGetSysOidRequest extends AsyncTask<String,Void,String[]> {
    private SysOidCompleteListener listener;
    public Activity owner;

    // アクティビティからコールされるコンストラクタ
    public AsyncGetSysOidRequest(Activity owner){}

    public AsyncGetSysOidRequest(SysOidCompleteListener listener) {
        this.listener = listener;
    }

    //実行ごとに引数が変わる場合はreturnありのdoInBackgroundを使う
    @Override
    protected String[] doInBackground(String... params) {
        PrinterManager p_manager = new PrinterManager();
        String sysOid = "";
        String sysDesc= "";
        // The two queries are tried independently, so a failure in one leaves its slot as ""
        // without skipping the other; index 0 is the OID and index 1 the description.
        try {
            sysOid = p_manager.getSysOid(params[0], params[1]); //送信先IPアドレス、MIBコミュニティ
        }catch(SnmpException e){}
        try{
            sysDesc = p_manager.getSysDesc(params[0], params[1]);
        }catch(SnmpException e){}
        //２つ値を取得したいので
        return new String[] {sysOid, sysDesc};
    }
    /**
     * Receives the two-element array from doInBackground on the UI thread.
     */
    @Override
    protected void onPostExecute(String[] sysInfo) {
        listener.onSysOidCompleted(sysInfo);
    }
}

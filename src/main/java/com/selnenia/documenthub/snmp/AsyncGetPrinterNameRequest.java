/*
 * Looks up a printer's name over SNMP on a background thread and hands it to a
 * NameCompleteListener on the UI thread. doInBackground expects params[0] as the target IP and
 * params[1] as the community, and uses a string resource from the owner activity when the name
 * comes back empty.
 */
package com.selnenia.documenthub.snmp;

import android.app.Activity;
import android.os.AsyncTask;

import com.selnenia.documenthub.R;

//プリンタの名前を取得するクラス
public class AsyncGetPrinterNameRequest extends AsyncTask<String,Void, String> {
    private NameCompleteListener listener;
    public Activity owner;

    // アクティビティからコールされるコンストラクタ
    public AsyncGetPrinterNameRequest(Activity owner){}

    /**
     * Only this constructor sets listener and owner, which onPostExecute and doInBackground's
     * fallback both dereference.
     */
    public AsyncGetPrinterNameRequest(NameCompleteListener listener, Activity owner) {
        this.listener = listener;
        this.owner = owner;
    }

    //実行ごとに引数が変わる場合はreturnありのdoInBackgroundを使う
    @Override
    protected String doInBackground(String... params) {
        PrinterManager p_manager = new PrinterManager();
        String name = p_manager.getSysName(params[0], params[1]); //送信先IPアドレス、MIBコミュニティ
        // An empty result from getSysName means no name was obtained, so the listener gets the
        // owner activity's message instead of an empty string.
        if(name.length() == 0){ //プリンタ名が取得できない場合
            name = owner.getString(R.string.act_snmp_msg_noName);
        }
        return name;
    }

    //先ほど実行したdoInBackgroundの戻り値をこのメソッドの引数で受け取る
    @Override
    protected void onPostExecute(String name) {
        listener.onNameCompleted(name);
    }
}

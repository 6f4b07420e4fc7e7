/*
 * Document variant of the app job: it reads settings from the document preference model and also
 * records which file is printed. After the normal update it reads the source URI from default
 * shared preferences and takes the text after the last '/' as the job name. That name is then cut
 * to at most 24 Shift-JIS bytes. print runs beginJob, beginPage and endJob on a PrintContext,
 * stopping at the first step that returns false.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrintAppJobForDocument extends PrintAppJob {

    static final String TAG = "PrintUtil.PrintAppJobForDocument";

    public static final String KEY_SRC_FILE_URI                 = "source_file_uri";

    private Context _context;
    private String  _jobFileURL;
    private String  _jobFileName;

    public PrintAppJobForDocument(Context context) {
        super(context);

        // Replaces the image model set by the super constructor. update is not called from the
        // constructor, so every later update reads document settings.
        _prefModel = PreferenceModel.getPreferenceModelInstanceForDoc();

        _context = context;
    }

    public void update() {
        super.update();

        // 印刷ファイル情報のセット
        _jobFileURL = PreferenceManager.getDefaultSharedPreferences(_context).getString(KEY_SRC_FILE_URI, "");
        _jobFileName = _jobFileURL.substring(_jobFileURL.lastIndexOf("/") + 1, _jobFileURL.length());

        // 印刷ファイル情報(Jobword部分切り出し)
        _jobFileName = truncate(_jobFileName);
    }

    /**
     * 印刷文字の切り出し
     */
    private String truncate(String str) {
        try {
            // Example: 13 double-byte characters encode to 26 bytes. The loop accepts prefixes up
            // to 12 characters (24 bytes) and stops at 13, so len is 24. Cutting on a character
            // boundary keeps multibyte characters whole.
            final int XPJL_ACNA_MAX_LENGGH = 24;
            if (str.getBytes("Shift-JIS").length > XPJL_ACNA_MAX_LENGGH) {
                // 24BYTE以降を切り取る
                byte[] buf = str.getBytes("Shift-JIS");
                int len = 0;
                for (int c = 0; c < str.length(); c++) {
                    int n = str.substring(0, c + 1).getBytes("Shift-JIS").length;
                    if (n > XPJL_ACNA_MAX_LENGGH) {
                        break;
                    }
                    len = n;
                }
                // Copies the first len bytes of the full encoding, which match the encoding of the
                // accepted prefix.
                byte[] newbuf = new byte[len];
                for (int i = 0; i < newbuf.length; i++) {
                    newbuf[i] = buf[i];
                }
                str = new String (newbuf, "Shift-JIS");
            }
        } catch (Exception e) {
            // str is only reassigned after a successful decode, so on an exception the name is
            // returned uncut.
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 設定されたファイル名を返す
     */
    public String getJobFileName() {
        return _jobFileName;
    }

    /**
     * 設定されたファイルのURLを返す
     */
    public String getURL() {
        return _jobFileURL;
    }

    /**
     * 印刷処理
     */
    public void print(PrintContext printContext) {
        // In the base PrintContext both begin steps return true. A spooling context returns false
        // from beginJob when no spool stream opens, and then nothing is written.
        if (printContext.beginJob(this)) {
            if (printContext.beginPage(this)) {
                printContext.endJob(this);
            }
        }
    }

    /**
     * ドキュメント種別の取得
     */
    public eDocumentType getDocumentType() {
        return eDocumentType.Document;
    }
}

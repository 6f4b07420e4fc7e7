/*
 * Builds an image print job by copying the stored print settings into the job and then letting the
 * parent PrintJob recompute with super.update(). The constructor fixes the preference model to the
 * image model, and subclasses may swap it. setPageLayout installs the layout and colour
 * adjustment, records a photo layout's content orientation, and then pulls every setting. Photo
 * layouts use the private update, which forces portrait in place of the stored orientation; all
 * other layouts use the overridable update(). updateLayout recomputes without re-reading
 * preferences.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;

public class PrintAppJob extends PrintJob {
    static final String TAG = "PrintUtil.PrintAppJob";
    public int _id;
    /**
     * Protected so a subclass can replace it. PrintAppJobForDocument swaps in the document model
     * right after this constructor runs.
     */
    protected PreferenceModel _prefModel;

    private Context _context;

    /**
     * コンストラクタ
     */
    public PrintAppJob(Context context) {
        // Kept because every preference getter below needs it.
        _context = context;

        // 画像のみのため、Model は、固定値にする
        _prefModel = PreferenceModel.getPreferenceModelInstanceForImage();

    }

    /**
     * レイアウトのセット
     */
    public void setPageLayout(PageLayout pageLayout, eColorAdjustment colorAdjustment) {
        // The layout is installed first, because the orientation is read from it just below.
        setPageLayout(pageLayout);

        // フィルタのセット
        setColorAdjustment(colorAdjustment);

        // 向きのセット
        if (pageLayout instanceof PhotoPageLayout) {
            // Stored in the inherited field before update forces portrait, so the content's own
            // orientation is kept apart from the page orientation.
            _originalOrientation = pageLayout.getContentOrientation(0, false);
        }

        // パラメータのセット
        if (pageLayout instanceof PhotoPageLayout) {
            // Photo layouts print portrait whatever orientation is stored. update() below is
            // virtual, so a subclass override such as the document job's runs instead.
            update(ePageOrientation.Portrait);
        } else {
            update();
        }

    }

    /**
     * 属性のセット
     */
    @Override
    public void update() {
        // Each setting is re-read from the preference model on every call, so a setter call made
        // on the job since the last update is overwritten here.
        setMediaType(_prefModel.getPrefsPrintMediaType(_context));

        setNUpType(_prefModel.getPrefsPrintNUpType(_context));

        setPrintSizeType(_prefModel.getPrefsPrintSizeType(_context));

        setPrintRangeType(_prefModel.getPrefsPrintRangeType(_context));

        setPageCopies(_prefModel.getPrefsPrintPageCopies(_context));

        setDuplexSimplex(_prefModel.getPrefsDuplexSimplex(_context));

        setColorSpaceType(_prefModel.getPrefsPrintColorSpaceType(_context));

        setPrintTrayType(_prefModel.getPrefsPrintTrayType(_context));

        setPrintPaperType(_prefModel.getPrefsPrintPaperType(_context));

        setPageOrientation(_prefModel.getPrintPageOrientation(_context));

        // 認証情報のセット
        setEnableAuthInfo(_prefModel.getPrefsCertificationOnOffPrefsValue(_context));
        // Credentials go onto the job as plain values; an empty or disabled setting is stored as
        // the model returns it.
        setUserID(_prefModel.getPrefsCertificationUserIDPrefsValue(_context));
        setPassword(_prefModel.getPrefsCertificationPasswordPrefsValue(_context));
        setAccountID(_prefModel.getPrefsCertificationAccountIDPrefsValue(_context));
        setAuthID(_prefModel.getPrefsCertificationAuthIDPrefsValue(_context));
        setAuthPassword(_prefModel.getPrefsCertificationAuthPasswrdPrefsValue(_context));

        // 印刷範囲のセット
        setPrintRangeType(_prefModel.getPrefsPrintRangeType(_context));
        setPrintRangeStart(_prefModel.getPrefsPrintRangeStart(_context));
        setPrintRangeEnd(_prefModel.getPrefsPrintRangeEnd(_context));

        // コレートのセット
        setCollateEnable(_prefModel.getPrefsCollateOnOff(_context));

        // Runs last so the parent recomputes from the values just set.
        super.update();
    }

    /**
     * 属性のセット
     */
    public void updateLayout() {
        // パラメータのセット
        super.update();
    }

    /**
     * 属性のセット（画像用）
     */
    private void update(ePageOrientation orientation) {
        // Mirrors update() except for orientation, so a setting added to one method must be added
        // to the other.
        setMediaType(_prefModel.getPrefsPrintMediaType(_context));

        setNUpType(_prefModel.getPrefsPrintNUpType(_context));

        setPrintSizeType(_prefModel.getPrefsPrintSizeType(_context));

        setPageCopies(_prefModel.getPrefsPrintPageCopies(_context));

        setDuplexSimplex(_prefModel.getPrefsDuplexSimplex(_context));

        setColorSpaceType(_prefModel.getPrefsPrintColorSpaceType(_context));

        setPrintTrayType(_prefModel.getPrefsPrintTrayType(_context));

        setPrintPaperType(_prefModel.getPrefsPrintPaperType(_context));

        // 向きのみパラメータから取らない
        setPageOrientation(orientation);

        // 認証情報のセット
        setEnableAuthInfo(_prefModel.getPrefsCertificationOnOffPrefsValue(_context));
        setUserID(_prefModel.getPrefsCertificationUserIDPrefsValue(_context));
        setPassword(_prefModel.getPrefsCertificationPasswordPrefsValue(_context));
        setAccountID(_prefModel.getPrefsCertificationAccountIDPrefsValue(_context));
        setAuthID(_prefModel.getPrefsCertificationAuthIDPrefsValue(_context));
        setAuthPassword(_prefModel.getPrefsCertificationAuthPasswrdPrefsValue(_context));

        // 印刷範囲のセット
        setPrintRangeType(_prefModel.getPrefsPrintRangeType(_context));
        setPrintRangeStart(_prefModel.getPrefsPrintRangeStart(_context));
        setPrintRangeEnd(_prefModel.getPrefsPrintRangeEnd(_context));

        // コレートのセット
        setCollateEnable(_prefModel.getPrefsCollateOnOff(_context));

        // Runs last, as in update(), once every field is set.
        super.update();
    }
}

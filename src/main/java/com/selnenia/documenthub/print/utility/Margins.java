/*
 * A package-private RectF built from left, top, right and bottom floats, adding nothing else.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.RectF;

class Margins extends RectF {
    Margins(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }
}

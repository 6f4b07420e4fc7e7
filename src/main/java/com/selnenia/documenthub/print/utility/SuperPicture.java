/*
 * Something drawable onto a Canvas that reports its width and height.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.Canvas;

public interface SuperPicture {
	float getWidth();
	float getHeight();
	void draw(Canvas cnavas);
}

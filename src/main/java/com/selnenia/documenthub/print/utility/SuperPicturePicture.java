/*
 * Adapts an android.graphics.Picture to SuperPicture by passing size queries and drawing through
 * to the wrapped picture, with its integer size returned as float.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.Canvas;
import android.graphics.Picture;

public class SuperPicturePicture implements SuperPicture{
	private Picture _picture;

	public Picture getPicture() {
		return _picture;
	}

	public SuperPicturePicture(Picture picture) {
		_picture = picture;
	}

	@Override
	public float getWidth() {
		return _picture.getWidth();
	}

	@Override
	public float getHeight() {
		return _picture.getHeight();
	}

	@Override
	public void draw(Canvas cnavas) {
		_picture.draw(cnavas);
	}
}

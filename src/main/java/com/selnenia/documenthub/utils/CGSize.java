/*
 * Float width and height with aspect-ratio helpers for scaling one size to fit inside or cover
 * another.
 */
package com.selnenia.documenthub.utils;

import android.graphics.Bitmap;

public class CGSize {
	static public CGSize make(float width, float height) {
		return new CGSize(width, height);
	}

	private CGSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public CGSize(CGSize size) {
		this.width = size.width;
		this.height = size.height;
	}

	public CGSize(Bitmap bitmap) {
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}

	public float width, height;

	static public CGSize makeRotate90Degree(CGSize size) {
		return new CGSize(size.height, size.width);
	}

	/**
	 * Largest size with referenceSize's aspect ratio inside size: reference 4x3 in 100x100 gives h
	 * 75, so 100x75; reference 3x4 gives h 133.3, over 100, so 75x100.
	 */
	public static CGSize makeInnerFit(CGSize referenceSize, CGSize size) {
		float h = size.width * referenceSize.height / referenceSize.width;
		if (h > size.height) {
			return new CGSize(size.height * referenceSize.width / referenceSize.height, size.height);
		} else {
			return new CGSize(size.width, h);
		}
	}

	/**
	 * h is a width here, the one matching full size.height. With noTrimming the result fits inside
	 * size, otherwise it covers it: reference 4x3 in 100x100 gives h 133.3, so 100x75 with
	 * noTrimming and 133.3x100 without.
	 */
	public static CGSize makeMaxFit(CGSize referenceSize, CGSize size, boolean noTrimming) {
		float h = size.height * referenceSize.width / referenceSize.height;
		if (noTrimming ? !(h > size.width) : !(h < size.width)) {
			return new CGSize(h, size.height);
		} else {
			return new CGSize(size.width, size.width * referenceSize.height / referenceSize.width);
		}
	}

	public static boolean isPortrait(CGSize size) {
		return size.isPortrait();
	}

	public boolean isPortrait() {
		// A square counts as portrait.
		return width <= height;
	}

	/**
	 * True when the first size is at least the second in both width and height.
	 */
	public static boolean comprisable(CGSize minSize, CGSize maxSize) {
		return (minSize.width >= maxSize.width) && (minSize.height >= maxSize.height);
	}

	@Override
	public String toString() {
		return String.format("(%f,%f)", width, height);
	}

	public static final CGSize Zero = new CGSize(0, 0);
}

/*
 * Holds a mutable width and height pair and computes aspect-preserving fits of a source size into
 * a destination size. It also provides orientation and containment tests.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.Bitmap;

public class CGSize {
    
    public static final CGSize Zero = new CGSize(0f, 0f);
    
    
    public float width;
    public float height;
    
    
    public static CGSize make(float width, float height) {
        return new CGSize(width, height);
    }
    
    private CGSize(float width, float height) {
        this.width  = width;
        this.height = height;
    }
    
    public CGSize(CGSize size) {
        this.width  = size.width;
        this.height = size.height;
    }
    
    public CGSize(Bitmap bitmap) {
        width  = bitmap.getWidth();
        height = bitmap.getHeight();
    }
    
    
    public static CGSize makeRotate90Degree(CGSize size) {
        return new CGSize(size.height, size.width);
    }
    
    
    
    /**
     * Tries the full destination width first and scales the height to match. If that height
     * exceeds the destination, it uses the full height and scales the width instead. For example,
     * src 400x300 into dst 200x200 gives height 150, so the result is 200x150. A zero source width
     * or height makes the float division yield Infinity or NaN rather than throw.
     */
    public static CGSize makeInnerFit(CGSize srcSize, CGSize dstSize) {
        float newHeight = (dstSize.width * srcSize.height) / srcSize.width;
        if (!(newHeight > dstSize.height)) {
            return new CGSize(dstSize.width, newHeight);
        } else {
            return new CGSize((dstSize.height * srcSize.width) / srcSize.height, dstSize.height);
        }
    }
    
    /**
     * Checks the height-matched width first. With fitMax true, the result fits inside dst. With
     * false, it covers dst, matching one side and exceeding the other. For src 400x300 into dst
     * 200x200, newWidth is about 266.7. With true, the result falls back to 200x150. With false,
     * it stays 266.7x200.
     */
    public static CGSize makeMaxFit(CGSize srcSize, CGSize dstSize, boolean fitMax) {
        float newWidth = (dstSize.height * srcSize.width) / srcSize.height;
        boolean useDstSizeHeight;
        
        if (fitMax) {
            useDstSizeHeight = !(newWidth > dstSize.width);
        } else {
            useDstSizeHeight = !(newWidth < dstSize.width);
        }
        
        if (useDstSizeHeight) {
            return new CGSize(newWidth, dstSize.height);
        } else {
            float newHeight = (dstSize.width * srcSize.height) / srcSize.width;
            return new CGSize(dstSize.width, newHeight);
        }
    }
    
    
    public static boolean isPortrait(CGSize size) {
        return size.isPortrait();
    }
    public boolean isPortrait() {
        // A square counts as portrait.
        return (width <= height);
    }
    
    
    /**
     * Equal sizes return true; both dimensions must be at least as large.
     */
    public static boolean comprisable(CGSize srcSize, CGSize dstSize) {
        return (srcSize.width >= dstSize.width) && (srcSize.height >= dstSize.height);
    }
    
    
    @Override
    public String toString() {
        return String.format("(%f,%f)", width, height);
    }
}

/*
 * Represents a rectangle as a public origin point plus a public size, both mutable, and derives
 * its edges by adding the size to the origin. The getRect and getRectF methods turn those edges
 * into Android Rect or RectF values. The factory methods, offset and makeCenter each return a new
 * instance and leave their arguments unchanged.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.Rect;
import android.graphics.RectF;

import com.selnenia.documenthub.utils.CGPoint;

public class CGRect {
    
    public CGPoint origin;
    public CGSize  size;
    
    
    public static CGRect make(float x, float y, float width, float height) {
        return new CGRect(x, y, width, height);
    }
    
    /**
     * The private constructor passes the size to the CGSize copy constructor, so the new rect
     * holds its own width and height, and later writes to the size passed in do not reach it.
     */
    public static CGRect make2(CGPoint origin, CGSize size) {
        return new CGRect(origin, size);
    }
    
    
    private CGRect(float x, float y, float width, float height) {
        origin = CGPoint.make(x, y);
        size   = CGSize.make(width, height);
    }
    
    private CGRect(CGPoint origin, CGSize size) {
        this.origin = new CGPoint(origin);
        this.size   = new CGSize(size);
    }
    
    public CGRect(CGRect rect) {
        origin = new CGPoint(rect.origin);
        size   = new CGSize(rect.size);
    }
    
    
    /**
     * Each edge is rounded separately, so the integer width can differ from the rounded size. For
     * example, x 0.4 and width 0.2 give left round(0.4)=0 and right round(0.6)=1, a width of 1.
     */
    public Rect getRect() {
        return new Rect(
                Math.round(origin.x),
                Math.round(origin.y),
                Math.round(origin.x + size.width),
                Math.round(origin.y + size.height)
        );
    }
    
    public RectF getRectF() {
        return new RectF(
                origin.x,
                origin.y,
                origin.x + size.width,
                origin.y + size.height
        );
    }
    
    
    public float getLeft() {
        return origin.x;
    }
    
    public float getTop() {
        return origin.y;
    }
    
    public float getRight() {
        return origin.x + size.width;
    }
    
    public float getBottom() {
        return origin.y + size.height;
    }
    
    public float width() {
        return size.width;
    }
    
    public float height() {
        return size.height;
    }
    
    
    /**
     * Builds a translated copy with the same size; the input rect is not modified.
     */
    public static CGRect offset(CGRect rect, float offsetX, float offsetY) {
        return new CGRect(
                    rect.origin.x + offsetX,
                    rect.origin.y + offsetY,
                    rect.size.width,
                    rect.size.height
                );
    }
    
    
    /**
     * Centers the given size inside refRect. For example, ref (0,0) 100x50 with size 60x20 gives
     * origin (20,15). A size larger than refRect gives negative offsets, so the result overhangs
     * equally on both sides.
     */
    public static CGRect makeCenter(CGRect refRect, CGSize size) {
        return new CGRect(
                        refRect.origin.x + (refRect.size.width  - size.width)  / 2,
                        refRect.origin.y + (refRect.size.height - size.height) / 2,
                        size.width,
                        size.height
                    );
    }
    
    
    @Override
    public String toString() {
        return String.format("(%f,%f)-[%f,%f])", origin.x, origin.y, size.width, size.height);
    }
}

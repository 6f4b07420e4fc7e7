/*
 * Float rectangle stored as an origin point plus a size, with edge getters, conversion to Android
 * Rect and RectF, and factories for offsetting and centering. Constructors copy the given point
 * and size, so later changes to the arguments don't reach the rectangle, but the origin and size
 * fields themselves are public and mutable.
 */
package com.selnenia.documenthub.utils;

import android.graphics.Rect;
import android.graphics.RectF;

public class CGRect {
    
    static public CGRect make( float x, float y, float width, float height ) {
        return new CGRect(x,y,width,height);
    }
    
    static public CGRect make2( CGPoint origin, CGSize size ) {
        return new CGRect(origin,size);
    }
    
    private CGRect( float x, float y, float width, float height ) {
        this.origin = CGPoint.make(x,y);
        this.size = CGSize.make(width,height);
    }
    
    private CGRect( CGPoint origin, CGSize size ) {
        this.origin = new CGPoint(origin);
        this.size = new CGSize(size);
    }
    
    public CGRect( CGRect rect ) {
        this.origin = new CGPoint( rect.origin );
        this.size = new CGSize( rect.size ); 
    }
    
    public CGPoint origin;
    public CGSize size;
    
    /**
     * Each edge is rounded on its own, so the integer width can differ from size.width: x 0.4 with
     * width 1.2 gives left 0 and right round(1.6) = 2, a width of 2.
     */
    public Rect getRect() {
        return new Rect( Math.round(this.origin.x), Math.round(this.origin.y), Math.round(this.origin.x+this.size.width), Math.round(this.origin.y+this.size.height) );
    }
    
    public RectF getRectF() {
        return new RectF( this.origin.x, this.origin.y, this.origin.x+this.size.width, this.origin.y+this.size.height );
    }
    
    public float getLeft() {
        return this.origin.x;
    }
    public float getTop() {
        return this.origin.y;
    }
    /**
     * Right and bottom are origin plus size, so a negative size puts them before left and top.
     */
    public float getRight() {
        return this.origin.x+this.size.width;
    }
    public float getBottom() {
        return this.origin.y+this.size.height;
    }
    
    public float width() {
        return this.size.width;
    }
    
    public float height() {
        return this.size.height;
    }
    
    
    
    /**
     * Returns a new rectangle and leaves the input unchanged.
     */
    static public CGRect offset( CGRect rect, float offsetX, float offsetY ) {
    	return new CGRect(rect.origin.x +offsetX, rect.origin.y +offsetY, rect.size.width, rect.size.height );
    }
    
    /**
     * Centers size on referenceRect: reference (0,0,100,50) with size 40x20 gives origin (30,15);
     * a size larger than the reference gives a negative offset and overhangs both sides.
     */
    static public CGRect makeCenter(CGRect referenceRect, CGSize size ) {
        return new CGRect( referenceRect.origin.x + (referenceRect.size.width - size.width)/2.0f , referenceRect.origin.y + (referenceRect.size.height - size.height)/2.0f, size.width, size.height );
    }
    
    @Override
    public String toString() {
        return String.format("(%f,%f)-[%f,%f])", origin.x, origin.y, size.width, size.height );
    }
    
    
    
}

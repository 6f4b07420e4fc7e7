/*
 * Mutable 2D point with public float coordinates, built through make or by copying another point.
 */
package com.selnenia.documenthub.utils;

public class CGPoint
{
    public float x,y;

    static public CGPoint make( float x, float y ) {
        return new CGPoint(x,y);
    }

    private CGPoint( float x, float y )
    {
        this.x = x;
        this.y = y;
    }

    public CGPoint( CGPoint point )
    {
        this.x = point.x;
        this.y = point.y;
    }

    @Override
    public String toString() {
        return String.format("(%f,%f)", x, y);
    }

    /**
     * A single shared instance with public fields, so a write to it is seen by every reader.
     */
    public static final CGPoint Zero = new CGPoint(0,0);
}

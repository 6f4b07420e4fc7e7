/*
 * Color conversion helpers on 0-255 channel values: a weighted gray level and an RGB to CMYK
 * split.
 */
package com.selnenia.documenthub.utils;

public class GraphicsUtil {
    private static final String TAG = GraphicsUtil.class.getCanonicalName();
    
    public enum ColorSpace { Gray, RGB, XRGB, CMYK }
    
    public static int getGray(int r, int g, int b) {
    	// The weights sum to 1, so gray stays in range for 0-255 inputs; 200, 100, 50 gives 124.2,
    	// truncated to 124.
    	double l=(0.299*r + 0.587*g + 0.114*b);
    	if (l<0.0) l=0.0;
    	else if (l>255.0) l=255.0;
        return (int)l;
    }
    
    public static void getCMYK(int[]cmyk,int r,int g,int b){
        // RGB  に対して   a = 255 から引いた
    	//     組み込むカラーは各数値    r,g,b がすべて0ではないときに比例して255 - 各数値 となる
        //     また、最小値を超えた分だけインクを足すというような
        //     原理なので、rgbの値のうちで最小値を基準にしてK分で引く
        //     結果的にc,m,yのどれかは0になる
    	final int tc = 255-r;
    	final int tm = 255-g;
    	final int ty = 255-b;
    	// tk is the smallest of tc, tm and ty; r 100, g 150, b 200 gives tc 155, tm 105, ty 55, so
    	// tk 55, wtk 1/200, and c 127, m 63, y 0.
    	final int tk = (tc<tm?tc:tm)<ty?(tc<tm?tc:tm):ty; 
    	// For pure black tk is 255 and wtk is infinite; 0 times infinity is NaN, which casts to 0,
    	// so the result is 0, 0, 0, 255.
    	final float wtk = 1.0f/(255-tk);
    	cmyk[0] = limit_minmax((int)((tc-tk) * wtk * 255.0f), 0, 255);
    	cmyk[1] = limit_minmax((int)((tm-tk) * wtk * 255.0f), 0, 255);
    	cmyk[2] = limit_minmax((int)((ty-tk) * wtk * 255.0f), 0, 255);
    	cmyk[3] = tk;
    }
    
    public static int limit_minmax(int val, int min, int max) {
        if (val < min) val = min;
        else if (val > max) val = max;
        return val;
    }
    
}

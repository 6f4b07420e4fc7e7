/*
 * Static colour helpers on 0–255 channels: a gray level, an RGB to CMYK split and an integer
 * clamp.
 */
package com.selnenia.documenthub.print.utility;

public class GraphicsUtil {

    private static final String TAG = GraphicsUtil.class.getCanonicalName();

    public static int getGray(int red, int green, int blue) {
        // BT.601 luma weights; (255, 0, 0) gives 76.245, which is clamped to 0–255 and then
        // truncated to 76.
        double gray = 0.299 * red + 0.587 * green + 0.114 * blue;
        if (gray < 0.0) {
            gray = 0.0;
        } else if (gray > 255.0) {
            gray = 255.0;
        }
        return (int)gray;
    }

    public static void getCMYK(int[] cmyk, int red, int green, int blue) {

        int red_i = 255 - red;
        int green_i = 255 - green;
        int blue_i = 255 - blue;

        // k is the smallest inverted channel: (100, 100, 200) inverts to 155, 155, 55, so k = 55,
        // c = m = 127 and y = 0.
        int black = red_i < green_i ? red_i : green_i;
        if (black >= blue_i) {
            black = blue_i;
        }

        // For pure black this is 1/0, which gives Infinity; the NaN products cast to 0, so the
        // result is 0, 0, 0, 255.
        float black_ii = 1.0f / (255 - black);

        cmyk[0] = limit_minmax((int)((red_i - black) * black_ii * 255.0f), 0, 255);
        cmyk[1] = limit_minmax((int)((green_i - black) * black_ii * 255.0f), 0, 255);
        cmyk[2] = limit_minmax((int)((blue_i - black) * black_ii * 255.0f), 0, 255);
        cmyk[3] = black;

    }

    public static int limit_minmax(int val, int min, int max) {
        if (val < min) {
            return min;
        } else if (val > max) {
            return max;
        } else {
            return val;
        }
    }

    public enum ColorSpace {
        Gray,
        RGB,
        XRGB,
        CMYK,
    }
}

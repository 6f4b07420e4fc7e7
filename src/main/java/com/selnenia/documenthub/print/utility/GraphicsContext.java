/*
 * Abstract drawing target for print rendering. It fixes the rendering colour space, output DPI and
 * thumbnail choice at construction, and leaves graphics state, transforms, paths, clipping and
 * drawing to subclasses. The page composition hooks, getPicture and the failure flag default to
 * doing nothing. User space runs at 72 units per inch, and PrintImageDrawer turns a target
 * rectangle into a pixel size by scaling it to output DPI, passing it through applyAffineTransform
 * and capping it at the image size.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

public abstract class GraphicsContext {

    private static final String TAG = "PrintUtil.GraphicsContext";

    /**
     * getDrawSize divides the output DPI by this value, so 300 DPI scales user units by about
     * 4.17.
     */
    private static final float userSpaceDPI_ = 72.0f;

    private eColorSpaceType rederingColorSpaceType_;

    private float outputDPI_;

    private boolean useThumbnail_;

    public GraphicsContext(eColorSpaceType colorSpaceType, float dpi, boolean useThumbnail) {
        rederingColorSpaceType_ = colorSpaceType;
        outputDPI_ = dpi;
        useThumbnail_ = useThumbnail;
    }

    public eColorSpaceType getRederingColorSpaceType() {
        return rederingColorSpaceType_;
    }

    public float getUserSpaceDPI() {
        return userSpaceDPI_;
    }

    public float getOutputDPI() {
        return outputDPI_;
    }

    public boolean useThumbnail() {
        return useThumbnail_;
    }

    public boolean beginPageComposition(float pageWidth, float pageHeight) {
        return true;
    }

    public void endPageComposition() {
    }

    public SuperPicture getPicture() {
        return null;
    }

    public abstract void saveGState();

    public abstract void restoreGState();

    public abstract void translateCTM(float dx, float dy);

    public abstract void scaleCTM(float x, float y);

    public abstract void rotateCTM(float angle);

    public abstract boolean applyAffineTransform(CGSize result, CGSize size);

    public abstract void moveToPoint(float x, float y);

    public abstract void addLineToPoint(float x, float y);

    public abstract void strokePath(float width);

    public abstract void clipToRect(CGRect rect);

    public abstract void drawPicture(Picture picture, CGRect srcRect, CGRect dstRect, Progress progress);

    public abstract void drawImage(PrintImage image, CGRect rect, Progress progress);

    protected boolean isFailed() {
        return false;
    }

    protected void setFail() {
    }

    /**
     * Sends a 1 by 1 size through applyAffineTransform and takes the absolute width, so a mirrored
     * x axis still gives a positive factor.
     */
    protected float getScale() {
        CGSize size = CGSize.make(0.0f, 0.0f);
        applyAffineTransform(size, CGSize.make(1.0f, 1.0f));
        return Math.abs(size.width);
    }

    /**
     * Non-static, so each drawer reads the colour space, DPI and thumbnail setting of the context
     * that created it.
     */
    protected abstract class PrintImageDrawer implements PrintImage.Drawer {

        @Override
        public Canvas getCanvas() {
            return null;
        }

        @Override
        public eColorSpaceType getRederingColorSpaceType() {
            return GraphicsContext.this.getRederingColorSpaceType();
        }

        @Override
        public void drawBitmap(Bitmap bitmap, CGRect rect, Progress progress) {
        }

        @Override
        public CGSize getDrawSize(PrintImage image, CGRect rect) {
            CGSize imageSize = image.getSize(useThumbnail());
            int width1 = 0;
            int height1 = 0;
            boolean wasResult = false;
            if (0 < getOutputDPI()) {
                // At 300 DPI a 144 by 72 rect becomes 600 by 300 pixels before the transform.
                float scale = getOutputDPI() / getUserSpaceDPI();
                float width2 = rect.size.width * scale;
                float height2 = rect.size.height * scale;
                CGSize drawSize = CGSize.make(0.0f, 0.0f);
                if (applyAffineTransform(drawSize, CGSize.make(width2, height2))) {
                    width2 = Math.abs(drawSize.width);
                    height2 = Math.abs(drawSize.height);
                    // When the orientations differ the target is swapped: a 1000 by 2000 image
                    // into a 600 by 300 target becomes 300 by 600, and the caps below keep 300 by
                    // 600.
                    boolean isRotate = (imageSize.width <= imageSize.height) != (width2 <= height2);
                    if (isRotate) {
                        float tmp = width2;
                        width2 = height2;
                        height2 = tmp;
                    }
                    width1 = Math.round(Math.min(imageSize.width, width2));
                    height1 = Math.round(Math.min(imageSize.height, height2));
                    wasResult = true;
                }
            }
            // Zero or negative DPI, or a false result from the transform, falls back to the image
            // size, truncated rather than rounded.
            if (!wasResult) {
                width1 = (int)imageSize.width;
                height1 = (int)imageSize.height;
            }
            return CGSize.make(width1, height1);
        }
    }

}

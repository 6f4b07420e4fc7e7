/*
 * Carries out GraphicsContext drawing on an Android Canvas supplied through setCanvas. The state
 * and transform methods map one-to-one onto Canvas save, restore, clipRect, translate, rotate and
 * scale. Apart from applyAffineTransform, the methods that draw or change state use canvas_
 * without a null check, so setCanvas must come first. The path-building methods do nothing.
 * drawImage lets the PrintImage draw itself through a drawer that exposes the canvas. drawPicture
 * scales a region of a Picture into a destination rectangle, rendering it through a desaturated
 * temporary bitmap unless the colour space is Color.
 */
package com.selnenia.documenthub.print.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Log;

public class CanvasContext extends GraphicsContext {
    
    private final static String TAG = "PrintUtil." + "CanvasContext";
    
    
    private Canvas canvas_;
    
    
    public CanvasContext(eColorSpaceType rederingColorSpaceType, float outputDPI, boolean useThumbnail) {
        super(rederingColorSpaceType, outputDPI, useThumbnail);
    }
    
    
    public void setCanvas(Canvas canvas) {
        canvas_ = canvas;
    }
    
    
    @Override
    public void saveGState() {
        canvas_.save();
    }

    @Override
    public void restoreGState() {
        canvas_.restore();
    }

    @Override
    public void clipToRect(CGRect rect) {
        canvas_.clipRect(rect.getRectF());
    }

    @Override
    public void translateCTM(float inX, float inY) {
        canvas_.translate(inX, inY);
    }

    @Override
    public void rotateCTM(float inDegree) {
        canvas_.rotate(inDegree);
    }

    @Override
    public void scaleCTM(float inX, float inY) {
        canvas_.scale(inX, inY);
    }

    @Override
    public boolean applyAffineTransform(CGSize dstSize, CGSize srcSize) {
        boolean success = false;
        if (canvas_ != null) {
            float[] array = new float[] {
                    srcSize.width,
                    srcSize.height
             };
            Matrix m = canvas_.getMatrix();
            m.mapVectors(array);
            
            dstSize.width  = array[0];
            dstSize.height = array[1];
            
            success = true;
        }
        return success;
    }

    @Override
    public void moveToPoint(float inX, float inY) {
    }

    @Override
    public void addLineToPoint(float inX, float inY) {
    }

    @Override
    public void strokePath(float inLineWidth) {
    }

    @Override
    public void drawImage(PrintImage image, CGRect dstRect, Progress progress) {
        GraphicsContext.PrintImageDrawer drawer = new GraphicsContext.PrintImageDrawer() {
            @Override
            public Canvas getCanvas() {
                return canvas_;
            }
        };
        // A drawing failure is recorded on the context through setFail rather than returned to the
        // caller.
        if (!image.draw(drawer, dstRect, useThumbnail(), false, progress)) {
            setFail();
        }
    }

    @Override
    public void drawPicture(Picture picture, CGRect srcRect, CGRect dstRect, Progress progress) {
        
        // This save is matched by the restore at the end and by the one in the allocation-failure
        // branch, so every exit leaves the canvas state balanced.
        canvas_.save();
        canvas_.clipRect(dstRect.getRectF());
        
        // Each axis is scaled independently, so aspect ratio is not preserved. For example, src
        // 200x100 into dst 100x100 gives scaleX 0.5 and scaleY 1.0.
        float scaleX = dstRect.size.width / srcRect.size.width;
        float scaleY = dstRect.size.height / srcRect.size.height;
        
        canvas_.translate(dstRect.origin.x, dstRect.origin.y);
        canvas_.scale(scaleX, scaleY);
        
        
        boolean isColor = getRederingColorSpaceType() == eColorSpaceType.Color;
        if (isColor) {
            // カラーはそのまま描画する.
            canvas_.translate(-srcRect.origin.x, -srcRect.origin.y);
            picture.draw(canvas_);
        } else {
            // 白黒はいったんビットマップに同じ範囲,同じ倍率で描画してから描画する.
            
            Matrix m = canvas_.getMatrix();
            
            // Maps the source-sized box through the full current matrix, parent transforms
            // included, to find its device-space bounds. The rounded size of those bounds sets the
            // temporary bitmap's size, so the picture is rasterised at output resolution rather
            // than in source units.
            RectF rectF = new RectF(0, 0, srcRect.size.width, srcRect.size.height);
            m.mapRect(rectF);
            
            int width  = Math.round(rectF.width());
            int height = Math.round(rectF.height());
            
            Bitmap tmpBmp = null;
            try {
                // Catching Throwable covers an OutOfMemoryError and the IllegalArgumentException
                // thrown when a rounded width or height is zero. In both cases the picture is
                // skipped after restoring the canvas.
                tmpBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            catch (Throwable e) {
                Log.e(TAG, "Bitmap.createBitmap() failed. " + e);
                canvas_.restore();
                return;
            }
            
            Canvas bmpCanvas = new Canvas(tmpBmp);
            // Scales the bitmap canvas so the source region exactly fills the bitmap, then shifts
            // the source origin to the bitmap's corner.
            bmpCanvas.scale(rectF.width() / srcRect.size.width, rectF.height() / srcRect.size.height);
            bmpCanvas.translate(-srcRect.origin.x, -srcRect.origin.y);
            picture.draw(bmpCanvas);
            
            // Resetting to the identity matrix and translating to the mapped top-left places the
            // bitmap pixels one-to-one in device space. The clip set earlier still applies,
            // because Canvas keeps clips in device coordinates.
            canvas_.setMatrix(new Matrix());
            canvas_.translate(rectF.left, rectF.top);
            
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 makes the colour filter turn every drawn pixel into its grey
            // equivalent.
            cm.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            canvas_.drawBitmap(tmpBmp, 0, 0, paint);
        }
        
        canvas_.restore();
    }
    
    
    protected Canvas getCanvas() {
        return canvas_;
    }
}

/*
 * Records drawing calls made on the canvas returned by beginRecording as a list of operations,
 * then replays them in order onto another canvas in draw. The recording canvas forwards each save,
 * restore, clip and transform call to the real Canvas, so its matrix stays current, and also
 * appends a matching Op. It tracks the current clip in mapped coordinates. drawImage rasterizes an
 * image right away at the output DPI, one row at a time, into a temporary file; at replay those
 * rows are read back and drawn. beginRecording must come before drawImage, and destroy after the
 * last draw, because image ops keep their rows on disk until then.
 */
package com.selnenia.documenthub.print.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PrintImagePicture implements SuperPicture {
    private static final String TAG = "PrintUtil.PrintImagePicture";
    private static final String _tmpFilePrefix = "PrintImagePicture";

    /**
     * Set when a temp file, bitmap or pixel pass fails while rasterizing or replaying an image;
     * nothing in this class clears it.
     */
    private boolean _failed = false;

    private boolean _useThumbnail;

    private Canvas _canvas;
    private float _width;
    private float _height;
    private float _outputDPI;
    private List<Op> _ops = new ArrayList<Op>();
    /**
     * Clip of the current save level after mapping through the canvas matrix; null means no clip
     * has been set at this level.
     */
    private RectF _clipRectM;
    private Stack<RectF> _clipRectMStack = new Stack<RectF>();
    /**
     * Filled by draw from the target canvas before replay; image ops return to it because their
     * rows are already in device pixels.
     */
    private Matrix _initialMatrix = new Matrix();
    private File _tmpDir;

    public PrintImagePicture(boolean useThumbnail, Context context) {
        _useThumbnail = useThumbnail;
        // The deleter removes files carrying this class's prefix from the temp directory.
        _tmpDir = FileManager.getTempDir(null, new FileManager.Deleter() {
            public void delete(File dir) {
                deleteTmpFiles(dir);
            }
        }, context);
    }

    /**
     * Only image ops hold resources (their pixel files), so replaying after this cannot draw their
     * cached rows.
     */
    public void destroy() {
        for (Op op : _ops) {
            op.destroy();
        }
    }

    /**
     * Image ops read the matrix of the canvas made here and the DPI stored here, so this must run
     * before drawImage.
     */
    public Canvas beginRecording(float width, float height, float outputDPI) {
        _width = width;
        _height = height;
        _outputDPI = outputDPI;
        _canvas = new BridgeCanvas();
        return _canvas;
    }

    public void endRecording() {
    }

    public float getWidth() {
        return _width;
    }

    public float getHeight() {
        return _height;
    }

    public void draw(Canvas canvas) {
        // Taken before any op runs, so image ops can undo transforms that earlier ops apply during
        // replay.
        canvas.getMatrix(_initialMatrix);
        for (Op op : _ops) {
            op.apply(canvas);
        }
    }

    /**
     * Rasterization happens here, not at replay; if it was cancelled or failed, nothing is
     * recorded and false is returned.
     */
    public boolean drawImage(PrintImage image, CGRect dstRect, Progress progress) {
        OpDrawImage op = new OpDrawImage(image, dstRect, _clipRectM, progress);
        if (!op.isValid()) {
            return false;
        }
        add(op);
        return true;
    }

    private static class NotImplementOpException extends RuntimeException {
    }

    public void notImplement() {
        // Unchecked, so callers need no throws clause for drawing features the recorder lacks.
        throw new NotImplementOpException();
    }

    private abstract static class Op {
        public abstract void apply(Canvas canvas);

        public void destroy() {
        }
    }

    private static class OpSaveGState extends Op {
        private OpSaveGState() {
        }

        public void apply(Canvas canvas) {
            canvas.save();
        }
    }

    private static class OpRestoreGState extends Op {
        private OpRestoreGState() {
        }

        public void apply(Canvas canvas) {
            canvas.restore();
        }
    }

    private static class OpClipToRect extends Op {
        private RectF _rect;

        public OpClipToRect(RectF rect) {
            // Copied so later changes to the caller's rectangle do not alter the recorded clip.
            _rect = new RectF(rect);
        }

        public void apply(Canvas canvas) {
            canvas.clipRect(_rect);
        }
    }

    /**
     * Holds one image pre-rendered in output pixels, clipped to the clip in force when it was
     * recorded and stored row by row in a temp file.
     */
    private class OpDrawImage extends Op {
        private Bitmap.Config _config = Bitmap.Config.ARGB_8888;
        private CGRect _dstRect;
        private int _width;
        private int _height;
        private RectF _bitmapRect;
        private PrintImage _image;
        private File _pixelFile;
        private boolean _pixelCached;

        public OpDrawImage(PrintImage image, CGRect dstRect,
                           RectF clipRectM, Progress progress) {
            _image = image;
            _dstRect = new CGRect(dstRect);

            final Matrix matrix = _canvas.getMatrix();
            // Points to output pixels, e.g. 144 DPI gives a scale of 2.
            final float scale = _outputDPI / 72;
            // Calculate bitmapRect.
            RectF dstRectM = new RectF();
            matrix.mapRect(dstRectM, _dstRect.getRectF());
            _bitmapRect = new RectF(dstRectM);
            if (clipRectM != null) {
                _bitmapRect.intersect(clipRectM);
            }
            // Rounding outward keeps partly covered pixels, e.g. at scale 2 a left of 10.3 becomes
            // floor(20.6) = 20 and a right of 50.2 becomes ceil(100.4) = 101.
            _bitmapRect.left = (float) Math.floor(_bitmapRect.left * scale);
            _bitmapRect.top = (float) Math.floor(_bitmapRect.top * scale);
            _bitmapRect.right = (float) Math.ceil(_bitmapRect.right * scale);
            _bitmapRect.bottom = (float) Math.ceil(_bitmapRect.bottom * scale);

            // With the example edges above, width is 101 - 20 = 81 pixels.
            _width = Math.round(_bitmapRect.width());
            _height = Math.round(_bitmapRect.height());

            // Create a file for caching pixels for all rows.
            _pixelFile = Util.createTempFile(_tmpFilePrefix, null, _tmpDir);
            if (_pixelFile == null) {
                Log.e(TAG, "Util.createTempFile() failed.");
                _failed = true;
                return;
            }

            // Allocate a memory for 1 line.
            Bitmap dstBitmap = Bitmap.createBitmap(_width, 1, _config);
            if (dstBitmap == null) {
                Log.e(TAG, "Bitmap.createBitmap() failed.");
                _failed = true;
                return;
            }

            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

                // Get and cache pixels for all rows, one line at a time.
                if (progress != null && progress.isCancelled()) {
                    return;
                }
                Util.ProcWithMappedByteBuffer proc = new Util.ProcWithMappedByteBuffer() {
                    public boolean doProc(ByteBuffer mappedByteBuffer) {
                        Bitmap bitmap = _image.getBitmap(_width, _height, _config, _useThumbnail);
                        if (bitmap == null) {
                            Log.e(TAG, "image.getBitmap() failed.");
                            return false;
                        }

                        int imageWidth = bitmap.getWidth();
                        int imageHeight = bitmap.getHeight();
                        boolean dstLandscape = (_dstRect.width() < _dstRect.height()) ? true : false;
                        boolean imageLandscape = (imageWidth < imageHeight) ? true : false;
                        // The flags compare which side is longer; when they differ, the sides are
                        // exchanged so hScale and vScale map the swapped extents onto the
                        // destination.
                        if (dstLandscape != imageLandscape) {
                            // swap imageWidth and imageHeight.
                            int tmp = imageWidth;
                            imageWidth = imageHeight;
                            imageHeight = tmp;
                        }
                        float dstX = _dstRect.getLeft();
                        float dstY = _dstRect.getTop();
                        float hScale = _dstRect.width() / imageWidth;
                        float vScale = _dstRect.height() / imageHeight;

                        Matrix orientationMatrix = new Matrix();
                        // Drawn with this matrix, the bitmap is laid out to match the swapped
                        // width and height used for the scales.
                        _image.applyOrientation(orientationMatrix, bitmap, true);
                    for (int y = 0; y < _height; y++) {
                        // Progress.
                        if (progress != null) {
                            if (progress.isCancelled()) {
                                return false;
                            }
                            // For example, row 50 of 200 reports 0.25.
                            float percent = (float) y / (float) _height; // 0.0 - 1.0
                            progress.setProgress(percent);
                        }

                        Canvas dstCanvas = new Canvas(dstBitmap);
                        dstCanvas.drawARGB(255, 255, 255, 255);
                        // The first translate moves output row y of the clipped area to bitmap row
                        // 0. The rest repeats the recording transform in output pixels and maps
                        // the image onto dstRect.
                        dstCanvas.translate(-_bitmapRect.left, -(_bitmapRect.top + (float) y));
                        dstCanvas.scale(scale, scale);
                        dstCanvas.concat(matrix);
                        dstCanvas.translate(dstX, dstY);
                        dstCanvas.scale(hScale, vScale);
                        dstCanvas.drawBitmap(bitmap, orientationMatrix, paint);

                        // Writes 4 * _width bytes and advances the buffer position, so consecutive
                        // rows land back to back in the file.
                        dstBitmap.copyPixelsToBuffer(mappedByteBuffer);
                    }
                        _image.recycle(bitmap);
                        return true;
                    }
                };
                // ARGB_8888 takes 4 bytes per pixel, e.g. 81 x 100 pixels need 32400 bytes.
                boolean result = Util.doProcWithMappedByteBuffer(_pixelFile, 4 * _width * _height, proc);
                // Release a memory of 1 line.
                dstBitmap.recycle();

                if (result == false) {
                    _failed = true;
                    return;
                } else {
                    _pixelCached = true;
                }
        }
        public boolean isValid() {
            return _pixelCached;
        }

        public void destroy() {
            // Delete cached pixels.
            if (_pixelFile != null) {
                _pixelFile.delete();
                _pixelFile = null;
            }
        }

        /**
         * Rows are stored in output pixels, so the canvas goes back to its starting matrix and is
         * scaled by 72 / DPI before drawing at _bitmapRect's pixel origin.
         */
        public void apply(final Canvas canvas) {
            if (_pixelCached == false) {
                return;
            }

            canvas.save();
            canvas.setMatrix(_initialMatrix);

            // The single-pass loop lets a failed allocation break out before any rows are drawn.
            do {
                // Allocate a memory of 1 line.
                final Bitmap bitmap = Bitmap.createBitmap(_width, 1, _config);
                if (bitmap == null) {
                    Log.e(TAG, "Bitmap.createBitmap() failed.");
                    break;
                }

                final class Proc implements Util.ProcWithMappedByteBuffer {
                    public boolean doProc(ByteBuffer mappedByteBuffer) {
                        float scale = 72 / _outputDPI;
                        canvas.scale(scale, scale);

                        float x = _bitmapRect.left;
                        float y = _bitmapRect.top;
                        for (int dy = 0; dy < _height; dy++) {
                            // Seeks to the start of row dy, since each row occupies exactly 4 *
                            // _width bytes.
                            mappedByteBuffer.position(4 * _width * dy);

                            // Load pixels of 1 line.
                            bitmap.copyPixelsFromBuffer(mappedByteBuffer);

                            // Draw 1 line.
                            canvas.drawBitmap(bitmap, x, y + (float) dy, null);
                        }
                        return true;
                    }
                }

                Proc proc = new Proc();
                boolean result = Util.doProcWithMappedByteBuffer(_pixelFile, 4 * _width * _height, proc);
                bitmap.recycle();

                if (result == false) {
                    _failed = true;
                }

                canvas.restore();
            } while (false);
        }

        /**
         * Removes the pixel file if destroy was never called.
         */
        protected void finalize() throws Throwable {
            if (_pixelFile != null) {
                _pixelFile.delete();
            }
            super.finalize();
        }
    }

    private static class OpTranslateCTM extends Op {
        private float _dx;
        private float _dy;

        public OpTranslateCTM(float dx, float dy) {
            _dx = dx;
            _dy = dy;
        }

        public void apply(Canvas canvas) {
            canvas.translate(_dx, _dy);
        }
    }

    private static class OpRotateCTM extends Op {
        private float _degrees;

        public OpRotateCTM(float degrees) {
            _degrees = degrees;
        }

        public void apply(Canvas canvas) {
            canvas.rotate(_degrees);
        }
    }

    private static class OpScaleCTM extends Op {
        private float _sx;
        private float _sy;

        public OpScaleCTM(float sx, float sy) {
            _sx = sx;
            _sy = sy;
        }

        public void apply(Canvas canvas) {
            canvas.scale(_sx, _sy);
        }
    }

    /**
     * Keeps the recording canvas's own state in step by calling super after recording each op.
     */
    private class BridgeCanvas extends Canvas {
        public int save() {
            // The outer clip is stacked and the new level starts with none, so only clips made
            // inside this level bound later images; restore brings the outer one back.
            _clipRectMStack.push(_clipRectM);
            _clipRectM = null;
            add(new OpSaveGState());
            return super.save();
        }

        public void restore() {
            // An unmatched restore empties the Stack and throws EmptyStackException.
            _clipRectM = _clipRectMStack.pop();
            add(new OpRestoreGState());
            super.restore();
        }

        public boolean clipRect(RectF rect) {
            RectF rectM = new RectF();
            // Stored in mapped coordinates so it can be intersected directly with an image's
            // mapped destination. Only the RectF form of clipRect is recorded.
            _canvas.getMatrix().mapRect(rectM, rect);
            if (_clipRectM != null) {
                _clipRectM.intersect(rectM);
            } else {
                _clipRectM = rectM;
            }
            add(new OpClipToRect(rect));
            return super.clipRect(rect);
        }

        public void translate(float dx, float dy) {
            add(new OpTranslateCTM(dx, dy));
            super.translate(dx, dy);
        }

        public void rotate(float degrees) {
            add(new OpRotateCTM(degrees));
            super.rotate(degrees);
        }

        public void scale(float sx, float sy) {
            add(new OpScaleCTM(sx, sy));
            super.scale(sx, sy);
        }
    }

    private void add(Op op) {
        _ops.add(op);
    }

    /**
     * A null directory or an unlistable one is ignored; only names starting with the class prefix
     * are deleted.
     */
    private void deleteTmpFiles(File dir) {
        if (dir != null) {
            File[] tmpFiles = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(_tmpFilePrefix);
                }
            });
            if (tmpFiles != null) {
                for (File file : tmpFiles) {
                    file.delete();
                }
            }
        }
    }
}

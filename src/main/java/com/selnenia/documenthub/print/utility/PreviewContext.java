package com.selnenia.documenthub.print.utility;

import android.graphics.Canvas;

/**
 * Print context that draws onto a Canvas for on-screen preview. The job, session and blank-page
 * calls are no-ops because nothing is sent to a printer.
 */
public class PreviewContext extends PrintContext {

    private static final String TAG = PreviewContext.class.getCanonicalName();

    // Private member variables

    private CanvasContext graphicsContext;

    // Public functions...

    public PreviewContext(Canvas canvas, eColorSpaceType rederingColorSpaceType) {
        super();

        // Preview always starts unrotated.
        final float photoDefaultRotation = 0.0F;
        graphicsContext = new CanvasContext(rederingColorSpaceType, photoDefaultRotation, true);
        graphicsContext.setCanvas(canvas);
    }

    @Override
    public GraphicsContext getGraphicsContext() {
        return graphicsContext;
    }

    // Protected functions...

    @Override
    protected void putJobHeader(PrintJob job) {
        // Do nothing in context of a preview.
    }

    @Override
    protected void putJobTrailer(PrintJob job) {
        // Do nothing in context of a preview.
    }

    @Override
    protected void putBeginSession(PrintJob job) {
        // Do nothing in context of a preview.
    }

    @Override
    protected void putEndSession(PrintJob job) {
        // Do nothing in context of a preview.
    }

    @Override
    protected void putBlankPage(PrintJob job) {
        // Do nothing in context of a preview.
    }

}

/*
 * Keeps the strokes in an offscreen ARGB bitmap the size of the view and draws it on each onDraw.
 * Touch handling reports to a BrushViewChangeListener: the start and stop of each gesture, the
 * first brush stroke on an empty layer, and an eraser gesture that leaves the layer fully
 * transparent. The listener is dereferenced without a check, so it has to be set before the first
 * touch in drawing mode.
 */
package com.gartalin.wmtbug.customview.imageEditing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the finger's strokes into a transparent layer, or clears the layer under the finger in
 * eraser mode. Touches pass through while drawing mode is off.
 */
public class BrushDrawingView extends View {

    private static final int BRUSH_COLOR = Color.RED;
    private static final float BRUSH_SIZE = 12;
    private static final float ERASER_SIZE = 40;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private Bitmap layer;
    private Canvas layerCanvas;
    private boolean drawingMode;
    private boolean eraser;
    /**
     * Tracks what the listener was last told rather than the pixels: it is false after any brush
     * gesture, and true again only once an eraser gesture leaves the layer blank.
     */
    private boolean empty = true;
    private float lastX;
    private float lastY;
    private BrushViewChangeListener listener;

    BrushDrawingView(Context context) {
        super(context);
        paint.setColor(BRUSH_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    void setBrushViewChangeListener(BrushViewChangeListener listener) {
        this.listener = listener;
    }

    void setBrushDrawingMode(boolean enabled) {
        drawingMode = enabled;
        eraser = false;
    }

    void brushEraser() {
        drawingMode = true;
        eraser = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            // A size change replaces the layer with a new blank bitmap, so strokes drawn before it
            // are dropped; a zero size keeps the old layer.
            layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layer);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layer != null)
            canvas.drawBitmap(layer, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches reach the views below while no tool is active, or before
        // the first size is known.
        if (!drawingMode || layer == null)
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onStartDrawing();
                // Width and mode are fixed once per gesture at DOWN; CLEAR makes the eraser's 40
                // px lines write transparent pixels instead of red.
                paint.setStrokeWidth(eraser ? ERASER_SIZE : BRUSH_SIZE);
                paint.setXfermode(eraser ? clear : null);
                lastX = x;
                lastY = y;
                // falls through: a tap leaves a dot
            case MotionEvent.ACTION_MOVE:
                // The zero-length line from DOWN depends on the round cap set in the constructor
                // to show up at all.
                layerCanvas.drawLine(lastX, lastY, x, y, paint);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onStopDrawing();
                if (!eraser && empty) {
                    empty = false;
                    listener.onViewAdd(this);
                } else if (eraser && !empty && layer.sameAs(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), layer.getConfig()))) {
                    empty = true;
                    listener.onViewRemoved(this);
                }
                return true;
        }
        // Other actions, such as extra pointers, are not consumed.
        return false;
    }
}

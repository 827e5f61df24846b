package com.gartalin.wmtbug.customview.imageEditing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The editing area: the screenshot, the strokes of a BrushDrawingView over it and the added texts
 * on top. The tool buttons hide while a stroke is drawn, and the eraser is enabled only while there
 * are strokes.
 */
public class PhotoEditorView extends FrameLayout implements BrushViewChangeListener {

    private final ImageView imageView;
    private final BrushDrawingView brushDrawingView;
    private View tools;
    private View eraser;

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        brushDrawingView = new BrushDrawingView(context);
        brushDrawingView.setBrushViewChangeListener(this);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(brushDrawingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setTools(View tools, View eraser) {
        this.tools = tools;
        this.eraser = eraser;
        eraser.setEnabled(false);
    }

    public void setBrushDrawingMode(boolean enabled) {
        brushDrawingView.setBrushDrawingMode(enabled);
    }

    public void brushEraser() {
        brushDrawingView.brushEraser();
    }

    public void addText(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(Color.BLUE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Writes the editing area as a JPEG, cropped to what is drawn: the transparent margins around
     * the shown image go.
     */
    public void saveAsFile(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            BitmapUtil.removeTransparency(bitmap).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Override
    public void onViewAdd(BrushDrawingView brushDrawingView) {
        eraser.setEnabled(true);
    }

    @Override
    public void onViewRemoved(BrushDrawingView brushDrawingView) {
        eraser.setEnabled(false);
    }

    @Override
    public void onStartDrawing() {
        tools.setVisibility(INVISIBLE);
    }

    @Override
    public void onStopDrawing() {
        tools.setVisibility(VISIBLE);
    }
}

/*
 * Static bitmap helpers: one crops a bitmap to the box around its non-zero pixels, the other turns
 * the pixels of an OpenGL surface into an upright ARGB bitmap. Both copy pixels into int arrays of
 * width × height entries and build a new Bitmap from them.
 */
package com.gartalin.wmtbug.customview.imageEditing;

import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

class BitmapUtil {

    /**
     * Any pixel whose packed ARGB int is non-zero counts as content. A 10×10 bitmap with content
     * only from (3,4) to (5,6) is cut to 3×3 at left 3, top 4. When every pixel is 0 the bounds
     * keep their defaults and a full-size copy is returned.
     */
    static Bitmap removeTransparency(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int left = 0, top = 0, right = bitmap.getWidth() - 1, bottom = bitmap.getHeight() - 1;
        outerloop:
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (pixels[x + y * bitmap.getWidth()] != 0) {
                    left = x;
                    break outerloop;
                }
            }
        }
        // Each later scan starts from the bounds already found, so it searches a smaller area.
        outerloop:
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = left; x < bitmap.getWidth(); x++) {
                if (pixels[x + y * bitmap.getWidth()] != 0) {
                    top = y;
                    break outerloop;
                }
            }
        }
        outerloop:
        for (int x = bitmap.getWidth() - 1; x >= left; x--) {
            for (int y = bitmap.getHeight() - 1; y >= top; y--) {
                if (pixels[x + y * bitmap.getWidth()] != 0) {
                    right = x;
                    break outerloop;
                }
            }
        }
        outerloop:
        for (int y = bitmap.getHeight() - 1; y >= top; y--) {
            for (int x = bitmap.getWidth() - 1; x >= left; x--) {
                if (pixels[x + y * bitmap.getWidth()] != 0) {
                    bottom = y;
                    break outerloop;
                }
            }
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * Returns null if reading the pixels throws GLException; the two int arrays of width × height
     * can exhaust memory on large views.
     */
    static Bitmap createBitmapFromGLSurface(GLSurfaceView view, GL10 gl) throws OutOfMemoryError {
        int[] bitmapBuffer = new int[view.getWidth() * view.getHeight()];
        int[] bitmapSource = new int[view.getWidth() * view.getHeight()];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        try {
            gl.glReadPixels(0, 0, view.getWidth(), view.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;
            // GL rows start at the bottom, so row i is written to row height − 1 − i; with a
            // height of 100, row 0 becomes row 99.
            for (int i = 0; i < view.getHeight(); i++) {
                offset1 = i * view.getWidth();
                offset2 = (view.getHeight() - i - 1) * view.getWidth();
                for (int j = 0; j < view.getWidth(); j++) {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    // Each read int holds red in its low byte and blue in bits 16–23; swapping
                    // them gives ARGB order, so opaque red read as 0xFF0000FF becomes 0xFFFF0000.
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            return null;
        }
        return Bitmap.createBitmap(bitmapSource, view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    }
}

// Stand-in for the Instacapture screenshot library, which no registry here serves: only the
// members that HelpFloatingButton calls.
package com.tarek360.instacapture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

public class Instacapture {

    public static final Instacapture INSTANCE = new Instacapture();

    /** Draws the activity's window into a Bitmap without the ignored views, for the listener. */
    public void capture(Activity activity, SimpleScreenCapturingListener listener, View... ignoredViews) {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        for (View view : ignoredViews)
            view.setVisibility(View.INVISIBLE);
        window.draw(new Canvas(bitmap));
        for (View view : ignoredViews)
            view.setVisibility(View.VISIBLE);
        listener.onCaptureComplete(bitmap);
    }
}

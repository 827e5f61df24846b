// Stand-in for the Instacapture screenshot library's listener: only the member that
// HelpFloatingButton overrides.
package com.tarek360.instacapture.listener;

import android.graphics.Bitmap;

public abstract class SimpleScreenCapturingListener {

    public abstract void onCaptureComplete(Bitmap bitmap);
}

/*
 * Test application that sets the floating button up for a fixed board id when the app starts.
 */
package com.gartalin.wmtbug;

import android.app.Application;

import com.gartalin.wmtbug.customview.HelpFloatingButton;

public class ExampleApp extends Application {

    public static final String BOARD_ID = "my-board-id";

    @Override
    public void onCreate() {
        super.onCreate();
        HelpFloatingButton.setup(this, BOARD_ID);
    }
}

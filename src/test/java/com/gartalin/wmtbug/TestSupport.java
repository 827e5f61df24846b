/*
 * Helpers shared by the Robolectric tests: they point the API client at a local Trello server, run
 * the main looper, send touches, and poll for conditions that network threads make true.
 */
package com.gartalin.wmtbug;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.wmtbug.customview.HelpFloatingButton;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import trello.TrelloServer;

public class TestSupport {

    /** Forgets the button singleton, which outlives the Application that Robolectric renews per test. */
    public static void resetButton() throws ReflectiveOperationException {
        Field instance = HelpFloatingButton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static TrelloServer startTrello() throws IOException {
        // The server is given port 0, and the client is then pointed at whatever port it reports.
        TrelloServer trello = new TrelloServer(0, ExampleApp.BOARD_ID);
        useServer(trello.port());
        return trello;
    }

    public static void useServer(int port) {
        // ApiClient reads this property each time it builds a client.
        System.setProperty("wmtbug.trello.url", "http://127.0.0.1:" + port + "/1/");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void touch(View view, int action, float x, float y) {
        // Down and event times are both 0, and x and y are in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Polls every 10 ms and idles the main looper before each check so posted callbacks run;
        // returns false once the timeout passes.
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }
}

/*
 * Drives the floating button through a plain host Activity. The tests cover the permission
 * activity that setup starts, tapping and dragging the overlay view, capture, the calls a host app
 * makes, and the app leaving and coming back. setUp builds the host and tearDown resets the button
 * singleton. The helpers replay the system's order of pause, resume, stop and destroy, so the
 * started-activity count moves as on a device. The overlay view is looked up among the views held
 * by the WindowManager shadow.
 */
package com.gartalin.wmtbug.customview;

import static com.gartalin.wmtbug.TestSupport.idle;
import static com.gartalin.wmtbug.TestSupport.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.os.Environment;
import android.provider.Settings;
import android.view.*;
import android.widget.ImageView;

import com.gartalin.wmtbug.ExampleApp;
import com.gartalin.wmtbug.R;
import com.gartalin.wmtbug.TestSupport;
import com.gartalin.wmtbug.activity.ImageEditorActivity;
import com.gartalin.wmtbug.activity.OverlayPermissionActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HelpFloatingButtonTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity> host;

    @Before
    public void setUp() {
        // With storage already granted, OverlayPermissionActivity skips its storage request and
        // goes straight to the overlay check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestSupport.resetButton();
    }

    /** Runs the activity that setup started over the host's activity, as the system would. */
    private ActivityController<OverlayPermissionActivity> startPermissionActivity(boolean granted) {
        // Set before the activity is built, because its onCreate already reads the overlay
        // permission.
        ShadowSettings.setCanDrawOverlays(granted);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OverlayPermissionActivity.class.getName(), intent.getComponent().getClassName());
        // The host is paused, as the system does when another activity comes on top, and it stays
        // started.
        host.pause();
        return Robolectric.buildActivity(OverlayPermissionActivity.class, intent).setup();
    }

    private void close(ActivityController<OverlayPermissionActivity> permission) {
        assertTrue(permission.get().isFinishing());
        permission.pause();
        // Resuming the host before the permission activity stops keeps one activity started
        // throughout, so the app never counts as gone.
        host.resume();
        permission.stop().destroy();
        idle();
    }

    private ImageView startButton() {
        close(startPermissionActivity(true));
        assertTrue(HelpFloatingButton.getInstance().isViewAttached());
        return button();
    }

    private ImageView button() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns null when the view is not attached, which the tests use to check hiding.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (view.getId() == R.id.image)
                return (ImageView) view;
        return null;
    }

    private static AlertDialog tap(View view) {
        // The finger moves only 2 px right and 1 px down, which the tests expect to count as a tap
        // rather than a drag.
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_UP, 52, 51);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void overlayPermissionAskedInSettings() {
        // Refused first: the activity opens the overlay settings page, and a cancelled result with
        // the permission still off finishes it without a button.
        ActivityController<OverlayPermissionActivity> refused = startPermissionActivity(false);
        Intent settings = shadowOf(refused.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        shadowOf(refused.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        close(refused);
        assertNull(button());

        // Second run: the overlay flag is still false at onCreate, so this activity opens settings
        // too, and the permission turns on before the result arrives.
        Intent again = new Intent(app, OverlayPermissionActivity.class);
        ActivityController<OverlayPermissionActivity> granted = Robolectric.buildActivity(OverlayPermissionActivity.class, again).setup();
        ShadowSettings.setCanDrawOverlays(true);
        // The second activity launched the same settings intent, so its result can be delivered to
        // onActivityResult with it.
        shadowOf(granted.get()).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertTrue(granted.get().isFinishing());
        assertTrue(HelpFloatingButton.getInstance().isViewAttached());
    }

    @Test
    public void dragMovesButtonWithoutOpeningDialog() {
        ImageView button = startButton();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_MOVE, 110, 300);
        touch(button, MotionEvent.ACTION_UP, 110, 300);
        idle();
        // The layout position moves by the finger's delta: going from (100,100) to (110,300) adds
        // 10 to x and 200 to y.
        assertEquals(x + 10, params.x);
        assertEquals(y + 200, params.y);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tapOpensDialogAndCancelBringsButtonBack() {
        AlertDialog dialog = tap(startButton());
        assertEquals("Choose Reporting Method", shadowOf(dialog).getTitle());
        // While the dialog is open the overlay is detached; the neutral button attaches it again.
        assertFalse(HelpFloatingButton.getInstance().isViewAttached());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(HelpFloatingButton.getInstance().isViewAttached());
    }

    @Test
    public void captureWritesJpegAndStartsEditor() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), ".WmtBugs");
        // A plain file sits where the .WmtBugs folder goes, and the test expects the first capture
        // to start no editor.
        assertTrue(dir.createNewFile());
        tap(startButton()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(dir.delete());
        // With the path free, capture writes a non-empty JPEG into that folder and starts the
        // editor with the board id from ExampleApp.
        tap(button()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(ExampleApp.BOARD_ID, editor.getStringExtra("boardId"));
        File image = new File(editor.getStringExtra("file_path"));
        assertEquals(dir, image.getParentFile());
        assertTrue(image.getName().endsWith(".jpg") && image.length() > 0);
    }

    @Test
    public void buttonCallsForHost() {
        startButton();
        HelpFloatingButton button = HelpFloatingButton.getInstance();
        // hide detaches the view and show attaches it again.
        button.hide();
        idle();
        assertNull(button());
        button.show();
        idle();
        assertTrue(button.isViewAttached());
        // As the asserts show, the first argument sets the height and the second sets the width.
        button.setSize(80, 120);
        assertEquals(80, button().getLayoutParams().height);
        assertEquals(120, button().getLayoutParams().width);
        button.setIcon(R.drawable.circle_button);
        assertEquals(R.drawable.circle_button, shadowOf(button().getDrawable()).getCreatedFromResId());
        button.setBackgroundColor(Color.GREEN);
        // The colour is applied to the background as an SRC_IN colour filter, which tints only its
        // painted shape.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), button().getBackground().getColorFilter());
    }

    @Test
    public void buttonLeavesWithAppAndComesBack() {
        startButton();
        // Stopping the only started activity brings the count to zero, which hides the button;
        // restarting it shows the button again.
        host.pause().stop();
        idle();
        assertFalse(HelpFloatingButton.getInstance().isViewAttached());
        host.restart().resume();
        idle();
        assertTrue(HelpFloatingButton.getInstance().isViewAttached());
    }
}

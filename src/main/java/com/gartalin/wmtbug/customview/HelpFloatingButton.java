/*
 * Keeps one app-wide draggable overlay button that, when tapped, asks how to report an issue and
 * can capture the current screen into an image editor. setup creates the single instance, which
 * registers for activity lifecycle callbacks to track the foreground activity. On API 21 and above
 * it opens OverlayPermissionActivity instead of building the view, so nothing is on screen until
 * setupView runs. setSize and onTouch rely on the windowManager and layoutParams that setupView
 * creates. A tap opens a dialog with the button hidden; choosing capture saves a JPEG and starts
 * ImageEditorActivity, while Cancel or a capture that can't start shows the button again.
 */
package com.gartalin.wmtbug.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;
import com.gartalin.wmtbug.R;
import com.gartalin.wmtbug.activity.ImageEditorActivity;
import com.gartalin.wmtbug.activity.OverlayPermissionActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the button's own touch listener and as the application's activity lifecycle observer.
 */
public class HelpFloatingButton implements View.OnTouchListener, Application.ActivityLifecycleCallbacks {

    /**
     * The single instance created by setup; it stays null until setup is called, and getInstance
     * returns null until then.
     */
    private static HelpFloatingButton instance;
    private final int MINI_DISTANCE = 25;//Minimum distance to move to keep the click event of the floating button
    /**
     * Told through changeStatus when show adds the button or hide removes it.
     */
    private HelpFloatingButtonHelper buttonHelper;
    private ImageView quickActionButton;
    private View quickActionButtonLayout;
    private WindowManager windowManager;
    /**
     * The latest activity reported as created, started or resumed; nothing resets it, so
     * takeScreenshot checks isFinishing before capturing it.
     */
    private Activity currentActivity;
    /**
     * Window parameters shared by every add and update of the overlay; x and y hold its screen
     * position, which onTouch changes during drags.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Mirrors whether quickActionButtonLayout is in a window, kept current by the attach listener
     * in setupView; show, hide and tempHide check it before adding or removing.
     */
    private boolean isAttached;
    private Application mApp;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, the origin for both the drag offset and
     * the tap test.
     */
    private float initialTouchX;
    private float initialTouchY;
    /**
     * Window position of the button at ACTION_DOWN; moves add the finger's offset to these.
     */
    private int initialX;
    private int initialY;
    private boolean isTransplant;
    /**
     * Static and set by the constructor, so it holds the id from the first setup call; it is sent
     * to the editor as the boardId extra.
     */
    private static String boardId;

    private HelpFloatingButton(Application app, String id) {
        mApp = app;
        boardId = id;
        // Registration lets currentActivity follow the foreground activity, which the screenshot
        // needs.
        app.registerActivityLifecycleCallbacks(this);

        buttonHelper = new HelpFloatingButtonHelper(app, this);

        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = new Intent(app, OverlayPermissionActivity.class);
            // NEW_TASK is needed to start an activity from an Application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        } else {
            setupView();
        }
    }

    public static void setup(Application app, String id) {
        synchronized (HelpFloatingButton.class) {
            // Later setup calls are ignored, including the id they pass.
            if (instance == null) {
                instance = new HelpFloatingButton(app, id);
            }
        }
    }

    public static HelpFloatingButton getInstance() {
        // Not synchronized; callers get null until setup has run.
        if (instance == null)
            Log.d("HelpFloatingButton", "Please call setUp(Application app) in your application class");
        return instance;
    }

    public void setupView() {
        quickActionButtonLayout = LayoutInflater.from(mApp).inflate(R.layout.quick_button_view, null);
        // Keeps isAttached in step with the layout's real window state.
        quickActionButtonLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                isAttached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                isAttached = false;
            }
        });
        quickActionButton = quickActionButtonLayout.findViewById(R.id.image);
        quickActionButton.setOnTouchListener(this);
        if (quickActionButton.getParent() != null && windowManager != null) {
            windowManager.removeView(quickActionButton);
        }
        addViewToWindow(mApp, quickActionButton);
        setIcon(R.drawable.ic_smily);
        // Height and width are both 150 pixels; this must follow addViewToWindow because setSize
        // uses the windowManager and layoutParams made there.
        setSize(150, 150);
        // show adds the layout only when it is not already attached.
        show();
    }

    private void addViewToWindow(Application app, View view) {
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // Keeps the overlay from taking key focus, so keyboard input still reaches the app
        // underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        // Starts at the left edge, 500 px above the bottom of the display; on a screen 1920 px
        // high, y is 1420.
        layoutParams.y = ((app.getResources().getDisplayMetrics().heightPixels) - 500);
        if (windowManager != null)
            windowManager.addView(view, layoutParams);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = layoutParams.x;
                initialY = layoutParams.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                // Returning true here makes the rest of the gesture, MOVE and UP, come to this
                // listener.
                return true;
            case MotionEvent.ACTION_UP:
                // A release under 25 px from the start counts as a tap.
                double dragAmount = Math.hypot(initialTouchX - event.getRawX(), initialTouchY - event.getRawY());
                // A release 3 px right and 4 px down gives 5 and opens the dialog; 30 and 40 give
                // 50 and only ends the drag.
                if (dragAmount < MINI_DISTANCE) {
                    changeTransparentStatus();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The start position plus the finger offset: starting at x 0 with the finger going
                // from raw x 100 to 160 puts the button at x 60.
                layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                windowManager.updateViewLayout(v, layoutParams);
                return true;
        }
        // Any other action, such as a cancel, is not consumed.
        return false;
    }

    /**
     * The image file is named from now.toString() inside the .WmtBugs folder of external storage.
     * The button is shown again only when nothing is captured or written.
     */
    private void takeScreenshot() {
        Date now = new Date();
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/.WmtBugs");
            try {
                // mkdir also returns false when the folder already exists, so "not created" is
                // printed on every capture after the first.
                boolean created = dir.mkdir();
                if (created) {
                    System.out.println("Directory created");
                } else {
                    System.out.println("Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Capture needs a live activity; otherwise the button, hidden by the dialog, is shown
            // again right away.
            if (currentActivity != null && !currentActivity.isFinishing()) {
                Instacapture.INSTANCE.capture(currentActivity, new SimpleScreenCapturingListener() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {

                        String fullPath = dir.getAbsolutePath() + "/" + now + ".jpg";

                        File imageFile = new File(fullPath);
                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(imageFile);

                            // Quality 100 is the highest JPEG quality setting.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();

                            Intent intent = new Intent(mApp, ImageEditorActivity.class);

                            // NEW_TASK is required because mApp is an Application context; on
                            // success the button stays hidden while the editor opens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            intent.putExtra("boardId", boardId);
                            intent.putExtra("file_path", imageFile.getAbsolutePath());
                            mApp.startActivity(intent);

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            show();
                        } finally {
                            // Closes the stream when compress or flush throws before the explicit
                            // close.
                            try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) { }
                        }
                    }
                }, quickActionButtonLayout);
            } else {
                show();
            }
        } catch (Throwable e) {
            // Errors outside the capture callback are only printed; show is not called on this
            // path.
            e.printStackTrace();
        }

    }

    private void changeTransparentStatus() {
        this.showAlertDialog(mApp);
    }

    /**
     * Unlike hide, this removes the view without notifying buttonHelper.
     */
    void tempHide() {
        // Removing a view that isn't in a window throws, hence the isAttached check.
        if (isAttached)
            windowManager.removeView(quickActionButtonLayout);
    }

    public void show() {
        if (!isAttached) {
            try {
                if (quickActionButton != null && quickActionButton.getParent() != null) {
                    if (windowManager != null)
                        windowManager.removeView(quickActionButton);
                }
                if (windowManager != null) {
                    windowManager.addView(quickActionButtonLayout, layoutParams);
                    // The helper is told only after addView returns; if it throws, the exception
                    // is printed and changeStatus is skipped.
                    buttonHelper.changeStatus(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hide() {
        if (isAttached) {
            // The attach listener then sets isAttached to false.
            windowManager.removeView(quickActionButtonLayout);
            buttonHelper.changeStatus(false);
        }
    }

    public boolean isViewAttached() {
        return isAttached;
    }

    /**
     * Parameters are height first, then width; setupView must have run, since windowManager and
     * layoutParams are used without null checks.
     */
    public void setSize(int height, int width) {
        layoutParams.height = height;
        layoutParams.width = width;
        windowManager.updateViewLayout(quickActionButton, layoutParams);
    }

    public void setIcon(int resId) {
        quickActionButton.setImageResource(resId);
        quickActionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    public void setBackgroundColor(int color) {
        Drawable drawable = mApp.getResources().getDrawable(R.drawable.circle_button);
        // SRC_IN paints the color only where the circle drawable is opaque, so the round shape is
        // kept.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        quickActionButton.setBackground(drawable);
    }

    /**
     * The button is hidden first. It comes back through the Cancel button, or when the screenshot
     * fails.
     */
    public void showAlertDialog(Context context) {
        this.hide();
        // NEGATIVE is labelled Capture Screenshot and NEUTRAL Cancel; the dialog is dismissed
        // before capturing so it isn't in the image.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    takeScreenshot();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    show();
                    break;
            }
        };

        // Not cancelable, so the back key or a touch outside can't close it while the button is
        // hidden.
        AlertDialog alerDialog = new AlertDialog.Builder(context).setCancelable(false)
                .setMessage("How do you want to report issue or feedback?").setTitle("Choose Reporting Method")
                .setNegativeButton("Capture Screenshot", dialogClickListener).setNeutralButton("Cancle", dialogClickListener).create();
        alerDialog.setCancelable(false);

        // context may be the Application, which has no activity window, so the dialog gets an
        // overlay window type like the button's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && alerDialog.getWindow() != null){
            alerDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else if (alerDialog.getWindow() != null) {
            alerDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        }

        alerDialog.show();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Created, started and resumed all update currentActivity so it follows whichever activity
        // came forward last.
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Pause, stop and destroy leave currentActivity unchanged.
     */
    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}

/*
 * Runs the permission steps in order: first the storage request where runtime permissions exist
 * (API 23 and up), then the overlay check. For the overlay it opens the system settings page for
 * this package when needed. The answer to the storage request is not checked, and the overlay step
 * follows either way. Once overlays are allowed, the button is set up and the activity finishes.
 */
package com.gartalin.wmtbug.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.gartalin.wmtbug.customview.HelpFloatingButton;

/**
 * Asks for the storage permission that the screenshot file needs and for the overlay permission,
 * then sets the floating button up. Refused overlay permission: it finishes without a button.
 */
public class OverlayPermissionActivity extends Activity {

    private static final int OVERLAY_REQUEST = 1;
    private static final int STORAGE_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
        } else {
            askOverlay();
        }
    }

    /**
     * Any permission result, granted or not and whatever its code, moves on to the overlay step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        askOverlay();
    }

    private void askOverlay() {
        if (canDrawOverlays()) {
            setupButton();
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the permission is read again instead.
        if (canDrawOverlays()) {
            setupButton();
        } else {
            finish();
        }
    }

    private boolean canDrawOverlays() {
        // Below API 23 overlays need no runtime grant, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    private void setupButton() {
        HelpFloatingButton.getInstance().setupView();
        finish();
    }
}

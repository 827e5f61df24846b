/*
 * Counts the app's started activities through lifecycle callbacks registered in the constructor,
 * and acts only on the edges. The first start shows the button and the last stop hides it
 * temporarily, both only while shown is true. shown is set from outside through changeStatus, and
 * counting begins at registration.
 */
package com.gartalin.wmtbug.customview;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Takes a shown floating button off the screen while none of the app's activities is started, and
 * brings it back when one starts again.
 */
class HelpFloatingButtonHelper implements Application.ActivityLifecycleCallbacks {

    private final HelpFloatingButton button;
    private boolean shown;
    private int startedActivities;

    HelpFloatingButtonHelper(Application app, HelpFloatingButton button) {
        this.button = button;
        app.registerActivityLifecycleCallbacks(this);
    }

    void changeStatus(boolean shown) {
        this.shown = shown;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0 && shown)
            button.show();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Example: with two activities started, stopping one leaves 1 and does nothing; stopping
        // the other reaches 0 and hides the button.
        if (--startedActivities == 0 && shown)
            button.tempHide();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

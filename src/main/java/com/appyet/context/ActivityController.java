/*
 * Registers itself for the application's lifecycle callbacks to remember which activity is
 * resumed. It lets other code switch full-screen mode on that activity's window. showBars and
 * hideBars do nothing while no activity is resumed, so calls that arrive between screens are
 * dropped.
 */
package com.appyet.context;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * The system bars of the activity on screen: a list scrolled up hides them (full screen), scrolled
 * down shows them again.
 */
public class ActivityController implements Application.ActivityLifecycleCallbacks {
    /**
     * Null whenever no activity of this app is in the resumed state.
     */
    private Activity resumed;

    public ActivityController(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    public void showBars() {
        if (resumed != null)
            resumed.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideBars() {
        if (resumed != null)
            resumed.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compared first, so a late pause of an older activity cannot clear a newer one that has
        // already resumed.
        if (resumed == activity)
            resumed = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

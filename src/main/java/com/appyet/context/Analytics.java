/*
 * Writes each tracked screen or feature to the Android log under the tag "Analytics", prefixed
 * with "screen" or "feature".
 */
package com.appyet.context;

import android.util.Log;

import app.core.model.FeatureName;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only logs.
 */
public class Analytics {
    public void trackScreen(String screen) {
        Log.i("Analytics", "screen " + screen);
    }

    public void trackFeature(FeatureName feature) {
        Log.i("Analytics", "feature " + feature);
    }
}

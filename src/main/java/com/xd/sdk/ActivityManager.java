package com.xd.sdk;

import android.app.Activity;

/**
 * Holds the activity the game is showing, so SDK code without one of its own can reach a context
 * and the UI thread.
 */
public class ActivityManager {
    private static final ActivityManager INSTANCE = new ActivityManager();
    private volatile Activity currentActivity;

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    public Activity currentActivity() {
        return currentActivity;
    }

    /** Called by the game whenever another activity comes to the front. */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}

package com.xd.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;

import com.xd.sdk.ActivityManager;

/**
 * The SDK's entry points for the game's UI.
 */
public class XDPlatform {

    /**
     * Shows the remaining-play-time popup on the current activity. Callable from any thread.
     * seconds and limit are the time left and the restriction type the popup was raised for.
     */
    public static void showCountTimePop(final String content, final String title, int seconds, int limit) {
        final Activity activity = ActivityManager.getInstance().currentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}

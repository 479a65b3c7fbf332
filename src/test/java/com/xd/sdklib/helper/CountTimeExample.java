/*
 * Drives the play-time tracker through one session under Robolectric: login, eight seconds of
 * play, an activity stop and resume, two more seconds, then an end-of-play report and logout with
 * one more second. It prints each xd.count.tip broadcast and each new popup for reading by eye.
 * Nothing is asserted, and requests go to whatever host sdk.api.host names.
 */
package com.xd.sdklib.helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.xd.sdk.ActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does what the game and the SDK's sign-in do, against the API stand-in (see README):
 * mvn test -Dtest=CountTimeExample -Dsdk.api.host=http://127.0.0.1:8765
 * The logged-in user is handed in as sign-in would hand it.
 */
@RunWith(RobolectricTestRunner.class)
public class CountTimeExample {
    private AlertDialog shown;

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Device and XDPlatform reach their context through ActivityManager, so the activity must
        // be set before the tracker makes any call.
        ActivityManager.getInstance().setCurrentActivity(activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("xd.count.tip seconds = " + intent.getLongExtra("seconds", 0));
            }
        }, new IntentFilter("xd.count.tip"));

        XDUser.setUser(new XDUser("example-token", false));
        XDCountTimeService.setNeedUpload(1);
        System.out.println("login");
        XDCountTimeService.changeLoginState(true);
        play(8);

        System.out.println("activity stops, then resumes");
        XDCountTimeService.onStop();
        XDCountTimeService.onResume();
        play(2);

        System.out.println("logout");
        // The end-of-play report comes before changeLoginState(false), the order in which the test
        // suite expects it to cover the seconds counted since the last report.
        XDCountTimeService.sendGameEndTimeToServer(0, false, true);
        XDCountTimeService.changeLoginState(false);
        play(1);
    }

    /** Lets the main thread run what the tracker posts to it, printing each popup that shows. */
    private void play(int seconds) throws InterruptedException {
        // Twenty 50 ms rounds make about one second per unit; the main looper runs posted work
        // only when idled here, so popups and broadcasts appear only during play.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing with the last dialog printed keeps the same popup from being printed on
            // every round.
            if (dialog != null && dialog != shown) {
                shown = dialog;
                System.out.println("popup: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
            Thread.sleep(50);
        }
    }
}

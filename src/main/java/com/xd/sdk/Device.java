package com.xd.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifies this installation. The id is a random UUID made on first use and kept in the
 * application's preferences, so every report carries the same one.
 */
public class Device {
    private static final String PREFS = "xd_device";
    private static final String KEY_ID = "device_id";
    private static final Device INSTANCE = new Device();

    public static Device instance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        Context context = ActivityManager.getInstance().currentActivity().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}

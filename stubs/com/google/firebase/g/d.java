package com.google.firebase.g;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Firebase's heartbeat store (the library is not served): remembers when a heartbeat
 * was last sent for each SDK and globally, and says whether one is due, at most once a day.
 */
class d {
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;
    private static final String GLOBAL = "fire-global";
    private final SharedPreferences preferences;

    private d(Context context) {
        preferences = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    static d a(Context context) {
        return new d(context);
    }

    /** Whether a heartbeat for sdkName is due at now; if so, now is remembered. */
    synchronized boolean a(String sdkName, long now) {
        if (preferences.contains(sdkName) && now - preferences.getLong(sdkName, -1) < ONE_DAY)
            return false;
        preferences.edit().putLong(sdkName, now).apply();
        return true;
    }

    /** Whether a global heartbeat is due at now; if so, now is remembered. */
    synchronized boolean a(long now) {
        return a(GLOBAL, now);
    }
}

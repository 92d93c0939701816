/*
 * Records the latest activity lifecycle event in static fields shared by the whole app. It sets a
 * flag when memory is trimmed while the last event was a stop; creating or destroying any activity
 * clears that flag. Crashlytics is started through Fabric when the application is created.
 */
package com.syvovo.madcontactgroups;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

public class MCGApplication extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    public static boolean stoppedOnTrim = false;
    /**
     * Starts empty, so a trim before any activity callback leaves stoppedOnTrim false.
     */
    public static String lastEvent = "";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        stoppedOnTrim = false;
        lastEvent = "Create";
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stoppedOnTrim = false;
        lastEvent = "Destroy";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lastEvent = "Pause";
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lastEvent = "Resume";
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        lastEvent = "Start";
    }

    @Override
    public void onActivityStopped(Activity activity) {
        lastEvent = "Stop";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering itself is what makes the onActivity callbacks above run for every activity.
        registerActivityLifecycleCallbacks(this);
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
    }

    @Override
    public void onTrimMemory(int level) {
        // Memory was trimmed while the last activity was stopped
        if(lastEvent.equals("Stop")) {
            stoppedOnTrim = true;
        }

        super.onTrimMemory(level);
    }
}

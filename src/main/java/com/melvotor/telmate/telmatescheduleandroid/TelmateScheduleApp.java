/*
 * Keeps a static reference to the application for a global context, tracks whether the process is
 * in the background, and sets a shared-preferences flag asking for an in-app update check. The
 * flag is set to true at start, each time AppLifecycleObserver reports a move to the background,
 * and in onTerminate; nothing here sets it to false.
 */
package com.melvotor.telmate.telmatescheduleandroid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.melvotor.telmate.telmatescheduleandroid.lifecycle.AppLifecycleObserver;

public class TelmateScheduleApp extends Application {

    private static final String TAG = TelmateScheduleApp.class.getSimpleName();
    private static TelmateScheduleApp instance;
    private boolean appInBackground = false;

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        saveCheckUpdateState(true);
        AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver(appInBackground -> {
            Log.d(TAG, "App IN_BACKGROUND = " + appInBackground);
            this.appInBackground = appInBackground;
            if(appInBackground) {
                saveCheckUpdateState(true);
            }
        });

        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
    }

    @Override
    public void onTerminate() {
        saveCheckUpdateState(true);
        super.onTerminate();
    }

    public boolean inBackground() {
        return appInBackground;
    }

    private void saveCheckUpdateState(boolean needUpdateCheck) {
        SharedPreferences.Editor editor = getApplicationContext()
                .getSharedPreferences(SharedPrefsConstants.SHARED_PREF_NAME.getValue(), MODE_PRIVATE).edit();
        editor.putBoolean(SharedPrefsConstants.CHECK_IN_APP_UPDATE.getValue(), needUpdateCheck);
        // commit writes synchronously, so the flag is on disk before the caller continues.
        editor.commit();
    }
}

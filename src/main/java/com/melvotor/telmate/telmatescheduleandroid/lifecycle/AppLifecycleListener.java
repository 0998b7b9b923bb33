/*
 * Callback told whether the app is now in the background.
 */
package com.melvotor.telmate.telmatescheduleandroid.lifecycle;

public interface AppLifecycleListener {
    void notifyAppInBackground(boolean appIsInBackground);
}

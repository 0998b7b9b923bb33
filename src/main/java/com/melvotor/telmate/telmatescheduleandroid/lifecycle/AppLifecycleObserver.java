/*
 * Turns start and stop events of whatever lifecycle it is registered on into background-state
 * calls on the one listener given at construction.
 */
package com.melvotor.telmate.telmatescheduleandroid.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifecycleObserver implements LifecycleObserver {

    private final AppLifecycleListener listener;

    public AppLifecycleObserver(final AppLifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * On start, reports the app as not in the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        listener.notifyAppInBackground(false);
    }

    /**
     * On stop, reports the app as in the background; no other events are handled.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        listener.notifyAppInBackground(true);
    }
}

/*
 * Checks that the application follows the process lifecycle: after ON_STOP it reports inBackground
 * and sets CHECK_IN_APP_UPDATE back to true so the update check runs again.
 */
package com.melvotor.telmate.telmatescheduleandroid

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelmateScheduleAppTest {
    @Test
    fun goingToTheBackgroundIsTrackedAndResetsTheUpdateCheck() {
        val app = RuntimeEnvironment.getApplication() as TelmateScheduleApp
        // The process lifecycle is one for the whole JVM here, so the test moves it itself.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // The flag is cleared after ON_START, so the true read later can only come from the
        // ON_STOP handling.
        AppHost.prefs().edit().putBoolean(SharedPrefsConstants.CHECK_IN_APP_UPDATE.value, false).commit()
        assertFalse(app.inBackground())

        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

        assertTrue(app.inBackground())
        assertTrue(AppHost.prefs().getBoolean(SharedPrefsConstants.CHECK_IN_APP_UPDATE.value, false))
    }
}

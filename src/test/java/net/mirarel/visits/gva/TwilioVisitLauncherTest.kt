/*
 * Checks which activity and mode TwilioVisitLauncher starts for each kind of visit, and that a
 * call arriving in the background is posted as a full-screen notification instead. startedMode
 * pops the next started activity and asserts that it is TwilioVideoVisitStartActivity. It returns
 * the library_mode and infra_id extras joined by a slash, or null when nothing was started.
 * AppHost.installProviders runs before each test.
 */
package net.mirarel.visits.gva

import android.app.Activity
import android.app.NotificationManager
import com.melvotor.telmate.telmatescheduleandroid.AppHost
import com.melvotor.telmate.telmatescheduleandroid.MainActivity
import net.mirarel.visits.gva.VisitServer.Companion.redirect
import net.mirarel.visits.gva.VisitServer.Companion.visit
import net.mirarel.visits.gva.ui.incoming.TwilioVideoVisitStartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TwilioVisitLauncherTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHost.installProviders()

    /**
     * Each call consumes one started intent, so calls must alternate with launches.
     */
    private fun startedMode() = shadowOf(app).nextStartedActivity?.let {
        assertEquals(TwilioVideoVisitStartActivity::class.java.name, it.component?.className)
        it.getStringExtra("library_mode") + "/" + it.getStringExtra("infra_id")
    }

    @Test
    fun incomingCallsOpenTheStartScreenInTheirMode() {
        var loggedOut = false
        TwilioVisitLauncher.launchIncomingForVisitor(app, visit(), redirect, false)
        assertEquals("INCOMING_CALL_FOR_VISITOR/null", startedMode())
        TwilioVisitLauncher.launchIncomingForInmate(app, "dev-1", visit(), redirect) { loggedOut = true }
        // Only the inmate launch passes a device id, and that id appears as infra_id.
        assertEquals("INCOMING_CALL_FOR_INMATE/dev-1", startedMode())
        TwilioVisitLauncher.joinFlexTwilioVisit(app, visit())
        assertEquals("JOIN_ON_FLEX10_VISIT/flex-10", startedMode())
        TwilioVisitLauncher.startVisitNowAsInmate(app, "{}") { loggedOut = true }
        assertEquals("OUTGOING_CALL_AS_INMATE/null", startedMode())

        // Visit text that does not parse as JSON starts nothing.
        TwilioVisitLauncher.launchIncomingForVisitor(app, "not json", redirect, false)
        assertNull(shadowOf(app).nextStartedActivity)

        // logout runs a logout callback given to an earlier launch. Both callbacks set the same
        // flag, so the test only shows that one of them ran.
        TwilioVisitLauncher.logout()
        assertTrue(loggedOut)
    }

    @Test
    fun inTheBackgroundTheCallComesAsAFullScreenNotification() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // The final argument true takes the background path. No activity starts, and notification
        // 42 carries an immutable full-screen PendingIntent to the start screen, which
        // hideIncomingCallNotification then clears.
        TwilioVisitLauncher.launchIncomingForVisitor(app, visit(), redirect, true)

        assertNull(shadowOf(app).nextStartedActivity)
        val call = notifications.getNotification(42)
        assertEquals(TwilioVideoVisitStartActivity::class.java.name, shadowOf(call.fullScreenIntent).savedIntent.component?.className)
        assertTrue(shadowOf(call.fullScreenIntent).isImmutable)
        TwilioVisitLauncher.hideIncomingCallNotification(app)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}

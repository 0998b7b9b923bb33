/*
 * Robolectric tests of the incoming call screen. Each test opens it with one fixed call and checks
 * one way out of it: accepting, backing out, rejecting or letting it ring for a minute. The mock
 * web server from AppHost.start answers the backend calls, so reject and timeout are checked by
 * the request line and form body they post, each after one empty response is queued.
 */
package com.melvotor.telmate.telmatescheduleandroid

import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds the activity through to resumed with a fixed call; conference id c-7 reappears in the
     * posted form bodies, and the two URLs in the intents MainActivity receives.
     */
    private fun start() = Robolectric.buildActivity(IncomingCallActivity::class.java, IncomingCallActivity.createIntent(
        RuntimeEnvironment.getApplication(), mapOf("inmateName" to "Cy", "videoUrl" to "https://v.example/video",
            "missedVisitUrl" to "https://v.example/missed", "conferenceId" to "c-7"))).setup()

    private fun open() = start().get()

    @Test
    fun acceptOpensMainAtTheVideoUrl() {
        val activity = open()
        assertEquals("Cy", activity.findViewById<TextView>(R.id.name)!!.text)

        activity.findViewById<View>(R.id.button_accept)!!.performClick()

        val main = AppHost.started(activity).single()
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("https://v.example/video", main.getStringExtra("web_view_url"))
    }

    @Test
    fun leavingWithBackStopsTheVibration() {
        val app = RuntimeEnvironment.getApplication()
        // Set before start() so the activity created next finds the ringer on vibrate; the check
        // right after setup expects it vibrating.
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        val controller = start()
        assertTrue(vibrator.isVibrating)

        // Both the back press and the full teardown run before the check, so the vibration must be
        // off once the activity is gone.
        controller.get().onBackPressedDispatcher.onBackPressed()
        controller.pause().stop().destroy()

        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun rejectPostsTheDecline() {
        server.enqueue(MockResponse())
        val activity = open()

        activity.findViewById<View>(R.id.button_reject)!!.performClick()
        // runUntil keeps idling the main looper until the activity finishes; takeRequest then
        // waits up to 5 seconds for the POST.
        AppHost.runUntil { activity.isFinishing }

        val request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals("POST /api/v1/visits/decline_visit", "${request.method} ${request.path}")
        assertEquals("conference_id=c-7&user_type=visitor", request.body.readUtf8())
    }

    @Test
    fun unansweredForAMinutePostsTheMissedVisit() {
        server.enqueue(MockResponse())
        val activity = open()

        // Moving the main looper clock 60 seconds ahead runs whatever the screen scheduled for the
        // missed-call timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        AppHost.runUntil { activity.isFinishing }

        val request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals("POST /api/v1/visits/miss_visit", "${request.method} ${request.path}")
        assertEquals("conference_id=c-7", request.body.readUtf8())
        // The missed call must also leave exactly one notification, whose content intent opens
        // MainActivity at the missed-visit URL.
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertEquals("https://v.example/missed", opens.getStringExtra("web_view_url"))
        assertTrue(notification.contentView != null)
    }
}

/*
 * Runs the video call screen under Robolectric against VisitServer, which serves the visit API and
 * an ActionCable socket on a local port, and checks what the call sends to the server and shows on
 * screen. Every test starts in call(). It launches an incoming visit through TwilioVisitLauncher,
 * connects the app's visit socket with receiver token rt-1 and waits for the subscription. It then
 * has a bare activity start VideoCallActivity with a RoomCreated message and builds the started
 * intent up to resumed. The tests then click buttons, push socket messages, send power broadcasts
 * or advance the main looper's clock, and read each outgoing request back in order with
 * VisitServer.request.
 */
package net.mirarel.visits.gva

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import android.widget.ToggleButton
import com.melvotor.telmate.telmatescheduleandroid.AppHost
import com.melvotor.telmate.telmatescheduleandroid.MainActivity
import java.time.Duration
import net.mirarel.visits.gva.VisitServer.Companion.answerAlert
import net.mirarel.visits.gva.VisitServer.Companion.redirect
import net.mirarel.visits.gva.VisitServer.Companion.visit
import net.mirarel.visits.gva.ui.videovisit.EndVisitDialog
import net.mirarel.visits.gva.ui.videovisit.VideoCallActivity
import net.mirarel.visits.gva.ui.videovisit.view.network_quality.NetworkQualityIndicator
import net.mirarel.visits.gva.ui.videovisit.view.timer.VisitationTimerView
import net.mirarel.visits.gva.ws.VisitsWebSocketService
import net.mirarel.visits.gva.ws.msg.WsMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    /**
     * A new server is started for each test in setUp, and tearDown stops both it and the app's
     * socket, so no socket is carried over from one test to the next.
     */
    private lateinit var visits: VisitServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by the logout callback that call() passes when it launches as an inmate; the last
     * test asserts it.
     */
    private var loggedOut = false
    /**
     * Kept after call() returns so that a test can drive the lifecycle itself, for example pause,
     * stop, start and resume while the end dialog is showing.
     */
    private lateinit var controller: ActivityController<VideoCallActivity>

    @Before
    fun setUp() {
        AppHost.start().shutdown()
        visits = VisitServer().start()
    }

    @After
    fun tearDown() = visits.stop()

    /** The call as the start screen opens it once the visit socket announced the room. */
    private fun call(mode: LibraryMode): VideoCallActivity {
        // Only the inmate launch takes a device id and a logout callback; both paths get the same
        // visit JSON and redirect target.
        if (mode == LibraryMode.INCOMING_CALL_FOR_INMATE) {
            TwilioVisitLauncher.launchIncomingForInmate(app, "dev-1", visit(), redirect) { loggedOut = true }
        } else {
            TwilioVisitLauncher.launchIncomingForVisitor(app, visit(), redirect, false)
        }
        // Takes and discards the intent that the launcher started; that screen is never built,
        // because the call screen is built directly below.
        shadowOf(app).nextStartedActivity
        // Connects the socket from Koin with rt-1, the receiver_token in visit(), which is also
        // the TOKEN header that later requests are checked for.
        GlobalContext.get().koin.get<VisitsWebSocketService>().connect("rt-1")
        // Waits until VisitServer has confirmed a subscription, since push() needs both the open
        // socket and the subscribed identifier.
        AppHost.runUntil { visits.subscribed }
        // A plain activity is used as the caller only so that its shadow records the intent that
        // VideoCallActivity.start fires.
        val startScreen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The end time is 90 past the server timestamp; the first test expects the timer to read 0
        // after 31 plus 60, that is 91, seconds of looper time.
        VideoCallActivity.start(startScreen, WsMessage.RoomCreated("RM1", "tw-1", scheduledEndTime = 1090, serverTimestamp = 1000), mode)
        val intent = shadowOf(startScreen).nextStartedActivity
        controller = Robolectric.buildActivity(VideoCallActivity::class.java, intent).setup()
        // Idling runs work posted to the main handler, such as the stub Room's connect callback,
        // before the test touches the screen.
        return controller.get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Waits for the next request that matches the call prefix and parses its body, so it suits
     * only requests whose body is a JSON object.
     */
    private fun body(call: String) = JSONObject(visits.request(call).body.readUtf8())

    @Test
    fun theCallSendsTogglesFollowsTheSocketAndPowerAndReportsStats() {
        val activity = call(LibraryMode.INCOMING_CALL_FOR_VISITOR)
        // The private level is read by reflection; 4 is expected right after setup, once the room
        // has connected with network quality turned on.
        val quality = NetworkQualityIndicator::class.java.getDeclaredField("currentQualityLevel").apply { isAccessible = true }
        assertEquals(4, quality.get(activity.findViewById<NetworkQualityIndicator>(R.id.networkQualityIndicator)))

        activity.findViewById<ToggleButton>(R.id.buttonToggleAudio).performClick()
        val sound = visits.request("POST /api/v1/visits/sound")
        assertEquals("rt-1", sound.getHeader("TOKEN"))
        // The whole body string is compared, so the key order and spacing of the app's JSON both
        // matter here.
        assertEquals("""{"act":"off","reason":"user_action"}""", sound.body.readUtf8())
        assertFalse(activity.localAudioTrack!!.isEnabled)

        activity.findViewById<ToggleButton>(R.id.buttonToggleVideo).performClick()
        assertEquals("off", body("POST /api/v1/visits/video").getString("act"))

        // A server command after the user's own video off; the loop waits until the video toggle
        // is unchecked again.
        visits.push("video_on", """{"reason": "command_center_action"}""")
        AppHost.runUntil { !activity.findViewById<ToggleButton>(R.id.buttonToggleVideo).isChecked }

        // The idle lets the receiver for the power broadcast run before the test waits for the
        // video request it causes.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("power_action", body("POST /api/v1/visits/video").getString("reason"))

        // Thirty-one seconds of looper time is enough here for a stats report to be posted; its id
        // is "PC-" plus the room name RM1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        val stats = body("POST /api/v1/web_rtc_stats.json")
        assertEquals("PC-RM1", stats.getJSONArray("data").getJSONObject(0).getString("peerConnectionId"))
        val timer = activity.findViewById<View>(R.id.visitationTimer)
        assertEquals(View.VISIBLE, timer.visibility)
        // This brings the total to 91 seconds, past the 90 between the end time and the timestamp,
        // so the countdown field must have reached 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(0, VisitationTimerView::class.java.getDeclaredField("secondsRemaining").apply { isAccessible = true }.get(timer))

        activity.findViewById<View>(R.id.buttonEndCall).performClick()
        assertEquals("rt-1", visits.request("POST /api/v1/visits/end").getHeader("TOKEN"))
    }

    @Test
    fun aLostSocketShowsTheConnectionErrorAndClosesTheCall() {
        val activity = call(LibraryMode.INCOMING_CALL_FOR_VISITOR)

        // Shutting the server down drops the socket; the app must show its connection error alert,
        // and tapping OK must finish the call.
        visits.server.shutdown()
        answerAlert(activity.getString(R.string.connection_error))

        AppHost.runUntil { activity.isFinishing }
    }

    @Test
    fun theEndOfTheRoomShowsTheBillSendsTheFeedbackAndGoesBack() {
        val activity = call(LibraryMode.INCOMING_CALL_FOR_VISITOR)

        // The expected texts come from these numbers: total_minutes 12 gives "12 min", rate_cents
        // 25 gives "$0.25 per minute" and amount_charged 300 gives "$3".
        visits.push("twilio_room_ended", """{"reason_ended": "done", "total_minutes": 12, "billing": {"amount_charged": 300, "coupon_minutes": 0, "rate_cents": 25}}""")
        // The dialog fragment is added asynchronously, so the loop waits until it has a view
        // before any of its text is read.
        AppHost.runUntil { activity.supportFragmentManager.findFragmentByTag(EndVisitDialog.TAG)?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag(EndVisitDialog.TAG)!!.requireView()
        assertEquals("12 min", dialog.findViewById<TextView>(R.id.textView_call_time).text)
        assertEquals("$0.25 per minute", dialog.findViewById<TextView>(R.id.textView_cost_per_minute).text)
        assertEquals("$3", dialog.findViewById<TextView>(R.id.textView_billing).text)

        dialog.findViewById<RatingBar>(R.id.ratingBarStarts).rating = 4f
        dialog.findViewById<View>(R.id.buttonCallEndClose).performClick()

        assertEquals(4, body("POST /api/v1/visits/feedback").getInt("rating"))
        // The back intent must carry the visit's redirect_url under the extra name that redirect
        // was given.
        val back = shadowOf(activity).nextStartedActivity
        assertEquals("https://schedule.example/back", back.getStringExtra("extra_redirect_back_url"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theEndDialogClosesItselfAfterThirtySecondsOnScreenAndTheInmateIsLoggedOut() {
        val activity = call(LibraryMode.INCOMING_CALL_FOR_INMATE)

        visits.push("twilio_room_ended", """{"reason_ended": "done", "total_minutes": 3}""")
        AppHost.runUntil { activity.supportFragmentManager.findFragmentByTag(EndVisitDialog.TAG)?.view != null }
        // The 40 seconds spent stopped must not close the call, which shows that the dialog's
        // 30-second countdown runs only while the screen is resumed.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertFalse(activity.isFinishing)
        controller.start().resume()
        // After resuming, 29 seconds still leaves the call open, while 2 more, 31 seconds on
        // screen in all, closes it and runs the inmate logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertTrue(activity.isFinishing)
        assertTrue(loggedOut)
    }
}

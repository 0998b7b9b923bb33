/*
 * End-to-end Robolectric tests of the visitor's incoming video-visit flow. They launch through
 * TwilioVisitLauncher, work the payment dialog on TwilioVideoVisitStartActivity, and check what
 * the screen exchanges with VisitServer. setUp starts and at once shuts down the AppHost server,
 * then starts a VisitServer, which tearDown stops. open launches a visit with the given billing
 * JSON, takes the intent the launcher started, brings the activity up and waits until the payment
 * dialog has a view. Server pushes drive room creation and failures, and requests are read back
 * from VisitServer by method and path.
 */
package net.mirarel.visits.gva

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melvotor.telmate.telmatescheduleandroid.AppHost
import com.melvotor.telmate.telmatescheduleandroid.MainActivity
import net.mirarel.visits.gva.VisitServer.Companion.answerAlert
import net.mirarel.visits.gva.VisitServer.Companion.redirect
import net.mirarel.visits.gva.VisitServer.Companion.visit
import net.mirarel.visits.gva.ui.incoming.TwilioVideoVisitStartActivity
import net.mirarel.visits.gva.ui.videovisit.VideoCallActivity
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IncomingVisitTest {
    private lateinit var visits: VisitServer

    @Before
    fun setUp() {
        // The AppHost server is started and shut down straight away, so only VisitServer answers
        // during these tests.
        AppHost.start().shutdown()
        visits = VisitServer().start()
    }

    @After
    fun tearDown() = visits.stop()

    /** Launches as the app would and opens the start screen it asks for, until the dialog shows. */
    private fun open(billing: String?): TwilioVideoVisitStartActivity {
        val app = RuntimeEnvironment.getApplication()
        TwilioVisitLauncher.launchIncomingForVisitor(app, visit(billing), redirect, false)
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(TwilioVideoVisitStartActivity::class.java, intent).setup().get()
        // The dialog appears only after launch work completes, so runUntil waits for its view
        // before any test touches it.
        AppHost.runUntil { activity.paymentDialog?.view != null }
        return activity
    }

    private fun dialogView(activity: TwilioVideoVisitStartActivity) = activity.paymentDialog!!.requireView()

    @Test
    fun aPaidCallIsAcceptedWithTheBalanceAndTheRoomStartsTheVideoCall() {
        val activity = open("""{"rate": 25, "balance": {"money": 4599, "coupons": {"remote": 0, "universal": 0, "local": 0}}}""")
        val dialog = dialogView(activity)
        assertEquals("Inmate is calling: Ann", dialog.findViewById<TextView>(R.id.textWhoIsCalling).text.toString())
        // A balance of 4599 shows as $45.99, and 4599 / 25 gives 183 whole minutes, shown as 3
        // hours 3 mins.
        assertEquals("Your balance: $45.99 (about 3 hours 3 mins)", dialog.findViewById<TextView>(R.id.textRemainingInfo).text)
        val agree = dialog.findViewById<Button>(R.id.buttonIAgree)
        // Agree stays disabled until a payment option is picked. The coupon option is hidden
        // because every coupon count is 0.
        assertFalse(agree.isEnabled)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.optionUseMyCoupon).visibility)

        dialog.findViewById<View>(R.id.optionUseMyBalance).performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()

        // The accept carries the rt-1 token in a TOKEN header and the chosen method in the JSON
        // body.
        val accept = visits.request("PUT /api/v1/visits/accept")
        assertEquals("rt-1", accept.getHeader("TOKEN"))
        assertEquals("balance", JSONObject(accept.body.readUtf8()).getString("payment_method"))
        // The progress overlay hides once the accept completes. The room then arrives as a socket
        // push, after which the screen finishes and starts VideoCallActivity.
        AppHost.runUntil { activity.findViewById<View>(R.id.progressModal).visibility == View.GONE }

        visits.push("twilio_room_create", """{"room_uid": "RM1", "twilio_token": "tw-1"}""")
        AppHost.runUntil { activity.isFinishing }
        assertEquals(VideoCallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aCallPaidWithCouponsIsAccepted() {
        // With no money but 20 remote coupons, the coupon option is shown, and picking it enables
        // agree.
        val activity = open("""{"rate": 25, "balance": {"money": 0, "coupons": {"remote": 20, "universal": 0, "local": 0}}}""")
        val dialog = dialogView(activity)

        dialog.findViewById<View>(R.id.optionUseMyCoupon).performClick()
        dialog.findViewById<Button>(R.id.buttonIAgree).performClick()

        assertEquals("rt-1", visits.request("PUT /api/v1/visits/accept").getHeader("TOKEN"))
    }

    @Test
    fun aFreeCallIsAcceptedWithNoPaymentMethodWhileTheSocketIsUp() {
        val activity = open(null)
        val agree = dialogView(activity).findViewById<Button>(R.id.buttonIAgree)
        assertTrue(agree.isEnabled)
        // Agree is disabled while the socket is down. A new server is started, and runUntil is
        // given a longer limit to see the reconnection re-enable it.
        visits.server.shutdown()
        AppHost.runUntil { !agree.isEnabled }
        visits = VisitServer().start()
        AppHost.runUntil(15_000) { agree.isEnabled }

        agree.performClick()

        // A free call sends no payment_method field at all.
        assertFalse(JSONObject(visits.request("PUT /api/v1/visits/accept").body.readUtf8()).has("payment_method"))
    }

    @Test
    fun aFailedVisitIsExplainedByItsKeyAndClosesTheScreen() {
        val activity = open(null)

        // The failure push carries a string key, and the alert shows the string resource of that
        // name. Answering the alert closes the screen.
        visits.push("visit_failed", """{"error_message": "ws_open_connection_failed"}""")
        answerAlert(activity.getString(R.string.ws_open_connection_failed))

        AppHost.runUntil { activity.isFinishing }
    }

    @Test
    fun anUnansweredCallIsPostedAsMissed() {
        val activity = open(null)

        // Idling 60 seconds lets the unanswered-call timeout fire. The missed notification goes to
        // a channel with the id default.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60))
        AppHost.runUntil { activity.isFinishing }

        val manager = activity.getSystemService(android.app.NotificationManager::class.java)
        assertTrue(manager.getNotificationChannel("default") != null)
        val missed = shadowOf(manager).allNotifications.single()
        assertEquals("Ann", shadowOf(missed).contentText)
    }

    @Test
    fun declineIsConfirmedThenSentAndTheAppIsOpenedAgain() {
        val activity = open(null)

        // Decline first asks for confirmation; only the positive button of that AlertDialog sends
        // the PUT.
        dialogView(activity).findViewById<Button>(R.id.buttonIDecline).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertEquals("rt-1", visits.request("PUT /api/v1/visits/decline").getHeader("TOKEN"))
        AppHost.runUntil { activity.isFinishing }
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        // MainActivity is reopened with the redirect-back URL that the visit was launched with.
        assertEquals("https://schedule.example/back", back.getStringExtra("extra_redirect_back_url"))
    }
}

/*
 * Drives the visit-now path from TwilioVisitLauncher through the payment dialog of
 * TwilioVideoVisitStartActivity to visit creation, the socket and the call screen or a decline.
 * setUp registers VisitServer answers for the now request, the creation options and visit
 * creation, and their values feed the later requests: jwt-1 and appointment 55 from the now
 * answer, rate and coupons from the options, and ut-1 from creation. open() runs a launcher call,
 * builds the activity it started and returns once the payment dialog has a view. The tests then
 * read requests in the order the app sends them, choose a payment option, agree, and follow the
 * screen until it finishes.
 */
package net.mirarel.visits.gva

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.melvotor.telmate.telmatescheduleandroid.AppHost
import net.mirarel.visits.gva.ui.incoming.TwilioVideoVisitStartActivity
import net.mirarel.visits.gva.ui.videovisit.VideoCallActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisitNowTest {
    private lateinit var visits: VisitServer
    /**
     * The launchers' parameters; note that current_user_id is 0 here, while the now request is
     * expected to send 3, the value of sender_actor_id.
     */
    private val params = """{"current_user_id": 0, "sender_actor_id": 3, "receiver_actor_id": 4, "sender_actor_type": "Visitor",
        "receiver_actor_type": "Inmate", "appointment_id": "9", "device_id": "d-1", "timezone": "UTC", "visit_now": true,
        "authenticity_token": "a"}"""

    @Before
    fun setUp() {
        AppHost.start().shutdown()
        // The now answer's jwt-1 must come back as the JWT header, and its appointment_id 55 in
        // later requests; ut-1 from visit creation must be used for the socket and the decline.
        visits = VisitServer().start()
            .answer("POST /api/v1/visit_requests/now.json", """{"user_id": 3, "jwt": "jwt-1", "appointment_id": 55, "visitor_id": 3,
                "inmate_id": 4, "initiator_type": "Visitor", "visit_type": "video", "type": "now", "twilio_visit_enabled": true,
                "redirect_url": "", "inmate_device_ids": ["i1"], "visitor_device_ids": ["v1"], "scheduled_start_time": 0, "scheduled_end_time": 0}""")
            .answer("GET /api/v1/visits/creation_options", """{"billing": {"rate": 25, "balance": {"money": 4500,
                "coupons": {"remote": 0, "universal": 0, "local": 120}}}, "recipient_name": "Bo",
                "visit": {"allowed_to_record": false, "max_duration": 20, "scheduled_end_time": 0}}""")
            .answer("POST /api/v1/visits", """{"user_token": "ut-1"}""")
    }

    @After
    fun tearDown() = visits.stop()

    private fun open(start: () -> Unit): TwilioVideoVisitStartActivity {
        start()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(TwilioVideoVisitStartActivity::class.java, intent).setup().get()
        // The creation options are fetched asynchronously, so the dialog exists only after that
        // answer, and the loop waits for its view.
        AppHost.runUntil { activity.paymentDialog?.view != null }
        return activity
    }

    @Test
    fun visitorsVisitNowGetsOptionsIsPaidByTheRecipientCreatedAndStarted() {
        val activity = open { TwilioVisitLauncher.startVisitNowAsVisitor(RuntimeEnvironment.getApplication(), params) }
        val now = visits.request("POST /api/v1/visit_requests/now.json")
        val nowBody = JSONObject(now.body.readUtf8())
        assertEquals(3, nowBody.getInt("current_user_id"))
        assertEquals("9", nowBody.getString("appointment_id"))
        val options = visits.request("GET /api/v1/visits/creation_options")
        assertEquals("jwt-1", options.getHeader("JWT"))
        // This must be 55 from the now answer, not "9" from the launch parameters.
        assertEquals("55", options.requestUrl!!.queryParameter("visit[appointment_id]"))
        val dialog = activity.paymentDialog!!.requireView()
        assertEquals("Video visit cost: $0.25 per minute", dialog.findViewById<TextView>(R.id.textVideoVisitCost).text.toString())
        // The recording status line is expected to be visible even though the options answer has
        // allowed_to_record set to false.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.textVisitRecordingStatus).visibility)

        // The second option must produce payer "recipient" in the create request below.
        dialog.findViewById<View>(R.id.optionSecondVariant).performClick()
        dialog.findViewById<Button>(R.id.buttonIAgree).performClick()

        val create = visits.request("POST /api/v1/visits")
        assertEquals("jwt-1", create.getHeader("JWT"))
        val visit = JSONObject(create.body.readUtf8()).getJSONObject("visit")
        assertEquals("recipient", visit.getString("payer"))
        assertEquals("55", visit.getString("appointment_id"))
        assertEquals("i1", visit.getJSONArray("inmate_device_ids").getString(0))
        // The socket request must carry the user token from visit creation as its WebSocket
        // subprotocol header.
        assertEquals("ut-1", visits.request("GET /cable").getHeader("Sec-WebSocket-Protocol"))
        AppHost.runUntil { activity.findViewById<View>(R.id.textCalling).visibility == View.VISIBLE }

        // A room created on the socket must finish the start screen and start VideoCallActivity.
        visits.push("twilio_room_create", """{"room_uid": "RM2", "twilio_token": "tw-2"}""")
        AppHost.runUntil { activity.isFinishing }
        assertEquals(VideoCallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun anInmatesCallIsPaidWithCouponsAndCanBeCalledOffFromItsScreen() {
        var loggedOut = false
        val activity = open { TwilioVisitLauncher.startVisitNowAsInmate(RuntimeEnvironment.getApplication(), params) { loggedOut = true } }
        val dialog = activity.paymentDialog!!.requireView()

        // The coupon option must send payment_method coupon_local, the kind of the only coupon
        // balance that is not zero.
        dialog.findViewById<View>(R.id.optionUseMyCoupon).performClick()
        dialog.findViewById<Button>(R.id.buttonIAgree).performClick()
        assertEquals("coupon_local", JSONObject(visits.request("POST /api/v1/visits").body.readUtf8()).getJSONObject("visit").getString("payment_method"))
        val decline = activity.findViewById<View>(R.id.buttonOutgoingDecline)
        // The decline button appears only after the visit is created, so the test waits for it to
        // become visible before clicking.
        AppHost.runUntil { decline.visibility == View.VISIBLE }

        decline.performClick()

        // Declining must send ut-1 as the TOKEN header, finish the screen and run the inmate
        // logout callback.
        assertEquals("ut-1", visits.request("PUT /api/v1/visits/decline").getHeader("TOKEN"))
        AppHost.runUntil { activity.isFinishing }
        assertTrue(loggedOut)
    }
}

/*
 * Tests VisitsWebSocketService directly against the /cable endpoint of VisitServer, without any
 * activity. Each test instance builds the service with the socket URL and the failure key
 * ws_open_connection_failed, and every callback adds a short string to a shared list. Tests wait
 * until the list reaches a given size and then compare the whole list, so the order of callbacks
 * and any extra callbacks both count. tearDown disconnects the service before it stops the server.
 */
package net.mirarel.visits.gva

import com.melvotor.telmate.telmatescheduleandroid.AppHost
import net.mirarel.visits.gva.data.ActionAct
import net.mirarel.visits.gva.data.ActionReason
import net.mirarel.visits.gva.ws.VisitsWebSocketService
import net.mirarel.visits.gva.ws.WebSocketUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class VisitsWebSocketServiceTest {
    /**
     * A var because the reconnection test replaces it with a new server on the same port while the
     * service keeps retrying.
     */
    private var visits = VisitServer().start()
    /**
     * Synchronized because awaitEvents reads the list's size while callbacks add to it.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private val service = VisitsWebSocketService(WebSocketUrl("ws://localhost:${AppHost.PORT}/cable"), "ws_open_connection_failed").apply {
        onWebSocketConnected = { events.add("connected") }
        onWebSocketConnectionChanged = { events.add("online=$it") }
        onConnectionFailed = { events.add("failed") }
        onWebSocketMessageError = { events.add("message error") }
        onRoomCreated = { events.add("room ${it.roomUid} ${it.twilioToken}") }
        onRoomEnded = { events.add("ended ${it.totalMinutes} ${it.endBilling?.amountCharged}") }
        onVideoAction = { events.add("video ${it.action} ${it.reason}") }
        onVisitDeclined = { events.add("declined") }
        onVisitFailed = { events.add("visit failed $it") }
    }

    @After
    fun tearDown() {
        service.disconnect()
        visits.stop()
    }

    /**
     * This waits only until at least count events have arrived; the exact list is checked
     * afterwards, so any unexpected extra event fails that assert.
     */
    private fun awaitEvents(count: Int) = AppHost.runUntil(15_000) { events.size >= count }

    @Test
    fun connectionStatesFollowTheSocket() {
        service.connect("rt")
        awaitEvents(1)

        visits.server.shutdown()
        // Shutting the server down must give online=false and then failed, and a new server on the
        // same port must then give online=true.
        awaitEvents(3)
        visits = VisitServer().start()
        awaitEvents(4)

        assertEquals(listOf("connected", "online=false", "failed", "online=true"), events)
    }

    @Test
    fun aFirstFailedAttemptFailsTheVisit() {
        // With no server at the first connect, the first event must be a failed visit carrying the
        // key given to the constructor.
        visits.stop()

        service.connect("rt")
        awaitEvents(1)

        assertEquals("visit failed ws_open_connection_failed", events[0])
    }

    @Test
    fun messagesAreDispatchedByAction() {
        service.connect("rt")
        awaitEvents(1)

        // Eight pushes must give six events after "connected": the unknown action and video_on
        // with null data give none, while a room create without room_uid gives a message error.
        visits.push("twilio_room_create", """{"room_uid": "RM1", "twilio_token": "tw"}""")
        visits.push("unknown", """{"a": 1}""")
        visits.push("video_on", "null")
        visits.push("video_off", """{"reason": "power_action"}""")
        visits.push("twilio_room_ended", """{"reason_ended": "done", "total_minutes": 12, "billing": {"amount_charged": 300, "coupon_minutes": 0, "rate_cents": 25}}""")
        visits.push("visit_failed", """{"error_message": "visit_expired"}""")
        visits.push("visit_declined", "{}")
        visits.push("twilio_room_create", """{"participant_ids": "x"}""")
        awaitEvents(7)

        assertEquals(listOf("connected", "room RM1 tw", "video ${ActionAct.OFF} ${ActionReason.POWER_ACTION}", "ended 12 300",
            "visit failed visit_expired", "declined", "message error"), events)
    }
}

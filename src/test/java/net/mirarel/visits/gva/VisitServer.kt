package net.mirarel.visits.gva

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melvotor.telmate.telmatescheduleandroid.AppHost
import com.melvotor.telmate.telmatescheduleandroid.MainActivity
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import net.mirarel.visits.gva.ui.RedirectBackInfo
import net.mirarel.visits.gva.ws.VisitsWebSocketService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowDialog

/**
 * The visit servers on the settings' address: answers by "METHOD path" prefix (an empty JSON
 * object otherwise) and an ActionCable endpoint at /cable that confirms subscriptions and pushes
 * the test's messages.
 */
class VisitServer : Dispatcher() {
    val server = MockWebServer().apply { dispatcher = this@VisitServer }
    private val answers = linkedMapOf<String, MockResponse>()
    @Volatile var socket: WebSocket? = null
    @Volatile private var identifier: String? = null
    @Volatile var subscribed = false

    private val cable = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            webSocket.send("""{"type": "welcome"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val command = JSONObject(text)
            if (command.getString("command") == "subscribe") {
                identifier = command.getString("identifier")
                webSocket.send(JSONObject().put("type", "confirm_subscription").put("identifier", identifier).toString())
                subscribed = true
            }
        }
    }

    companion object {
        /** Back to the app's MainActivity, as the app hands it to TwilioVisitLauncher. */
        @Suppress("UNCHECKED_CAST")
        val redirect = RedirectBackInfo("extra_redirect_back_url", MainActivity::class.java as Class<Activity>)

        /** An incoming visit's JSON, with receiver token rt-1. */
        fun visit(billing: String? = null) = """{"initiator_id": 7, "initiator_name": "Ann", "initiator_image": "",
            "receiver_token": "rt-1", "billing": $billing, "appointment_id": "55", "redirect_url": "https://schedule.example/back",
            "visit": {"allowed_to_record": true, "max_duration": 30, "scheduled_end_time": 0, "call_type": "visit_now"}}"""

        /** Waits for the library's alert, checks its message and taps OK. */
        fun answerAlert(message: String) {
            AppHost.runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val alert = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(message, alert.findViewById<TextView>(android.R.id.message)!!.text)
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    fun start() = apply { server.start(AppHost.PORT) }

    fun answer(call: String, body: String, code: Int = 200) = apply { answers[call] = MockResponse().setResponseCode(code).setBody(body) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.path == "/cable") return MockResponse().withWebSocketUpgrade(cable)
        return answers.entries.firstOrNull { "${request.method} ${request.path}".startsWith(it.key) }?.value ?: MockResponse().setBody("{}")
    }

    fun push(action: String, data: String) {
        socket!!.send(JSONObject().put("identifier", identifier).put("message", JSONObject("""{"action": "$action", "data": $data}""")).toString())
    }

    /** The next request for this "METHOD path" prefix, skipping others; the main looper runs meanwhile. */
    fun request(call: String): RecordedRequest {
        var found: RecordedRequest? = null
        AppHost.runUntil {
            generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.firstOrNull { "${it.method} ${it.path}".startsWith(call) }
                ?.let { found = it }
            found != null
        }
        return found!!
    }

    /** Stops the server and the app's visit socket, so that no test's socket outlives it. */
    fun stop() {
        GlobalContext.getOrNull()?.koin?.get<VisitsWebSocketService>()?.disconnect()
        socket?.close(1000, null)
        server.shutdown()
    }
}

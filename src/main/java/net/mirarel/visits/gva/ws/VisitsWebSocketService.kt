/*
 * Opens an ActionCable websocket subscription to a visit notifications channel, authenticated by a
 * receiver token in a request header, and turns its events into optional callback properties set
 * by the caller. connect() builds the consumer, wires each subscription handler and then connects;
 * received payloads are parsed with Gson and routed by their action string. A shared State of
 * three flags, written only through setState, lets the handlers tell a first connection from a
 * reconnection and a first failure from a repeated one. Handlers read the callback properties when
 * events arrive, so a callback assigned late only sees later events.
 */
package net.mirarel.visits.gva.ws

import android.os.Build
import android.util.Log

import com.google.gson.Gson
import com.newrelic.agent.android.instrumentation.Instrumented
import com.vinted.actioncable.client.kotlin.ActionCable
import com.vinted.actioncable.client.kotlin.Channel
import com.vinted.actioncable.client.kotlin.Consumer

import java.net.URI
import java.util.concurrent.TimeUnit

import net.mirarel.visits.gva.data.ActionAct
import net.mirarel.visits.gva.ws.msg.ActionCableMessage
import net.mirarel.visits.gva.ws.msg.VideoActionData
import net.mirarel.visits.gva.ws.msg.VisitFailedErrorMessage
import net.mirarel.visits.gva.ws.msg.WsMessage.RoomCreated
import net.mirarel.visits.gva.ws.msg.WsMessage.RoomEnded
import net.mirarel.visits.gva.ws.msg.WsMessage.VideoAction

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import com.google.gson.JsonParseException

import timber.log.Timber

/**
 * Seconds; OkHttp sends a websocket ping frame at this interval.
 */
const val HTTP_PING_INTERVAL: Long = 1L
/**
 * Seconds allowed for establishing the connection.
 */
const val HTTP_CONNECT_INTERVAL: Long = 60L

const val VISIT_NOTIFICATIONS_CHANNEL = "VisitNotificationsChannel"
/**
 * The receiver token travels in the websocket subprotocol header rather than in the URL.
 */
const val WS_USER_TOKEN_HEADER_KEY = "Sec-WebSocket-Protocol"

@Instrumented
class VisitsWebSocketService(
    private val webSocketUrl: WebSocketUrl,
    private val startVisitFailedMessage: String
) {

    /**
     * Replaced on every connect(); disconnect() checks isInitialized so it can run before any
     * connect.
     */
    private lateinit var consumer: Consumer

    var onWebSocketConnected: (() -> Unit)? = null
    var onWebSocketConnectionChanged: ((Boolean) -> Unit)? = null
    var onWebSocketMessageError: ((String) -> Unit)? = null
    var onRoomCreated: ((RoomCreated) -> Unit)? = null
    var onRoomEnded: ((RoomEnded) -> Unit)? = null
    var onVideoAction: ((VideoAction) -> Unit)? = null
    var onVisitDeclined: (() -> Unit)? = null
    var onVisitFailed: ((String) -> Unit)? = null
    var onConnectionFailed: ((Throwable) -> Unit)? = null

    private val state = State()

    /**
     * Flags start with isFirstConnectionAttempt true, so a failure before any onConnected is
     * reported as a failed visit start rather than as a dropped connection.
     */
    fun connect(receiverToken: String) {
        resetState()
        setState(
            isOnConnectedArrived = false,
            isOnFailedArrived = false,
            isFirstConnectionAttempt = true
        )
        val uri = URI(webSocketUrl.url)
        val options = Consumer.Options()
        options.connection.headers = mapOf(WS_USER_TOKEN_HEADER_KEY to receiverToken)
        // With reconnection enabled the library retries after failures, so onConnected and
        // onFailed can each fire several times per connect().
        options.connection.reconnection = true
        options.connection.okHttpClientFactory = { createOkHttpClient() }
        consumer = ActionCable.createConsumer(uri, options)
        val channel = Channel(VISIT_NOTIFICATIONS_CHANNEL)
        val subscription = consumer.subscriptions.create(
            channel
        )
        // A connection with isOnConnectedArrived false fires onWebSocketConnected; one after a
        // failure that left the flag true fires onWebSocketConnectionChanged(true). Rejection,
        // received messages and disconnection reset the flags, so the next connection counts as
        // new again.
        subscription.onConnected = {
            Timber.d("WS :: ActionCable WS subscription connected")
            Timber.d("WS :: state.isOnConnectionArrived = " + state.isOnConnectedArrived)
            if (!state.isOnConnectedArrived) {
                onWebSocketConnected?.invoke()
            } else {
                onWebSocketConnectionChanged?.invoke(true)
            }
            setState(
                isOnConnectedArrived = true,
                isOnFailedArrived = false,
                isFirstConnectionAttempt = false
            )
        }
        subscription.onRejected = {
            Timber.d("WS :: ActionCable WS subscription rejected")
            resetState()
        }
        subscription.onReceived = {
            Log.e(
                TAG,
                "WS :: ActionCable WS received: $it"
            )
            dispatchWebSocketMessage(it.toString())
            resetState()
        }
        // Example after a successful connection, flags (true, false, false): the first failure
        // fires onWebSocketConnectionChanged(false) and sets (true, true, false); a second failure
        // then finds isOnFailedArrived true and fires onConnectionFailed with the error.
        subscription.onFailed = {
            Log.e(
                TAG,
                "WS :: ActionCable WS failed: " + it.message
            )
            if (state.isFirstConnectionAttempt) {
                Timber.d("This is a first connection attempt. Maybe WS already closed.")
                onVisitFailed?.invoke(startVisitFailedMessage)
                setState(
                    isOnConnectedArrived = false,
                    isOnFailedArrived = true,
                    isFirstConnectionAttempt = false
                )
            } else {
                if (!state.isOnFailedArrived) {
                    onWebSocketConnectionChanged?.invoke(false)
                } else {
                    onConnectionFailed?.invoke(it)
                }
                // Keeping isOnConnectedArrived true makes a later successful retry report
                // onWebSocketConnectionChanged(true).
                setState(
                    isOnConnectedArrived = true,
                    isOnFailedArrived = true,
                    isFirstConnectionAttempt = false
                )
            }
        }
        subscription.onDisconnected = {
            Timber.d("WS :: ActionCable WS disconnected")
            resetState()
        }
        Timber.d("WS :: Connecting to $uri")
        consumer.connect()
    }

    fun disconnect() {
        if (this::consumer.isInitialized) {
            consumer.disconnect()
        }
        resetState()
    }

    /**
     * Expects an envelope with action and data; data is re-serialized through toString() and
     * parsed again into the type for that action. Unknown actions are ignored, and only
     * JsonParseException is caught and forwarded.
     */
    private fun dispatchWebSocketMessage(msg: String) {
        try {
            val message = Gson().fromJson(
                msg,
                ActionCableMessage::class.java
            )
            // Envelopes without data end here with no callback.
            message.data ?: return
            when (message.action) {
                "twilio_room_create" -> {
                    val roomCreated = Gson()
                        .fromJson(message.data.toString(), RoomCreated::class.java)
                    onRoomCreated?.invoke(roomCreated)
                }
                "twilio_room_ended" -> {
                    val roomEnded = Gson()
                        .fromJson(message.data.toString(), RoomEnded::class.java)
                    onRoomEnded?.invoke(roomEnded)
                }
                "video_on" -> {
                    onVideoAction?.invoke(constructVideoAction(ActionAct.ON, message.data.toString()))
                }
                "video_off" -> {
                    onVideoAction?.invoke(constructVideoAction(ActionAct.OFF, message.data.toString()))
                }
                "visit_failed" -> {
                    val visitError = Gson()
                        .fromJson(message.data.toString(), VisitFailedErrorMessage::class.java)
                    Timber.d("WS :: Visit Failed. Data = " + visitError.errorMessage)
                    onVisitFailed?.invoke(visitError.errorMessage)
                }
                "visit_declined" -> {
                    Timber.d("WS :: Visit Declined detected")
                    onVisitDeclined?.invoke()
                }
            }
        } catch (e: JsonParseException) {
            Log.e(
                TAG,
                "WS :: Error parsing WS message"
            )
            onWebSocketMessageError?.invoke(e.message!!)
        }
    }

    private fun createOkHttpClient(): OkHttpClient {
        // Each call builds a new client, since the consumer asks the factory for one.
        val builder = OkHttpClient.Builder()
            .pingInterval(HTTP_PING_INTERVAL, TimeUnit.SECONDS)
            .connectTimeout(HTTP_CONNECT_INTERVAL, TimeUnit.SECONDS)
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        // Headers are not logged, since they carry the receiver token
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        builder.addInterceptor(httpLoggingInterceptor)
        // Below API 21 the client gets a TLSSocketFactory and its trust manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val sslSocketFactory = TLSSocketFactory()
            builder.sslSocketFactory(sslSocketFactory, sslSocketFactory.trustManager())
        }
        return builder.build()
    }

    /**
     * Keeps only the reason field of the payload, paired with the ON or OFF act chosen from the
     * action string.
     */
    private fun constructVideoAction(action: ActionAct, json: String): VideoAction {
        val videoData = Gson()
            .fromJson(json, VideoActionData::class.java)
        return VideoAction(action, videoData.reason)
    }

    /**
     * All three flags are always written together, so each caller states the full state.
     */
    private fun setState(
        isOnConnectedArrived: Boolean,
        isOnFailedArrived: Boolean,
        isFirstConnectionAttempt: Boolean
    ) {
        state.isOnConnectedArrived = isOnConnectedArrived
        state.isOnFailedArrived = isOnFailedArrived
        state.isFirstConnectionAttempt = isFirstConnectionAttempt
    }

    private fun resetState() {
        setState(
            isOnConnectedArrived = false,
            isOnFailedArrived = false,
            isFirstConnectionAttempt = false
        )
    }

    /**
     * One instance per service, shared by every subscription handler of the current consumer.
     */
    class State {
        var isOnConnectedArrived = false
        var isOnFailedArrived = false
        var isFirstConnectionAttempt = false
    }

    companion object {
        private const val TAG = "WebSocketService"
    }
}

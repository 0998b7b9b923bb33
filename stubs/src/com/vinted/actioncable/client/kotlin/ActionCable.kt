/*
 * Stand-in replacement for the ActionCable client library (not served by any registry this
 * project reaches): the members the video-visit library calls, speaking the ActionCable protocol
 * over OkHttp's WebSocket (welcome, subscribe, confirm/reject_subscription, ping, messages).
 */
package com.vinted.actioncable.client.kotlin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

object ActionCable {
    fun createConsumer(uri: URI, options: Consumer.Options = Consumer.Options()) = Consumer(uri, options)
}

/** A channel to subscribe to, identified by its name. */
class Channel(val name: String) {
    /**
     * The identifier holds only the channel name; the library's Channel can also take parameters
     * that go into its identifier, which this class cannot.
     */
    internal val identifier: String = JsonObject().apply { addProperty("channel", name) }.toString()
}

class Subscription internal constructor(internal val channel: Channel) {
    var onConnected: (() -> Unit)? = null
    var onRejected: (() -> Unit)? = null
    var onReceived: ((Any?) -> Unit)? = null
    var onFailed: ((Throwable) -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
}

class Subscriptions internal constructor(private val consumer: Consumer) {
    internal val all = mutableListOf<Subscription>()

    fun create(channel: Channel): Subscription = Subscription(channel).also {
        all.add(it)
        consumer.subscribe(it)
    }
}

class Consumer internal constructor(private val uri: URI, private val options: Options) {
    class Options {
        val connection = Connection()

        class Connection {
            var headers: Map<String, String>? = null
            var reconnection = false
            /** Delay before each new attempt after a failure, in milliseconds. */
            var reconnectionDelay = 1000L
            var okHttpClientFactory: (() -> OkHttpClient)? = null
        }
    }

    val subscriptions = Subscriptions(this)
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "actioncable").apply { isDaemon = true } }
    private var webSocket: WebSocket? = null
    private var open = false
    private var wanted = false

    @Synchronized
    fun connect() {
        wanted = true
        val client = options.connection.okHttpClientFactory?.invoke() ?: OkHttpClient()
        val request = Request.Builder().url(uri.toString().replaceFirst("ws", "http"))
        options.connection.headers?.forEach { (name, value) -> request.header(name, value) }
        webSocket = client.newWebSocket(request.build(), Listener())
    }

    @Synchronized
    fun disconnect() {
        wanted = false
        webSocket?.close(1000, null)
        webSocket = null
    }

    @Synchronized
    internal fun subscribe(subscription: Subscription) {
        if (open) send("subscribe", subscription.channel)
    }

    private fun send(command: String, channel: Channel) {
        webSocket?.send(JsonObject().apply {
            addProperty("command", command)
            addProperty("identifier", channel.identifier)
        }.toString())
    }

    private fun subscription(identifier: String?) = subscriptions.all.filter { it.channel.identifier == identifier }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            val identifier = message.get("identifier")?.asString
            when (message.get("type")?.asString) {
                "welcome" -> synchronized(this@Consumer) {
                    open = true
                    subscriptions.all.forEach { send("subscribe", it.channel) }
                }
                "confirm_subscription" -> subscription(identifier).forEach { it.onConnected?.invoke() }
                "reject_subscription" -> subscription(identifier).forEach { it.onRejected?.invoke() }
                "disconnect" -> webSocket.close(1000, null)
                "ping" -> Unit
                else -> subscription(identifier).forEach { it.onReceived?.invoke(message.get("message")) }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            open = false
            subscriptions.all.forEach { it.onDisconnected?.invoke() }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            open = false
            subscriptions.all.forEach { it.onFailed?.invoke(t) }
            if (options.connection.reconnection && wanted) {
                scheduler.schedule({ if (wanted) connect() }, options.connection.reconnectionDelay, TimeUnit.MILLISECONDS)
            }
        }
    }
}

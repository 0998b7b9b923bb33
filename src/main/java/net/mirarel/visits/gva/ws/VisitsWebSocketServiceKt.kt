@file:JvmName("VisitsWebSocketServiceKt")

package net.mirarel.visits.gva.ws

/**
 * Both values are in seconds: a 1 s ping and a 60 s connect timeout.
 */
const val HTTP_PING_INTERVAL: Long = 1L
const val HTTP_CONNECT_INTERVAL: Long = 60L

const val VISIT_NOTIFICATIONS_CHANNEL = "VisitNotificationsChannel"
/**
 * The receiver token is sent as the value of the WebSocket subprotocol header.
 */
const val WS_USER_TOKEN_HEADER_KEY = "Sec-WebSocket-Protocol"

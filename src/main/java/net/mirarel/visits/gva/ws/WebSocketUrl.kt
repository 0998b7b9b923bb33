/*
 * Holds the websocket endpoint string the visits service connects to.
 */
package net.mirarel.visits.gva.ws

data class WebSocketUrl(val url: String)

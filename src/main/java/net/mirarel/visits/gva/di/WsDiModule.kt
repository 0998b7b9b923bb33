/*
 * Koin module that creates one shared websocket service from a URL built out of three string
 * resources and a fixed failure-message identifier; androidContext() resolves only if Koin was
 * started with an Android context.
 */
package net.mirarel.visits.gva.di

import android.content.Context
import net.mirarel.visits.gva.R
import net.mirarel.visits.gva.ws.VisitsWebSocketService
import net.mirarel.visits.gva.ws.WebSocketUrl
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val wsDiModule = module() {

    single {
        VisitsWebSocketService(
            webSocketUrl = provideWebSocketUrl(androidContext()),
            startVisitFailedMessage = provideStartVisitFailedMessage()
        )
    }
}

private fun provideWebSocketUrl(context: Context): WebSocketUrl {
    val webSocketUrl = context.resources.run {
        // The parts are joined with no separator, so each resource must carry its own delimiters.
        getString(R.string.GVS_WS_PROTOCOL) +
                getString(R.string.GVS_API_HOST) +
                getString(R.string.GVS_WS_CABLE)
    }
    return WebSocketUrl(webSocketUrl)
}

private fun provideStartVisitFailedMessage(): String {
    return "ws_open_connection_failed"
}

/*
 * Lists the states of the incoming-call and visit flow as a sealed hierarchy, so a when over
 * CallViewState can cover every case. Singleton objects carry no data, while data classes carry
 * the matching exception, room, URL, options, token or error.
 */
package net.mirarel.visits.gva.ui.incoming

import net.mirarel.visits.gva.data.CreationOptions
import net.mirarel.visits.gva.ws.msg.WsMessage

sealed class CallViewState {
    object WebSocketOpened : CallViewState()
    object CallIncoming : CallViewState()
    object CallAccepted : CallViewState()
    object CallRejected : CallViewState()
    object CallMissed : CallViewState()

    data class Fail(val exception: Exception) : CallViewState()

    data class StartVisit(val room: WsMessage.RoomCreated) : CallViewState()

    data class ResumeVisitWithWeb(val url: String) : CallViewState()

    data class CreationOptionsReceived(val options: CreationOptions) : CallViewState()
    data class WebSocketMessageError(val error: String) : CallViewState()
    /**
     * Holds any Throwable, unlike Fail, which accepts only an Exception.
     */
    data class WebSocketConnectionFailed(val exception: Throwable) : CallViewState()

    data class VisitCreated(val recipientToken: String) : CallViewState()
    data class VisitFailed(val errorMessageKey: String) : CallViewState()

    object VisitDeclined : CallViewState()

    object ConnectionToWSLost : CallViewState()
    /**
     * Unlike ConnectionToWSLost, this reports both directions of connectivity through the online
     * flag.
     */
    data class OnWebSocketConnectionChanged(val online: Boolean) : CallViewState()
}

/*
 * Each nested subclass is one state of the video call screen; the toggle states carry a flag, and
 * the end and failure states carry the message, message key or exception the screen shows.
 */
package net.mirarel.visits.gva.ui.videovisit

import net.mirarel.visits.gva.data.ActionReason
import net.mirarel.visits.gva.ws.msg.WsMessage

/**
 * What the video call screen shows, as VideoCallViewModel reports it.
 */
abstract class VideoCallViewState {
    data class AudioEnabledState(val enabled: Boolean) : VideoCallViewState()
    data class VideoEnabledState(val enabled: Boolean, val reason: ActionReason) : VideoCallViewState()
    data class RoomEndedState(val data: WsMessage.RoomEnded) : VideoCallViewState()
    data class VisitFailed(val errorMessageKey: String) : VideoCallViewState()
    object ConnectionToWSLost : VideoCallViewState()
    data class Failed(val exception: Exception) : VideoCallViewState()
}

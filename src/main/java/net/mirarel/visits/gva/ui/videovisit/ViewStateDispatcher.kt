/*
 * Observes the view model's state store and turns each state into a call on the activity. A lost
 * socket connection shows the connection error alert with CloseOnErrorAction as its action.
 */
package net.mirarel.visits.gva.ui.videovisit

import net.mirarel.visits.gva.R
import net.mirarel.visits.gva.ui.alert

internal class ViewStateDispatcher(val activity: VideoCallActivity)
    : (VideoCallViewState) -> Unit {

    override fun invoke(viewState: VideoCallViewState) {
        // States not listed here, such as Failed from the API calls, lead to no action.
        when (viewState) {
            is VideoCallViewState.AudioEnabledState ->
                activity.audioEnabled(viewState.enabled)
            is VideoCallViewState.VideoEnabledState ->
                activity.videoStateChanged(viewState.enabled, viewState.reason)
            is VideoCallViewState.RoomEndedState ->
                activity.videoVisitEnded(viewState.data)
            is VideoCallViewState.VisitFailed ->
                activity
                    .videoVisitFailed(viewState.errorMessageKey)
            is VideoCallViewState.ConnectionToWSLost ->
                activity.alert(R.string.connection_error, CloseOnErrorAction(this))
        }
    }
}

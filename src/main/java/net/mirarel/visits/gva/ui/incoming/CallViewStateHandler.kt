package net.mirarel.visits.gva.ui.incoming

import net.mirarel.visits.gva.R
import net.mirarel.visits.gva.TwilioVisitLauncher
import net.mirarel.visits.gva.ui.alert
import net.mirarel.visits.gva.ui.getStringResourceByName
import timber.log.Timber

/**
 * Maps each view state to its UI reaction; every branch hides the progress modal.
 */
internal class CallViewStateHandler(val activity: TwilioVideoVisitStartActivity) : (CallViewState) -> Unit {
    override operator fun invoke(it: CallViewState) {
        // The when has no else, so a state matching no branch does nothing, not even hiding the
        // modal.
        when {
            // WebSocketOpened and VisitDeclined are compared by equality; every other state is
            // matched by type.
            it == CallViewState.WebSocketOpened -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState WebSocketOpened")
                activity.launchStrategy.webSocketOpened()
            }
            it == CallViewState.VisitDeclined -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState CallRejected || VisitDeclined ")
                activity.visitDeclined()
            }
            it is CallViewState.ConnectionToWSLost -> {
                Timber.d("CallViewState VisitFailed")
                activity.setProgressModalVisible(false)
                // Dismissing the alert closes the activity through closeFromError.
                activity.alert(R.string.connection_error) { activity.closeFromError() }
            }
            // Only logs; no alert is shown and the activity stays open.
            it is CallViewState.WebSocketConnectionFailed -> {
                activity.setProgressModalVisible(false)
                Timber.d("WebSocket Connection Failed. AppointmentID=[${activity.appointmentId}]")
            }
            it is CallViewState.ResumeVisitWithWeb -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState ResumeVisitWithWeb")
                // The URL is stored before the redirect back is started.
                TwilioVisitLauncher.redirectUrl = it.url
                TwilioVisitLauncher.redirectBackAfterVisit(activity)
            }
            it is CallViewState.VisitCreated -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState VisitCreated")
                activity.visitCreated(it.recipientToken)
            }
            it is CallViewState.WebSocketMessageError -> {
                Timber.d("CallViewState WebSocketMessageError")
                activity.setProgressModalVisible(false)
                activity.alert(message = it.error) { activity.closeFromError() }
            }
            it is CallViewState.CreationOptionsReceived -> {
                Timber.d("CallViewState CreationOptionsReceived")
                activity.setProgressModalVisible(false)
                activity.creationOptionsReceived(it.options)
            }
            it is CallViewState.VisitFailed -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState VisitFailed")
                with(activity) {
                    // errorMessageKey is a string resource name looked up at runtime, not a
                    // resource id.
                    alert(getStringResourceByName(it.errorMessageKey)) { closeFromError() }
                }
            }
            it is CallViewState.CallAccepted -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState CallAccepted")
            }
            it is CallViewState.Fail -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState Fail")
                Timber.e("Error: ${it.exception.message}")
                // A null exception message gives an empty alert rather than failing.
                activity.alert(message = it.exception.message.orEmpty()) { activity.closeFromError() }
            }
            // Handled the same way as VisitDeclined.
            it is CallViewState.CallRejected -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState CallRejected || VisitDeclined ")
                activity.visitDeclined()
            }
            it is CallViewState.StartVisit -> {
                Timber.d("CallViewState StartVisit")
                activity.setProgressModalVisible(false)
                activity.startVideoVisit(it.room)
            }
            it is CallViewState.CallMissed -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState CallMissed")
                activity.showMissedCallNotification()
                // The missed-call notification is posted, then the screen ends.
                activity.finish()
            }
            it is CallViewState.OnWebSocketConnectionChanged -> {
                activity.setProgressModalVisible(false)
                Timber.d("CallViewState OnWebSocketConnectionChanged")
                // Skipped when paymentDialog is null.
                activity.paymentDialog?.webSocketConnectionChanged(it.online)
            }
        }
    }
}

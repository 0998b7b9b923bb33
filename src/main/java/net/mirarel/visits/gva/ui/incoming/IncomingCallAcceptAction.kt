package net.mirarel.visits.gva.ui.incoming

import net.mirarel.visits.gva.data.PaymentMethod
import net.mirarel.visits.gva.ui.payment.PaymentModalDialog
import timber.log.Timber

internal class IncomingCallAcceptAction(
    private val dialog: PaymentModalDialog,
    private val activity: TwilioVideoVisitStartActivity
) : () -> Unit {
    override fun invoke() {
        // Cleared before the request is sent, since the user has now answered.
        activity.shouldCancelIncomingVisit = false
        val paymentMethod = if (dialog.useMyBalance) PaymentMethod.BALANCE else null
        Timber.d(" METHOD = $paymentMethod")
        activity.setProgressModalVisible(true)
        // Without incomingInfo nothing is sent, but the modal stays shown and the timer still
        // stops.
        if (activity.incomingInfo != null) {
            // An already paid visit is accepted with no payment method; otherwise balance if
            // chosen, else null.
            if (dialog.isAlreadyPaid) {
                Timber.d("ALREADY PAYED")
                activity.callViewModel.acceptVisit(activity.deviceId)
            } else {
                Timber.d("BALANCE")
                activity.callViewModel.acceptVisit(activity.deviceId, paymentMethod)
            }
        }
        activity.stopWaitingInmateAnswerTimer()
    }
}

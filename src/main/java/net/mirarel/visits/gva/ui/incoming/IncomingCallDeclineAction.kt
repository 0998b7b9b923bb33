package net.mirarel.visits.gva.ui.incoming

import net.mirarel.visits.gva.ui.payment.PaymentModalDialog

internal class IncomingCallDeclineAction(
    private val dialog: PaymentModalDialog,
    private val activity: TwilioVideoVisitStartActivity
) : () -> Unit {
    override fun invoke() {
        activity.shouldCancelIncomingVisit = false
        activity.setProgressModalVisible(true)
        // The decline is sent only when the dialog holds incoming visit info; the timer stops
        // either way.
        if (dialog.incomingVisitInfo != null) activity.callViewModel.declineVisit()
        activity.stopWaitingInmateAnswerTimer()
    }
}

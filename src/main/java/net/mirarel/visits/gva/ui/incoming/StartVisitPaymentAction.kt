package net.mirarel.visits.gva.ui.incoming

import net.mirarel.visits.gva.data.CreationOptions
import net.mirarel.visits.gva.data.PaymentMethod
import net.mirarel.visits.gva.ui.payment.PaymentModalDialog

internal class StartVisitPaymentAction(
    private val dialog: PaymentModalDialog,
    private val activity: TwilioVideoVisitStartActivity,
    private val options: CreationOptions
) : () -> Unit {
    override fun invoke() {
        activity.shouldCancelIncomingVisit = false
        // Balance if the user opted for it; otherwise null, leaving the payment method
        // unspecified.
        val paymentMethod = if (dialog.useMyBalance) PaymentMethod.BALANCE else null
        activity.setProgressModalVisible(true)
        // Unlike the coupon action, no payment method is kept on the activity.
        activity.callViewModel.createVisit(options, dialog.payerOption, paymentMethod)
    }
}

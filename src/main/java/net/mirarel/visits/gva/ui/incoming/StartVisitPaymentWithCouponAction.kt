package net.mirarel.visits.gva.ui.incoming

import net.mirarel.visits.gva.data.CreationOptions
import net.mirarel.visits.gva.data.couponType
import net.mirarel.visits.gva.ui.payment.PaymentModalDialog

internal class StartVisitPaymentWithCouponAction(
    private val dialog: PaymentModalDialog,
    private val activity: TwilioVideoVisitStartActivity,
    private val options: CreationOptions
) : () -> Unit {
    override fun invoke() {
        activity.shouldCancelIncomingVisit = false
        activity.setProgressModalVisible(true)
        // The coupon type comes from billing and is kept on the activity, then passed to
        // createVisit as the payment method.
        activity.couponPaymentMethod = options.billing.couponType
        activity.callViewModel.createVisit(options, dialog.payerOption, activity.couponPaymentMethod)
    }
}

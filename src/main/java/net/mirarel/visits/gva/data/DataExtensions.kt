package net.mirarel.visits.gva.data

val IncomingVisitInfo.isFreeCall
    get() = billing == null || billing.rate <= 0
val CreationOptions.isFreeCall
    get() = billing == null || billing.rate <= 0

/**
 * Free and already paid differ: billing with rate 0 is free, yet shouldIPayForVisit still returns
 * true.
 */
val IncomingVisitInfo.isAlreadyPayed
    get() = billing == null

fun IncomingVisitInfo.shouldIPayForVisit() = !isAlreadyPayed

// Remote coupons first, then local, then universal; falls back to the money balance
val BillingInfo.couponType
    get() = when {
        // Coupons with remote 0, universal 2 and local 1 give COUPON_LOCAL.
        balance!!.coupons!!.remote != 0 -> PaymentMethod.COUPON_REMOTE
        balance!!.coupons!!.local != 0 -> PaymentMethod.COUPON_LOCAL
        balance!!.coupons!!.universal != 0 -> PaymentMethod.COUPON_ALL
        else -> PaymentMethod.BALANCE
    }

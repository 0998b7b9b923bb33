/*
 * Describes the final billing attached to an ended room, read from snake_case JSON keys through
 * Gson.
 */
package net.mirarel.visits.gva.ws.msg

import com.google.gson.annotations.SerializedName

data class EndBilling(
    @SerializedName("amount_charged")
    val amountCharged: Int,

    @SerializedName("coupon_minutes")
    val couponMinutes: Int,

    @SerializedName("rate_cents")
    val rate: Int,
)

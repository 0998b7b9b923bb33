/*
 * Lists payment methods that Gson maps to and from the lowercase snake_case strings given in each
 * @SerializedName.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

enum class PaymentMethod {
    @SerializedName("coupon_all")
    COUPON_ALL,
    @SerializedName("coupon_local")
    COUPON_LOCAL,
    @SerializedName("coupon_remote")
    COUPON_REMOTE,
    @SerializedName("balance")
    BALANCE,
    @SerializedName("free")
    FREE;
}

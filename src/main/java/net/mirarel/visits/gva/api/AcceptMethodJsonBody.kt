/*
 * Holds the JSON body for accepting a visit; Gson writes the payment method and device id under
 * the two key constants.
 */
package net.mirarel.visits.gva.api

import com.google.gson.annotations.SerializedName
import net.mirarel.visits.gva.data.PaymentMethod

const val PAYMENT_METHOD_KEY = "payment_method"

const val CURRENT_DEVICE_ID = "current_device_id"

class AcceptMethodJsonBody {
    @SerializedName(PAYMENT_METHOD_KEY)
    var paymentMethod: PaymentMethod? = null
    @SerializedName(CURRENT_DEVICE_ID)
    var deviceId: String? = null
}

/*
 * Gson body for creating a visit, with snake_case keys; payment method and both device ID lists
 * may be null, appointment and current device IDs may not.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

data class CreateVisitRequestParams(
    @SerializedName("appointment_id")
    val appointmentId: String,
    val payer: PayerOption,
    @SerializedName("payment_method")
    val paymentMethod: PaymentMethod?,
    @SerializedName("inmate_device_ids")
    val inmateDeviceIds: List<String>?,
    @SerializedName("visitor_device_ids")
    val visitorDeviceIds: List<String>?,
    @SerializedName("current_device_id")
        val currentDeviceId: String
)

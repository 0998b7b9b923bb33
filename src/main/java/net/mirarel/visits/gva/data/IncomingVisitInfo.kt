/*
 * Describes an incoming visit as Gson reads it: each @SerializedName maps a snake_case JSON key to
 * its camelCase property, and visit nests a VisitInfo.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

/**
 * Of all properties, only billing is declared nullable.
 */
data class IncomingVisitInfo(
        @SerializedName("initiator_id")
        val initiatorId: Int,
        @SerializedName("initiator_name")
        val initiatorName: String,
        @SerializedName("initiator_image")
        val initiatorImage: String,
        @SerializedName("receiver_token")
        val receiverToken: String,
        val billing: BillingInfo?,
        val visit: VisitInfo,
        @SerializedName("missed_visit_url")
        val missedVisitUrl: String = "",
        @SerializedName("redirect_url")
        val redirectUrl: String = "",
        @SerializedName("appointment_id")
        val appointmentId: String
)

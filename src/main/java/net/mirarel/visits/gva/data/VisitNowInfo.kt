/*
 * Holds the details of a single visit: the user and JWT, the appointment, visitor and inmate ids,
 * type strings, a redirect URL, device id lists and scheduled start and end times. Gson reads and
 * writes each property under the snake_case JSON key in its SerializedName annotation.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

data class VisitNowInfo (
        @SerializedName("user_id")
        val userId: Long,
        val jwt: String,
        @SerializedName("appointment_id")
        val appointmentId: Long,
        @SerializedName("visitor_id")
        val visitorId: Long,
        @SerializedName("inmate_id")
        val inmateId: Long,
        @SerializedName("initiator_type")
        val initiatorType: String,
        @SerializedName("visit_type")
        val visitType: String,
        val type: String,
        @SerializedName("twilio_visit_enabled")
        val twilioVisitEnabled: Boolean,
        @SerializedName("redirect_url")
        val redirectUrl: String,
        @SerializedName("inmate_device_ids")
        val inmateDeviceIds: List<String> = ArrayList(),
        @SerializedName("visitor_device_ids")
        val visitorDeviceIds: List<String> = ArrayList(),
        @SerializedName("scheduled_start_time")
        val scheduledStartTime: Long,
        @SerializedName("scheduled_end_time")
        val scheduledEndTime: Long
)

/*
 * Models the socket message kinds as a sealed hierarchy, so an exhaustive when must cover room
 * creation, room end, declined visit and video action. Gson annotations map snake_case keys onto
 * the fields.
 */
package net.mirarel.visits.gva.ws.msg

import com.google.gson.annotations.SerializedName

import net.mirarel.visits.gva.data.ActionAct
import net.mirarel.visits.gva.data.ActionReason

sealed class WsMessage {
    /**
     * The timestamps are var, so they can change after construction, and default to zero.
     */
    data class RoomCreated(
        @SerializedName("room_uid")
        val roomUid: String,

        @SerializedName("twilio_token")
        val twilioToken: String,

        @SerializedName("participant_ids")
        val participants: List<Int> = emptyList(),

        @SerializedName("scheduled_end_time")
        var scheduledEndTime: Long = 0L,

        @SerializedName("server_timestamp")
        var serverTimestamp: Long = 0L
    ) : WsMessage()

    data class RoomEnded(
        @SerializedName("reason_ended")
        val reasonEnded: String,

        @SerializedName("total_minutes")
        val totalMinutes: Int,

        @SerializedName("billing")
        val endBilling: EndBilling? = null,
    ) : WsMessage()

    /**
     * Declared as an object because a declined visit carries no fields.
     */
    object VisitDeclined : WsMessage()

    data class VideoAction(val action: ActionAct, val reason: ActionReason) : WsMessage()
}

/*
 * Holds per-visit recording, duration and timing settings read from JSON, plus the two named call
 * type strings callType can carry.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

/**
 * callType takes this value when a VisitInfo is constructed in Kotlin without one.
 */
const val CALL_VISIT_NOW_TYPE = "visit_now"
const val CALL_VIS_MANAGER_TYPE = "vismgr"

data class VisitInfo(
        @SerializedName("allowed_to_record")
        val allowedToRecord: Boolean,
        @SerializedName("max_duration")
        val maxDuration: Int,
        @SerializedName("scheduled_end_time")
        val scheduledEndTime: Long,
        @SerializedName("call_type")
        val callType: String? = CALL_VISIT_NOW_TYPE
)

/*
 * Options for creating a visit; visitNowInfo and deviceId are mutable, and deviceId stays null
 * until set.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

data class CreationOptions(
    val billing: BillingInfo,
    @SerializedName("recipient_name")
    val recipientName: String,
    @SerializedName("visit")
    val visitInfo: VisitInfo,
    var visitNowInfo: VisitNowInfo,

    var deviceId: String? = null
)

/*
 * Names which side pays, written to JSON as lowercase initiator or recipient.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

enum class PayerOption {
    @SerializedName("initiator") INITIATOR,
    @SerializedName("recipient") RECIPIENT,
}

/*
 * Gson writes and reads each action reason as its snake_case string, such as NFC_ACTION as
 * "nfc_action".
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

enum class ActionReason {
    @SerializedName("user_action")
    USER_ACTION,
    @SerializedName("power_action")
    POWER_ACTION,
    @SerializedName("nfc_action")
    NFC_ACTION,
    @SerializedName("command_center_action")
    COMMAND_CENTER_ACTION
}

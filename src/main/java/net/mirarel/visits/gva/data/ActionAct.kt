/*
 * Gson maps these on/off action values to the JSON strings "on" and "off".
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

enum class ActionAct {
    @SerializedName("on")
    ON,

    @SerializedName("off")
    OFF
}

/*
 * Gson shape of one entry in the countries response. Each field accepts its primary JSON name or a
 * camelCase alternate, so "friendly_name" and "friendlyName" both fill friendlyName.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.remote.countryconfig

import com.google.gson.annotations.SerializedName

data class CountryConfigDTO(
    @SerializedName(
        alternate = arrayOf("friendlyName"),
        value = "friendly_name"
    )
    val friendlyName: String,
    @SerializedName(
        alternate = arrayOf("messagingURL"),
        value = "messaging"
    )
    val messagingURL: String,
    @SerializedName(
        alternate = arrayOf("schedulingURL"),
        value = "scheduling"
    )
    val schedulingURL: String
)

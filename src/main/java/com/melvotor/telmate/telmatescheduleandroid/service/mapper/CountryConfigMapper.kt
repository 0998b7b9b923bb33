/*
 * Turns the network map of country code to DTO into Room entities. It adds a missing URL scheme
 * and picks a flag drawable from the code.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.mapper

import com.melvotor.telmate.telmatescheduleandroid.R
import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigEntity
import com.melvotor.telmate.telmatescheduleandroid.service.remote.countryconfig.CountryConfigDTO

/**
 * Each map key becomes the entity's primary key. An empty map yields an empty list.
 */
fun Map<String, CountryConfigDTO>.toCountryConfigEntities(): List<CountryConfigEntity> {
    return map { CountryConfigEntity(
        countryCode = it.key,
        friendlyName = it.value.friendlyName,
        messagingURL = it.value.messagingURL.ensureHttps(),
        schedulingURL = it.value.schedulingURL.ensureHttps(),
        flagResourceId = it.key.setFlagResourceId()
    ) }
}

private fun String.setFlagResourceId(): Int {
    // Matching ignores case, so "us" gives flag_us. Any unlisted code, such as "GB", falls back to
    // flag_globe.
    return when(this.uppercase()) {
        "US" -> R.drawable.flag_us
        "CA" -> R.drawable.flag_ca
        "AUS" -> R.drawable.flag_aus
        else -> R.drawable.flag_globe
    }
}

private fun String.ensureHttps(): String {
    if (!this.startsWith("http://") && !this.startsWith("https://")) {
        return "https://$this"
    }
    return this
}

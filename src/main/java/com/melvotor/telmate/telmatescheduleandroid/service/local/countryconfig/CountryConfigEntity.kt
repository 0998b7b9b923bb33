/*
 * Room row for one country's configuration, keyed by countryCode, with a display name, two service
 * URLs and a drawable id for its flag.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "country_config")
data class CountryConfigEntity(
    @PrimaryKey
    val countryCode: String,
    @ColumnInfo(name = "friendlyName")
    val friendlyName: String,
    @ColumnInfo(name = "messagingURL")
    val messagingURL: String,
    @ColumnInfo(name = "schedulingURL")
    val schedulingURL: String,
    @ColumnInfo(name = "flagResourceId")
    var flagResourceId: Int
) {
    /**
     * Returns only friendlyName, so lists that render items through toString, such as
     * ArrayAdapter, show the display name.
     */
    override fun toString(): String
    {
        return friendlyName
    }
}

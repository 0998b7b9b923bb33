/*
 * Gson maps the JSON body of the update-settings call into this class.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.remote.update

import com.google.gson.annotations.SerializedName
import com.melvotor.telmate.telmatescheduleandroid.model.update.MountableSettings

open class InAppUpdateResponse(
    @SerializedName("settings")
    val settings: MountableSettings? = null
)

package com.melvotor.telmate.telmatescheduleandroid.model.update

import com.google.gson.annotations.SerializedName
import com.melvotor.telmate.telmatescheduleandroid.service.remote.update.InAppUpdateConstants

open class MountableSettings(
    @SerializedName("go_visits_check_for_app_update")
    open val checkForUpdate: String = "false"
) {
    /**
     * Only "true" turns the update check on; any other answer loads the page.
     */
    fun shouldCheckForUpdate() : Boolean {
        return checkForUpdate == InAppUpdateConstants.InAppUpdatePositiveResponse
    }
}

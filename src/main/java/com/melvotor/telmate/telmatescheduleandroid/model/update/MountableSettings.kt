package com.melvotor.telmate.telmatescheduleandroid.model.update

import com.google.gson.annotations.SerializedName

open class MountableSettings(
    @SerializedName("go_visits_check_for_app_update")
    open val checkForUpdate: String = "false"
) {
    /**
     * Case-sensitive, so "False" or "0" still turn the update check on.
     */
    fun shouldCheckForUpdate() : Boolean {
        // checking for anything but false
        return checkForUpdate != "false"
    }
}

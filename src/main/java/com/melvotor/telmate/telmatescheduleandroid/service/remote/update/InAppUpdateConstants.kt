/*
 * Fixed values for the in-app update check, including the facility id it queries.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.remote.update

object InAppUpdateConstants {
    const val InAppUpdateFacilityId = 3605
    const val InAppUpdatePositiveResponse = "true"
    const val InAppUpdateNegativeResponse = "false"
}

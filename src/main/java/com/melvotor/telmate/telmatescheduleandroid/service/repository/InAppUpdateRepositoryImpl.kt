/*
 * Decides whether the app should check for an in-app update. It fetches settings for a fixed
 * facility id, unwraps them through the base class's response handling, and asks MountableSettings
 * for the answer.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.repository

import com.melvotor.telmate.telmatescheduleandroid.service.remote.DataHandler
import com.melvotor.telmate.telmatescheduleandroid.service.remote.HttpSuccess
import com.melvotor.telmate.telmatescheduleandroid.service.remote.update.InAppUpdateApi
import com.melvotor.telmate.telmatescheduleandroid.service.remote.update.InAppUpdateConstants
import com.melvotor.telmate.telmatescheduleandroid.service.remote.update.InAppUpdateResponse

class InAppUpdateRepositoryImpl(private val _inAppUpdateApi: InAppUpdateApi) :
    AbstractInAppUpdateRepository() {
    override suspend fun shouldCheckForInAppUpdate(): DataHandler<Boolean> {
        val response = _inAppUpdateApi.getInAppUpdateSettings(InAppUpdateConstants.InAppUpdateFacilityId)
        val result = getDataFromResponse(response)
        if (result is HttpSuccess && result.data.settings != null) {
            return HttpSuccess(result.data.settings!!.shouldCheckForUpdate())
        }
        // Failed requests and missing settings both return HttpSuccess(false), so callers get no
        // ApiError from this method.
        return HttpSuccess(false)
    }
}

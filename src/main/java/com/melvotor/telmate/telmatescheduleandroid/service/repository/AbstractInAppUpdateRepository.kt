/*
 * Base repository that turns a Retrofit response into a DataHandler result and declares the
 * suspend update-check method that subclasses implement.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.repository

import com.melvotor.telmate.telmatescheduleandroid.service.remote.ApiError
import com.melvotor.telmate.telmatescheduleandroid.service.remote.DataHandler
import com.melvotor.telmate.telmatescheduleandroid.service.remote.HttpSuccess
import com.melvotor.telmate.telmatescheduleandroid.service.remote.update.InAppUpdateResponse
import retrofit2.Response

abstract class AbstractInAppUpdateRepository {
    protected fun <T> getDataFromResponse(response: Response<T>): DataHandler<T> {
        if (response.isSuccessful) {
            val data = response.body()
            // Only a non-null InAppUpdateResponse body counts as success; an empty body or any
            // other body type falls through to ApiError.
            if (data != null && data is InAppUpdateResponse)
                return HttpSuccess(data)
        }
        return ApiError(message = response.message())
    }

    abstract suspend fun shouldCheckForInAppUpdate(): DataHandler<Boolean>
}

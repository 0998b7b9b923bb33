/*
 * Declares a Retrofit GET call that fetches in-app update settings for one facility id and returns
 * the raw HTTP response.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.remote.update

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface InAppUpdateApi {
    @GET("mountable_settings/api/v1/client/{facilityId}")
    suspend fun getInAppUpdateSettings(
        @Path(value = "facilityId") facilityId: Int
    ): Response<InAppUpdateResponse>
}

/*
 * Retrofit call that fetches the available countries as a map keyed by country code, with the
 * environment sent as a request header.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.remote.countryconfig

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface CountryConfigAPI {
    @GET("/available-countries")
    suspend fun getAvailableCountries(
        @Header("X-TelmateProxy-Env") environment: String
    ): Response<Map<String, CountryConfigDTO>>
}

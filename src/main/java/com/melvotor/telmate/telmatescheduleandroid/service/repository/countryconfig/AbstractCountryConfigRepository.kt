/*
 * Supplies the shared parts of a country configuration repository. Subclasses implement the
 * suspend fetch of available countries and use getDataFromResponse to turn a Retrofit response
 * into a DataHandler result. getLocalAvailableCountries builds a fixed list of three countries
 * from CountryConstants, and each entry takes its scheduling URL from getLocalScheduleURL and its
 * messaging URL from getLocalMessagingURL. The class holds no state, so its methods can be called
 * in any order.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig

import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigEntity
import com.melvotor.telmate.telmatescheduleandroid.service.remote.ApiError
import com.melvotor.telmate.telmatescheduleandroid.service.remote.DataHandler
import com.melvotor.telmate.telmatescheduleandroid.service.remote.HttpSuccess
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.AUS_COUNTRY_CODE
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.AUS_FLAG_RESOURCE_ID
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.AUS_FRIENDLY_NAME
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.CA_COUNTRY_CODE
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.CA_FLAG_RESOURCE_ID
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.CA_FRIENDLY_NAME
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.COUNTRY_PROD_ENV
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.COUNTRY_QA_ENV
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.COUNTRY_STG_ENV
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.PROD_AUS_SCHEDULE_URL
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.PROD_CA_SCHEDULE_URL
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.PROD_US_SCHEDULE_URL
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.QA_AUS_SCHEDULE_URL
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.QA_CA_SCHEDULE_URL
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.QA_US_SCHEDULE_URL
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.STG_AUS_SCHEDULE_URL
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.STG_CA_SCHEDULE_URL
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.STG_US_SCHEDULE_URL
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.US_COUNTRY_CODE
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.US_FLAG_RESOURCE_ID
import com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig.CountryConstants.US_FRIENDLY_NAME
import retrofit2.Response

/**
 * Base for country configuration repositories; also provides the built-in list of countries.
 */
abstract class AbstractCountryConfigRepository {

    /**
     * Implementations return either an HttpSuccess carrying the country list or an ApiError;
     * CountryConfigRepositoryImpl falls back to stored rows before giving an error.
     */
    abstract suspend fun getAvailableCountries(): DataHandler<List<CountryConfigEntity>>

    /**
     * A response counts as success only when three checks pass: Retrofit's isSuccessful reports a
     * 2xx status, the body is non-null, and the body is a Map. A 200 response whose body is a
     * List, for example, comes back as ApiError with the HTTP status message, the same as a failed
     * request.
     */
    protected fun <T : Any> getDataFromResponse(response: Response<T>): DataHandler<T> {
        return if (response.isSuccessful && response.body() != null && response.body() is Map<*, *>) {
            // The Map is wrapped and cast to DataHandler<T> with no runtime check on T, so the
            // success value's data is the raw Map body.
            HttpSuccess(response.body() as Map<*, *>) as DataHandler<T>
        } else ApiError<T>(response.message())
    }

    /**
     * Each call returns a new mutable list ordered US, Canada, Australia, so a caller can change
     * it without affecting later calls.
     */
    fun getLocalAvailableCountries(): List<CountryConfigEntity> {
        val result = mutableListOf<CountryConfigEntity>()

        result.add(
            CountryConfigEntity(
                countryCode = US_COUNTRY_CODE,
                friendlyName = US_FRIENDLY_NAME,
                messagingURL = getLocalMessagingURL(US_COUNTRY_CODE),
                schedulingURL = getLocalScheduleURL(US_COUNTRY_CODE),
                flagResourceId = US_FLAG_RESOURCE_ID
            )
        )

        result.add(
            CountryConfigEntity(
                countryCode = CA_COUNTRY_CODE,
                friendlyName = CA_FRIENDLY_NAME,
                messagingURL = getLocalMessagingURL(CA_COUNTRY_CODE),
                schedulingURL = getLocalScheduleURL(CA_COUNTRY_CODE),
                flagResourceId = CA_FLAG_RESOURCE_ID
            )
        )

        result.add(
            CountryConfigEntity(
                countryCode = AUS_COUNTRY_CODE,
                friendlyName = AUS_FRIENDLY_NAME,
                messagingURL = getLocalMessagingURL(AUS_COUNTRY_CODE),
                schedulingURL = getLocalScheduleURL(AUS_COUNTRY_CODE),
                flagResourceId = AUS_FLAG_RESOURCE_ID
            )
        )

        return result
    }

    // The environment is fixed to production.
    private fun getLocalScheduleURL(countryCode: String): String {
        // Country codes are matched exactly, including case. "us", "ca" and "aus" each select
        // their own block, while any other value, such as "US" or "mx", returns
        // QA_US_SCHEDULE_URL.
        return when (countryCode) {
            // The subject is the constant COUNTRY_PROD_ENV, so each inner when always takes its
            // PROD branch; for example, "ca" yields PROD_CA_SCHEDULE_URL. Choosing QA or staging
            // URLs would mean changing the subject in all three blocks.
            US_COUNTRY_CODE -> return when (COUNTRY_PROD_ENV) {
                COUNTRY_QA_ENV -> QA_US_SCHEDULE_URL
                COUNTRY_STG_ENV -> STG_US_SCHEDULE_URL
                COUNTRY_PROD_ENV -> PROD_US_SCHEDULE_URL
                else -> QA_US_SCHEDULE_URL
            }
            CA_COUNTRY_CODE -> return when (COUNTRY_PROD_ENV) {
                COUNTRY_QA_ENV -> QA_CA_SCHEDULE_URL
                COUNTRY_STG_ENV -> STG_CA_SCHEDULE_URL
                COUNTRY_PROD_ENV -> PROD_CA_SCHEDULE_URL
                else -> QA_CA_SCHEDULE_URL
            }
            AUS_COUNTRY_CODE -> return when (COUNTRY_PROD_ENV) {
                COUNTRY_QA_ENV -> QA_AUS_SCHEDULE_URL
                COUNTRY_STG_ENV -> STG_AUS_SCHEDULE_URL
                COUNTRY_PROD_ENV -> PROD_AUS_SCHEDULE_URL
                else -> QA_AUS_SCHEDULE_URL
            }
            else -> QA_US_SCHEDULE_URL
        }
    }

    /**
     * The countryCode argument is not read, so every country gets the same messaging URL.
     */
    private fun getLocalMessagingURL(countryCode: String): String {
        return ""
    }
}

/*
 * Fetches the country configurations for the production environment from the remote API. A
 * successful, non-empty result replaces the rows in the local database and is returned; otherwise
 * the method serves whatever the database already holds.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig

import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigDAO
import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigEntity
import com.melvotor.telmate.telmatescheduleandroid.service.mapper.toCountryConfigEntities
import com.melvotor.telmate.telmatescheduleandroid.service.remote.ApiError
import com.melvotor.telmate.telmatescheduleandroid.service.remote.DataHandler
import com.melvotor.telmate.telmatescheduleandroid.service.remote.HttpSuccess
import com.melvotor.telmate.telmatescheduleandroid.service.remote.countryconfig.CountryConfigAPI

/**
 * Loads the country configurations from the API and stores them in the local database;
 * falls back to the stored ones when the API returns nothing usable.
 */
class CountryConfigRepositoryImpl(
    private val countryConfigApi: CountryConfigAPI,
    private val countryConfigDao: CountryConfigDAO) : AbstractCountryConfigRepository() {
    override suspend fun getAvailableCountries(): DataHandler<List<CountryConfigEntity>> {
        val response =
            getDataFromResponse(countryConfigApi.getAvailableCountries(CountryConstants.COUNTRY_PROD_ENV))
        // Only a Map body with at least one entry replaces the stored rows; an empty Map or any
        // ApiError leaves them untouched.
        return if (response is HttpSuccess && response.data.isNotEmpty()) {
            val newCountriesList = response.data.toCountryConfigEntities()
            // Deleting before inserting leaves the table holding exactly the new list, so
            // countries the server no longer returns also disappear locally.
            countryConfigDao.deleteAll()
            countryConfigDao.insertAll(*newCountriesList.toTypedArray())
            HttpSuccess(newCountriesList)
        } else {
            getDBAvailableCountries()
        }
    }

    private suspend fun getDBAvailableCountries(): DataHandler<List<CountryConfigEntity>> {
        val countries = countryConfigDao.getAll()
        // Stored rows are reported as HttpSuccess, so callers cannot tell cached data from fresh
        // data. The remote error message is dropped, and this message is returned only when the
        // table is empty.
        return if (countries.isNotEmpty()) HttpSuccess(countries) else ApiError("No country configuration available")
    }
}

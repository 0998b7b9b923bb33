/*
 * Holds the fixed environment keys, country codes, names, scheduling URLs and flag drawables.
 * AbstractCountryConfigRepository uses them to build its built-in country list, and
 * CountryConfigRepositoryImpl uses them to choose the environment for its API call.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.repository.countryconfig

import com.melvotor.telmate.telmatescheduleandroid.R

object CountryConstants {
    /**
     * getLocalScheduleURL compares against these strings, and COUNTRY_PROD_ENV is also passed to
     * the API as the environment argument.
     */
    const val COUNTRY_QA_ENV = "qa"
    const val COUNTRY_STG_ENV = "stg"
    const val COUNTRY_PROD_ENV = "prod"

    const val US_FRIENDLY_NAME = "United States"
    /**
     * A country code must equal one of these exact lowercase strings for getLocalScheduleURL to
     * return that country's URL.
     */
    const val US_COUNTRY_CODE = "us"

    const val CA_FRIENDLY_NAME = "Canada"
    const val CA_COUNTRY_CODE = "ca"

    const val AUS_FRIENDLY_NAME = "Australia"
    const val AUS_COUNTRY_CODE = "aus"

    /**
     * Each country has one URL per environment, and several countries share the same QA and
     * staging values.
     */
    const val QA_US_SCHEDULE_URL = "https://schedule-qa.devhost.example"
    const val STG_US_SCHEDULE_URL = "https://schedule-stg.company.example"
    const val PROD_US_SCHEDULE_URL = "https://schedule.company.example"

    const val QA_CA_SCHEDULE_URL = "https://schedule-qa.devhost.example"
    const val STG_CA_SCHEDULE_URL = "https://schedule-stg.company.example"
    const val PROD_CA_SCHEDULE_URL = "https://schedule.company-ca.example"

    const val QA_AUS_SCHEDULE_URL = "https://schedule-qa.devhost.example"
    const val STG_AUS_SCHEDULE_URL = "https://schedule-stg.company.example"
    const val PROD_AUS_SCHEDULE_URL = "https://schedule.company.example"

    /**
     * These are drawable ids from the generated R class; each built-in entry stores one as its
     * flagResourceId.
     */
    val US_FLAG_RESOURCE_ID = R.drawable.flag_us
    val CA_FLAG_RESOURCE_ID = R.drawable.flag_ca
    val AUS_FLAG_RESOURCE_ID = R.drawable.flag_aus
}

/*
 * Holds the shared-preferences file name and the keys stored in it.
 */
package com.melvotor.telmate.telmatescheduleandroid

enum class SharedPrefsConstants(val value: String) {
    SHARED_PREF_NAME("MyPrefs"),
    CHECK_IN_APP_UPDATE("checkedInAppUpdate"),
    COUNTRY_SELECTED("countrySelected"),
    SCHEDULE_BASE_URL("scheduleBaseUrl")
}

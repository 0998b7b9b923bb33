/*
 * Keeps the chosen country in the app's private shared preferences as two keys: the country code
 * and the scheduling base URL. setCountrySelected writes both keys together, and they are removed
 * together before the selector opens. invokeCountrySelector clears cookies and those keys and then
 * starts CountrySelectorActivity, so no country is stored until the user picks one again. Both
 * readers return null when their key is absent. getScheduleBaseUrl reads through the context it is
 * given, while the other methods use the application context.
 */
package com.melvotor.telmate.telmatescheduleandroid.countryselector

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager

import com.melvotor.telmate.telmatescheduleandroid.SharedPrefsConstants
import com.melvotor.telmate.telmatescheduleandroid.TelmateScheduleApp
import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigEntity

/**
 * Wrapper to launch the Country code selector and to store the selected country.
 */
object CountryManager {
    fun invokeCountrySelector(context: Context) {
        // Remove all cookies if any cookie is pending and reset app state
        CookieManager.getInstance().removeAllCookies(null)
        clearCountrySelected()
        val intentNavigate = Intent(context, CountrySelectorActivity::class.java)
        context.startActivity(intentNavigate)
    }

    /**
     * Finishes the caller first so it does not stay behind the selector; the activity still serves
     * as the context for the startActivity that follows.
     */
    fun invokeCountrySelectorFromActivity(activity: Activity) {
        //Kill the current activity if any
        activity.finish()
        //Launch country selector from the base activity
        invokeCountrySelector(activity)
    }

    fun getCountrySelected(): String? {
        return TelmateScheduleApp.getAppContext()
            .getSharedPreferences(
                SharedPrefsConstants.SHARED_PREF_NAME.value, Context.MODE_PRIVATE,
            )
            .getString(
                SharedPrefsConstants.COUNTRY_SELECTED.value, null,
            )
    }

    fun setCountrySelected(country: CountryConfigEntity) {
        val preferences = TelmateScheduleApp.getAppContext()
            .getSharedPreferences(
                SharedPrefsConstants.SHARED_PREF_NAME.value, Context.MODE_PRIVATE,
            )
        val editor = preferences.edit()
        editor.putString(SharedPrefsConstants.COUNTRY_SELECTED.value, country.countryCode)
        editor.putString(SharedPrefsConstants.SCHEDULE_BASE_URL.value, country.schedulingURL)
        // apply commits both keys as one batch in memory right away and writes them to disk in the
        // background.
        editor.apply()
    }

    private fun clearCountrySelected() {
        val preferences = TelmateScheduleApp.getAppContext()
            .getSharedPreferences(
                SharedPrefsConstants.SHARED_PREF_NAME.value, Context.MODE_PRIVATE,
            )
        val editor = preferences.edit()
        editor.remove(SharedPrefsConstants.COUNTRY_SELECTED.value)
        editor.remove(SharedPrefsConstants.SCHEDULE_BASE_URL.value)
        editor.apply()
    }

    fun getScheduleBaseUrl(context: Context): String? {
        return context
            .getSharedPreferences(
                SharedPrefsConstants.SHARED_PREF_NAME.value, Context.MODE_PRIVATE,
            )
            .getString(
                SharedPrefsConstants.SCHEDULE_BASE_URL.value, null,
            )
    }
}

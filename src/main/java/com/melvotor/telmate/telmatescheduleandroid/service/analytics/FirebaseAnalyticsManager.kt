package com.melvotor.telmate.telmatescheduleandroid.service.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import org.json.JSONObject

class FirebaseAnalyticsManager(private val context: Context) : AnalyticsManager  {

    override fun addCustomAction(actionName: String) {
        FirebaseAnalytics.getInstance(context).logEvent(actionName, null)
    }

    override fun addCustomAction(actionName: String, vararg attributes: Pair<String, String?>) {
        val params = ParametersBuilder().apply {
            // Attributes with a null value are dropped, not sent as empty strings.
            attributes.forEach { (key, value) ->
                value?.let { param(key, it) }
            }
        }
        FirebaseAnalytics.getInstance(context).logEvent(actionName, params.bundle)
    }

    override fun addCustomError(errorName: String, throwable: Throwable) {
        // The name gets an "_error" suffix, so "login" logs "login_error". Only the message is
        // attached, and it may be null.
        FirebaseAnalytics.getInstance(context).logEvent("${errorName}_error", Bundle().apply {
            putString("error_message", throwable.message)
        })
    }

    override fun addCustomAction(actionName: String, rawJson: String) {
        addCustomAction(actionName, *convertStringJsonToPairs(rawJson))
    }

    // Keys that look like credentials are left out of the logged attributes
    private fun convertStringJsonToPairs(json: String): Array<Pair<String, String>> {
        // Blank or unparseable JSON still logs the event, just with no attributes.
        if (json.isBlank()) return emptyArray()
        return try {
            val obj = JSONObject(json)
            // Matching is case-insensitive on substrings, so "accessToken" is dropped. Nested
            // objects and arrays are sent as their JSON text, and JSON null values are dropped.
            obj.keys().asSequence()
                .filterNot { it.contains("authentication", ignoreCase = true) }
                .filterNot { it.contains("token", ignoreCase = true) }
                .mapNotNull { key ->
                    obj.opt(key)?.takeIf { it != JSONObject.NULL }?.let { key to it.toString() }
                }
                .toList()
                .toTypedArray()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyArray()
        }
    }
}

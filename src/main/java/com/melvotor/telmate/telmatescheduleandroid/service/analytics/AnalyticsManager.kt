package com.melvotor.telmate.telmatescheduleandroid.service.analytics

/**
 * In the rawJson overload, each top-level field of a JSON object string becomes an event
 * attribute.
 */
interface AnalyticsManager {
    fun addCustomAction(actionName: String)
    fun addCustomAction(actionName: String, vararg attributes: Pair<String, String?>)
    fun addCustomError(errorName: String, throwable: Throwable)
    fun addCustomAction(actionName: String, rawJson: String)

    /**
     * Shared event names, so every caller logs the same string.
     */
    object CommonActions {
        const val SCHEDULE_CALL = "android_schedule_call"
        const val VISIT_NOW_CALL = "android_start_visitnow_call"
        const val OUTGOING_CALL = "android_accept_outgoing_call"
        const val FCM_TOKEN = "android_fcm_token_refresh"
    }
}

/*
 * Checks that FirebaseAnalyticsManager turns actions and errors into analytics events with string
 * parameters. RecordingFirebaseAnalytics is a Robolectric shadow, registered through @Config, that
 * replaces FirebaseAnalytics.logEvent. It appends each event name, with its parameters flattened
 * to strings, to a companion list. That list is static and outlives each test instance, so setUp
 * clears it before building the manager.
 */
package com.melvotor.telmate.telmatescheduleandroid.service

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.melvotor.telmate.telmatescheduleandroid.AppHost
import com.melvotor.telmate.telmatescheduleandroid.service.analytics.FirebaseAnalyticsManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records the events instead of sending them to Google Analytics. */
@Implements(FirebaseAnalytics::class)
class RecordingFirebaseAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // A null Bundle stays null rather than becoming an empty map, which the no-parameter
        // expectation relies on.
        events.add(name to params?.keySet()?.associateWith { params.getString(it) })
    }

    companion object {
        val events = mutableListOf<Pair<String, Map<String, String?>?>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingFirebaseAnalytics::class])
class FirebaseAnalyticsManagerTest {
    private lateinit var analytics: FirebaseAnalyticsManager

    @Before
    fun setUp() {
        AppHost.installProviders()
        RecordingFirebaseAnalytics.events.clear()
        analytics = FirebaseAnalyticsManager(RuntimeEnvironment.getApplication())
    }

    @Test
    fun actionsAndErrorsAreLogged() {
        analytics.addCustomAction("android_schedule_call")
        // The pair with a null value is expected to be dropped. The error becomes an event whose
        // name gets _error appended, with the exception message under error_message.
        analytics.addCustomAction("visit", "room" to "r1", "empty" to null)
        analytics.addCustomError("android_fcm_token_refresh", IllegalStateException("no token"))

        assertEquals(listOf("android_schedule_call" to null, "visit" to mapOf("room" to "r1"),
            "android_fcm_token_refresh_error" to mapOf("error_message" to "no token")), RecordingFirebaseAnalytics.events)
    }

    @Test
    fun rawJsonAttributesLeaveOutCredentialsAndNulls() {
        // The accessToken and Authentication keys and null values are dropped, while numbers and
        // arrays come back as their JSON text. Text that is not JSON still logs the event, with an
        // empty map.
        analytics.addCustomAction("visit", """{"id": 5, "accessToken": "t", "Authentication": "a", "note": null, "tags": ["a"]}""")
        analytics.addCustomAction("visit", "not json")

        assertEquals(listOf("visit" to mapOf("id" to "5", "tags" to "[\"a\"]"), "visit" to emptyMap<String, String?>()),
            RecordingFirebaseAnalytics.events)
    }
}

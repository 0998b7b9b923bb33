/*
 * Checks what MainActivity does with the settings call it makes on start. With a stored country
 * pointing at the mock server, the go_visits_check_for_app_update value decides between loading
 * the schedule page and the in-app update flow. CHECK_IN_APP_UPDATE records the outcome: true
 * after an answer other than true, false once the update flow has run.
 */
package com.melvotor.telmate.telmatescheduleandroid

import android.webkit.WebView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private lateinit var server: MockWebServer
    private val base = "http://localhost:${AppHost.PORT}"

    @Before
    fun setUp() {
        server = AppHost.start()
        // Without a stored country MainActivity leaves for the country selector instead, as
        // CountrySelectorActivityTest shows.
        AppHost.storeCountry(base)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun settings(answer: String) =
        MockResponse().setBody("""{"settings": {"go_visits_check_for_app_update": "$answer"}}""")

    @Test
    fun settingsOtherThanTrueLoadTheSchedulePageWithLocale() {
        // A capitalised False still counts as not true here.
        server.enqueue(settings("False"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        AppHost.runUntil { shadowOf(webView).lastLoadedUrl != null }

        assertEquals("/mountable_settings/api/v1/client/3605", server.takeRequest().path)
        assertEquals("$base?locale=en", shadowOf(webView).lastLoadedUrl)
        assertTrue(AppHost.prefs().getBoolean(SharedPrefsConstants.CHECK_IN_APP_UPDATE.value, false))
    }

    @Test
    fun settingsTrueRunsTheInAppUpdateFlow() {
        server.enqueue(settings("true"))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        AppHost.runUntil { !AppHost.prefs().getBoolean(SharedPrefsConstants.CHECK_IN_APP_UPDATE.value, true) }

        assertFalse(AppHost.prefs().getBoolean(SharedPrefsConstants.CHECK_IN_APP_UPDATE.value, true))
    }
}

/*
 * Tests the country selector against the mock discovery server and the Room database. The selector
 * asks /available-countries, replaces the stored rows with the answer and fills the dropdown. If
 * the request fails it shows the stored rows, and if both are empty a built-in list of three
 * countries. Picking a country enables Continue, which stores the country code and schedule URL in
 * preferences and opens MainActivity. AppHost.start resets the database singleton, so each test
 * gets a new database instance.
 */
package com.melvotor.telmate.telmatescheduleandroid.countryselector

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import com.melvotor.telmate.telmatescheduleandroid.AppHost
import com.melvotor.telmate.telmatescheduleandroid.MainActivity
import com.melvotor.telmate.telmatescheduleandroid.R
import com.melvotor.telmate.telmatescheduleandroid.SharedPrefsConstants
import com.melvotor.telmate.telmatescheduleandroid.service.local.AppDatabase
import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigEntity
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountrySelectorActivityTest {
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun open(): CountrySelectorActivity {
        val activity = Robolectric.buildActivity(CountrySelectorActivity::class.java).setup().get()
        // The dropdown fills only after the response or the fallback arrives, so open waits for a
        // non-empty adapter.
        AppHost.runUntil { dropDown(activity).adapter.count > 0 }
        return activity
    }

    private fun dropDown(activity: CountrySelectorActivity) = activity.findViewById<AutoCompleteTextView>(R.id.countryDropDown)!!

    /** A finger's tap on the middle of the view, through its window. */
    private fun tap(view: View) {
        // Coordinates are window-relative and dispatched from the root view, so the tap goes
        // through normal hit testing as a real touch would.
        val xy = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, it, xy[0] + view.width / 2f, xy[1] + view.height / 2f, 0))
        }
        // One second of main looper time runs whatever the tap posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun names(activity: CountrySelectorActivity) =
        (0 until dropDown(activity).adapter.count).map { (dropDown(activity).adapter.getItem(it) as CountryConfigEntity).friendlyName }

    private fun storedRows() = runBlocking { AppDatabase.getInstance(RuntimeEnvironment.getApplication()).countryConfigDao().getAll() }

    @Test
    fun noStoredCountryOpensTheSelector() {
        // Only create is run: with no country stored, MainActivity finishes during onCreate.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()

        assertTrue(main.isFinishing)
        assertEquals(CountrySelectorActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun discoveryListReplacesTheStoredRowsAndFillsTheDropdown() {
        runBlocking {
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).countryConfigDao()
                .insertAll(CountryConfigEntity("old", "Old", "", "https://old.example", 0))
        }
        // Both key spellings are accepted, snake_case with bare hosts and camelCase with full
        // URLs; bare hosts gain https, and the country code keeps its case.
        server.enqueue(MockResponse().setBody(
            """{"US": {"friendly_name": "United States", "messaging": "m.example", "scheduling": "s.example"},
               "nz": {"friendlyName": "New Zealand", "messagingURL": "http://m.example", "schedulingURL": "https://nz.example"}}"""))

        val activity = open()

        val request = server.takeRequest()
        assertEquals("/available-countries", request.path)
        assertEquals("prod", request.getHeader("X-TelmateProxy-Env"))
        // Dropdown order follows the response, while the stored rows are sorted here because their
        // table order is not checked.
        assertEquals(listOf("United States", "New Zealand"), names(activity))
        val rows = storedRows().sortedBy { it.countryCode }
        assertEquals(listOf("US", "nz"), rows.map { it.countryCode })
        assertEquals("https://s.example", rows[0].schedulingURL)
        assertEquals("http://m.example", rows[1].messagingURL)
        // A code with its own flag gets that flag, and an unknown code gets the globe; the old row
        // is gone, so the answer replaces the stored rows rather than merging.
        assertEquals(listOf(R.drawable.flag_us, R.drawable.flag_globe), rows.map { it.flagResourceId })
    }

    @Test
    fun failedDiscoveryShowsTheStoredRows() {
        runBlocking {
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).countryConfigDao()
                .insertAll(CountryConfigEntity("ca", "Canada (stored)", "", "https://ca.example", R.drawable.flag_ca))
        }
        // A server error makes the selector fall back to what is stored.
        server.enqueue(MockResponse().setResponseCode(500))

        assertEquals(listOf("Canada (stored)"), names(open()))
    }

    @Test
    fun emptyDiscoveryWithNothingStoredShowsTheBuiltInList() {
        // An empty object with nothing stored leads to the built-in list.
        server.enqueue(MockResponse().setBody("{}"))

        assertEquals(listOf("United States", "Canada", "Australia"), names(open()))
    }

    @Test
    fun continueStoresThePickedCountryAndOpensMain() {
        // A 503 with nothing stored also yields the built-in list, which the picking steps below
        // rely on.
        server.enqueue(MockResponse().setResponseCode(503))
        val activity = open()
        val continueButton = activity.findViewById<Button>(R.id.continueButton)!!
        // Continue starts disabled until a country is picked.
        assertFalse(continueButton.isEnabled)

        tap(dropDown(activity))
        assertTrue(dropDown(activity).isPopupShowing)
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow.listView!!
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewCountryName).text.toString() }
        assertEquals(listOf("United States", "Canada", "Australia"), rows)
        // Index 1 is Canada in the built-in list.
        tap(list.getChildAt(1))
        AppHost.runUntil { continueButton.isEnabled }
        assertEquals("Canada", dropDown(activity).text.toString())
        tap(continueButton)
        AppHost.runUntil { activity.isFinishing }

        assertEquals("ca", AppHost.prefs().getString(SharedPrefsConstants.COUNTRY_SELECTED.value, null))
        // The stored schedule URL comes from the built-in Canada entry.
        assertEquals("https://schedule.company-ca.example", AppHost.prefs().getString(SharedPrefsConstants.SCHEDULE_BASE_URL.value, null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}

package com.melvotor.telmate.telmatescheduleandroid

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.melvotor.telmate.telmatescheduleandroid.service.local.AppDatabase
import com.squareup.picasso.Picasso
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the device does for the app and Robolectric leaves out: it starts the content providers
 * that the manifest declares (Firebase, Picasso, AndroidX Startup). Also the tests' shared steps.
 */
object AppHost {
    /** The port of the settings' server addresses (src/main/res/values/settings.xml). */
    val PORT get() = android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.discovery_base_url)).port

    fun installProviders() {
        val app = RuntimeEnvironment.getApplication()
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        providers.orEmpty().forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    /** A fresh app: providers started, no database or Picasso instance left from another test. */
    fun start(): MockWebServer {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        installProviders()
        return MockWebServer().apply { start(PORT) }
    }

    fun prefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(SharedPrefsConstants.SHARED_PREF_NAME.value, Context.MODE_PRIVATE)

    /** The intents that the activity or service started since the last call, oldest first. */
    fun started(context: android.content.ContextWrapper): List<android.content.Intent> =
        generateSequence { shadowOf(context).nextStartedActivity }.toList()

    /** The country the selector would store, with the given schedule URL. */
    fun storeCountry(scheduleUrl: String) = prefs().edit()
        .putString(SharedPrefsConstants.COUNTRY_SELECTED.value, "us")
        .putString(SharedPrefsConstants.SCHEDULE_BASE_URL.value, scheduleUrl)
        .commit()

    /** Runs the main looper until the condition holds, while other threads do their work. */
    fun runUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/*
 * Calls the object MainActivity registers on its web view as TelmateJSInterface directly, as page
 * script would. Setup launches MainActivity against the mock server, takes the bridge from the web
 * view shadow, then drains the started intents. Each test therefore sees only the intents its own
 * calls start.
 */
package com.melvotor.telmate.telmatescheduleandroid

import android.content.Intent
import android.webkit.WebView
import net.mirarel.visits.gva.ui.incoming.TwilioVideoVisitStartActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelmateJSInterfaceTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: MainActivity
    private lateinit var bridge: TelmateJSInterface

    @Before
    fun setUp() {
        server = AppHost.start()
        AppHost.storeCountry("http://localhost:${AppHost.PORT}")
        server.enqueue(MockResponse().setBody("{}"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("TelmateJSInterface") as TelmateJSInterface
        // Called only for its side effect: it consumes the intents started during launch.
        AppHost.started(activity)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun getAppInfoDescribesTheApp() {
        val info = JSONObject(bridge.appInfo)

        assertEquals("com.melvotor.telmate.telmatescheduleandroid", info.getString("name"))
        assertEquals("android", info.getString("platform"))
        assertTrue(info.has("version"))
    }

    @Test
    fun getTokenIsNullWhenFirebaseGivesNoToken() {
        var token: String? = "unset"
        // The getter runs on its own thread while runUntil keeps the main looper turning, so a
        // getter that waits on main-thread work can still return within the 30 seconds.
        val page = Thread { token = bridge.token }.apply { start() }

        AppHost.runUntil(30_000) { !page.isAlive }
        assertNull(token)
    }

    @Test
    fun linksOpenTheExternalScreenOrABrowser() {
        bridge.loadExternalURL("https://help.example/faq")
        val external = AppHost.started(activity).single()
        assertEquals(ExternalWebviewActivity::class.java.name, external.component?.className)
        // The external screen is built from the captured intent to check that the web view it sets
        // as content loads the URL.
        val screen = Robolectric.buildActivity(ExternalWebviewActivity::class.java, external).setup().get()
        assertEquals("https://help.example/faq", shadowOf(screen.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)

        bridge.openURL("https://site.example/")
        val browser = AppHost.started(activity).single()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // openURL hands the link to a browser through a browsable VIEW intent rather than the
        // app's own screen.
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("https://site.example/", browser.dataString)
    }

    @Test
    fun visitCallsOpenTheVideoVisitLibrary() {
        // The JSON carries the sender and receiver actor ids; the started screen gets library_mode
        // VISIT_NOW_AS_VISITOR.
        bridge.startVisitNow("""{"sender_actor_id": 1, "receiver_actor_id": 2}""")

        val start = AppHost.started(activity).single()
        assertEquals(TwilioVideoVisitStartActivity::class.java.name, start.component?.className)
        assertEquals("VISIT_NOW_AS_VISITOR", start.getStringExtra("library_mode"))
    }
}

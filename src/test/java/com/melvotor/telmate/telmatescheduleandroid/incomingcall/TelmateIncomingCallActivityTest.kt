/*
 * Robolectric tests drive the incoming-call screen through its intents and buttons, then check
 * what it starts, requests and posts. Each test gets a local mock server from AppHost.start in
 * setUp, which tearDown shuts down. A test that needs TLS calls httpsServer, which puts an https
 * server on the same port and reassigns server so that tearDown closes that one instead. call
 * builds the launch intent with join, decline and caller extras, and open brings the activity up.
 * Missed calls are read back from the shadowed notification manager, and timeouts are reached by
 * idling the main looper rather than by waiting.
 */
package com.melvotor.telmate.telmatescheduleandroid.incomingcall

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.melvotor.telmate.telmatescheduleandroid.AppHost
import com.melvotor.telmate.telmatescheduleandroid.MainActivity
import com.melvotor.telmate.telmatescheduleandroid.R
import java.io.File
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class TelmateIncomingCallActivityTest {
    private lateinit var server: MockWebServer

    /** An https server on this machine whose certificate the JVM's default trust store holds. */
    private fun httpsServer(): MockWebServer {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("localhost", certificate.certificate) }
        val file = File.createTempFile("trust", ".p12").apply { deleteOnExit(); outputStream().use { store.store(it, "secret".toCharArray()) } }
        // These are process-wide system properties that point default TLS clients at the temporary
        // PKCS12 store holding the certificate. Nothing here resets them after the test.
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        // The plain server from setUp still holds AppHost.PORT, so it must be shut down before the
        // https server can bind that port.
        server.shutdown()
        return MockWebServer().apply {
            // The false argument means no proxy CONNECT tunnel is expected before the TLS
            // handshake.
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            start(AppHost.PORT)
            server = this
        }
    }

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * By default decline is null, so decline_url is stored as a null extra. The image URL points
     * at the local server, so loading the picture shows up as a request.
     */
    private fun call(join: String = "https://v.example/join", decline: String? = null) =
        Intent(RuntimeEnvironment.getApplication(), TelmateIncomingCallActivity::class.java)
            .putExtra("web_view_url", join).putExtra("decline_url", decline)
            .putExtra("initiator_name", "Ann").putExtra("initiator_image", "http://localhost:${AppHost.PORT}/ann.png")

    /**
     * setup() moves the activity through create, start and resume, so the screen is fully shown
     * before any assertion.
     */
    private fun open(intent: Intent = call()) = Robolectric.buildActivity(TelmateIncomingCallActivity::class.java, intent).setup()

    private fun missedNotifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun showsTheCallerAndAcceptOpensTheVisit() {
        // The queued body is not a real image; the test only checks that the picture's path was
        // requested.
        server.enqueue(MockResponse().setBody("png"))
        val activity = open().get()

        assertEquals("Ann", activity.findViewById<TextView>(R.id.textViewName)!!.text)
        assertEquals("/ann.png", server.takeRequest(5, TimeUnit.SECONDS)?.path)

        activity.findViewById<android.view.View>(R.id.buttonAccept)!!.performClick()
        // single() fails unless the accept click started exactly one activity.
        val main = AppHost.started(activity).single()
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("https://v.example/join", main.getStringExtra("web_view_url"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun declinePutsTheTokenAndOpensAFreshMain() {
        val https = httpsServer()
        https.enqueue(MockResponse().setBody("{}"))
        val activity = open(call(decline = "https://localhost:${AppHost.PORT}/visits/decline?token=abc")).get()

        activity.findViewById<android.view.View>(R.id.buttonReject)!!.performClick()
        // runUntil keeps the looper working through the decline round trip, which ends with the
        // activity finishing.
        AppHost.runUntil { activity.isFinishing }

        val decline = https.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("PUT /visits/decline?token=abc", "${decline.method} ${decline.path}")
        val main = AppHost.started(activity).single()
        // After a decline, Main starts as a fresh task with no extras. After an accept, Main gets
        // web_view_url instead.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        assertNull(main.extras)

        // DeclineVisitService is also called directly, with a base URL ending in /visits/decline/,
        // to check that declineVisit sends a PUT to that base path.
        https.enqueue(MockResponse())
        Retrofit.Builder().baseUrl(https.url("/visits/decline/")).build()
            .create(com.melvotor.telmate.telmatescheduleandroid.TelmateIncomingCall.DeclineVisitService::class.java).declineVisit().execute()
        assertEquals("PUT /visits/decline/", https.takeRequest(5, TimeUnit.SECONDS)!!.let { "${it.method} ${it.path}" })
    }

    @Test
    fun aFailedOrRefusedDeclineStillOpensMain() {
        // The 401 is queued for the second URL only. The first URL uses port 1, where nothing
        // listens, so its connection fails. Both cases must still end by opening Main.
        httpsServer().enqueue(MockResponse().setResponseCode(401))
        for (decline in listOf("https://localhost:1/decline?token=abc", "https://localhost:${AppHost.PORT}/decline?token=expired")) {
            val activity = open(call(decline = decline)).get()

            activity.findViewById<android.view.View>(R.id.buttonReject)!!.performClick()
            AppHost.runUntil { activity.isFinishing }

            assertEquals(MainActivity::class.java.name, AppHost.started(activity).single().component?.className)
        }
    }

    @Test
    fun unansweredForThreeMinutesIsDeclinedAndPostedAsMissed() {
        // POST_NOTIFICATIONS is granted so that the missed-call notification can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = open().get()

        // Idling to two seconds short of three minutes shows that nothing is posted early. The
        // next two seconds cross the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3).minusSeconds(2))
        assertTrue(missedNotifications().isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val missed = missedNotifications().single()
        assertEquals(activity.getString(R.string.missed_visit), shadowOf(missed).contentTitle)
        assertEquals("Ann", shadowOf(missed).contentText)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aNewCallWhileRingingPostsTheMissedOneAndReloads() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = open()

        // A second intent with the same join URL posts nothing. An intent with a different URL
        // posts the ringing call (Ann) as missed and becomes the activity's intent.
        controller.newIntent(call(join = "https://v.example/join"))
        assertTrue(missedNotifications().isEmpty())
        controller.newIntent(call(join = "https://v.example/other").putExtra("initiator_name", "Bo"))

        assertEquals("Ann", shadowOf(missedNotifications().single()).contentText)
        assertEquals("https://v.example/other", controller.get().intent.getStringExtra("web_view_url"))
    }
}

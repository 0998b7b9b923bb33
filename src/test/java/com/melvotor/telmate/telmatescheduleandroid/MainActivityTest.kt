/*
 * Robolectric tests of MainActivity as a web view host: how the start intent picks the first URL,
 * how its web view and chrome clients react to page events, and how it handles file choosing,
 * permission results and back presses. Each test starts from a stored country pointing at the mock
 * server and a queued settings answer of false, so launch ends on a loaded page before the test
 * acts. The clients are driven through Robolectric shadows instead of a real page, and outcomes
 * are read from lastLoadedUrl, started intents, dialogs and toasts.
 */
package com.melvotor.telmate.telmatescheduleandroid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.melvotor.telmate.telmatescheduleandroid.incomingcall.TelmateIncomingCallActivity
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: MockWebServer
    private val base = "http://localhost:${AppHost.PORT}"

    @Before
    fun setUp() {
        server = AppHost.start()
        AppHost.storeCountry(base)
        // A false answer sends launch straight to the page load instead of the in-app update flow.
        server.enqueue(MockResponse().setBody("""{"settings": {"go_visits_check_for_app_update": "false"}}"""))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Waits for both the settings request and a first page load, then drains the main looper
        // once more so work posted after the load has run.
        AppHost.runUntil { server.requestCount > 0 && shadowOf(webView(activity)).lastLoadedUrl != null }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.web_view)!!

    private fun loaded(activity: MainActivity) = shadowOf(webView(activity)).lastLoadedUrl

    private fun intent() = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    /** Asks the page's camera and microphone for the origin; the answer goes to answers. */
    private fun askMedia(activity: MainActivity, origin: String, answers: MutableList<String>) =
        shadowOf(webView(activity)).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            // Each answer is recorded as a readable string, so a test compares one list of
            // outcomes in call order.
            override fun grant(resources: Array<String>) { answers.add("$origin granted ${resources.toList()}") }
            override fun deny() { answers.add("$origin denied") }
        })

    @Test
    fun incomingCallExtrasOpenTheCallScreen() {
        // The incoming call type with a JSON payload makes MainActivity start the call screen,
        // with join_url copied to web_view_url and the other three fields kept under their own
        // names.
        val activity = launch(intent().putExtra("type", "incoming_twilio_call").putExtra("payload",
            """{"join_url": "https://v.example/join", "decline_url": "https://v.example/decline?token=t",
               "initiator_name": "Ann", "initiator_image": "https://v.example/a.png"}"""))

        // Only the explicit intent matters; started intents with no component are skipped.
        val call = AppHost.started(activity).first { it.component != null }
        assertEquals(TelmateIncomingCallActivity::class.java.name, call.component?.className)
        assertEquals("https://v.example/join", call.getStringExtra("web_view_url"))
        assertEquals("https://v.example/decline?token=t", call.getStringExtra("decline_url"))
        assertEquals("Ann", call.getStringExtra("initiator_name"))
        assertEquals("https://v.example/a.png", call.getStringExtra("initiator_image"))
    }

    @Test
    fun extraUrlsLoadWithTheirRules() {
        val visit = launch(intent().putExtra("web_view_url", "https://v.example/visit?id=1"))
        // A web_view_url extra is loaded with device_type and locale appended to its own query,
        // and the page at that origin is then granted camera and microphone.
        assertEquals("https://v.example/visit?id=1&device_type=visitor_app&locale=en", loaded(visit))
        val answers = mutableListOf<String>()
        askMedia(visit, "https://v.example/", answers)
        assertEquals(listOf("https://v.example/ granted [${PermissionRequest.RESOURCE_VIDEO_CAPTURE}, ${PermissionRequest.RESOURCE_AUDIO_CAPTURE}]"), answers)
        // The redirect-back extra is loaded as given, with nothing appended.
        assertEquals("https://v.example/back", loaded(launch(intent().putExtra("extra_redirect_back_url", "https://v.example/back"))))
    }

    @Test
    fun deepLinksLoadTheScheduleWithTheLinksQuery() {
        val link = intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("telmateschedule://showContact?contact=a%20b"))

        // A showContact deep link loads /schedule on the stored base, keeping its query still
        // encoded and appending locale and then device_type.
        assertEquals("$base/schedule?contact=a%20b&locale=en&device_type=visitor_app", loaded(launch(link)))
    }

    @Test
    fun unavailableHostsStopAlertAndReloadTheSchedule() {
        val activity = launch()
        val view = webView(activity)

        // The host is written in mixed case, so the check must match it regardless of case; the
        // result is an alert and a reload of the schedule page.
        shadowOf(view).webViewClient.onPageStarted(view, "https://Visit.Provider.example/a", null)

        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("$base/schedule?locale=en", loaded(activity))
    }

    @Test
    fun contactFormGetsDeviceInfoAndItsConfirmationReturnsHome() {
        val activity = launch()
        val view = webView(activity)
        val form = "https://inmateservices.example/visits-app-contact-form?a=1"

        shadowOf(view).webViewClient.onPageStarted(view, form, null)
        // Opening the contact form makes the activity load it again with device model, app version
        // and OS version appended to the existing query.
        assertEquals("$form&devicemodel=${android.os.Build.MODEL}&appversion=5.0.0&osversion=35", loaded(activity))

        shadowOf(view).webViewClient.onPageFinished(view, "https://inmateservices.example/confirmation-page")
        // At 4.9 seconds after the confirmation page the form is still shown; 200 ms later, past 5
        // seconds, the base URL loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals("$form&devicemodel=${android.os.Build.MODEL}&appversion=5.0.0&osversion=35", loaded(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(base, loaded(activity))
    }

    @Test
    fun progressBarFollowsThePageAndPagePermissionsAreGrantedToTheSiteAlone() {
        val activity = launch()
        val view = webView(activity)
        val bar = activity.findViewById<LinearProgressIndicator>(R.id.linear_progress)!!
        val chrome = shadowOf(view).webChromeClient

        // Progress below 100 shows the bar at that value; 100 hides it with GONE.
        chrome.onProgressChanged(view, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(view, 100)
        assertEquals(View.GONE, bar.visibility)

        val answers = mutableListOf<String>()
        // Media requests are granted only for the stored base origin; any other origin is denied.
        askMedia(activity, base, answers)
        askMedia(activity, "https://elsewhere.example", answers)
        assertEquals(listOf("$base granted [${PermissionRequest.RESOURCE_VIDEO_CAPTURE}, ${PermissionRequest.RESOURCE_AUDIO_CAPTURE}]",
            "https://elsewhere.example denied"), answers)
    }

    @Test
    fun fileChooserReturnsTheTakenPickedOrNoImage() {
        // A resolvable camera activity is registered so the chooser gets a camera entry that
        // carries a photo output URI.
        val camera = ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val activity = launch()
        val view = webView(activity)
        val results = mutableListOf<Array<Uri>?>()
        val choose = { shadowOf(view).webChromeClient.onShowFileChooser(view, { results.add(it) }, null) }
        /** The photo that the chooser's camera entry was asked to take. */
        @Suppress("DEPRECATION")
        fun photo(chooser: Intent) = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!

        choose()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val photo = photo(chooser)
        assertEquals("com.melvotor.telmate.telmatescheduleandroid.fileprovider", photo.authority)
        // Request code 1 with OK and null data returns the photo URI the camera was told to write.
        activity.onActivityResult(1, Activity.RESULT_OK, null)

        choose()
        val photoWithEmptyResult = photo(shadowOf(activity).nextStartedActivityForResult.intent)
        // OK with an intent that has no data also returns that chooser's own photo URI.
        activity.onActivityResult(1, Activity.RESULT_OK, Intent())

        choose()
        // OK with data returns the picked content URI instead.
        activity.onActivityResult(1, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))

        choose()
        // A cancel hands null to the page's callback, which becomes the fourth entry in results.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null)

        assertEquals(listOf(listOf(photo), listOf(photoWithEmptyResult), listOf(Uri.parse("content://media/1")), null), results.map { it?.toList() })
    }

    @Test
    fun refusedPermissionsShowTheMessageAndFinish() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))

        // Denying only the first requested permission is enough to show the message and finish.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (it == 0) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED })

        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.permission_error_message), ShadowToast.getTextOfLatestToast())

        val legacy = launch()
        // A denied camera result under request code 100 also finishes the activity.
        legacy.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(legacy.isFinishing)
    }

    @Test
    fun backClicksThePagesBackButtonOrRestartsTheStartIntent() {
        val activity = launch()
        val shadowView = shadowOf(webView(activity))

        activity.onBackPressedDispatcher.onBackPressed()
        // A back press first evaluates JavaScript; a non-null result such as {} makes the activity
        // click the page's mobile_back element.
        shadowView.lastEvaluatedJavascriptCallback.onReceiveValue("{}")
        assertEquals("javascript:(function() {document.getElementById('mobile_back').click();})()", shadowView.lastLoadedUrl)

        activity.onBackPressedDispatcher.onBackPressed()
        // A null result instead finishes the activity and starts its starterIntent again.
        shadowView.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(activity.isFinishing)
        assertEquals(listOf(activity.starterIntent), AppHost.started(activity).filter { it.component != null })
    }
}

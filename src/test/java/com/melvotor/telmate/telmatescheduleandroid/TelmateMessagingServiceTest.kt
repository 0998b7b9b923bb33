/*
 * Tests the push message service directly: messages go to onMessageReceived and the result is read
 * from the intents the service starts. An incoming_twilio_call message with a payload opens the
 * incoming call screen with the payload fields as extras. A message missing the type, of another
 * type or without payload starts nothing. No mock server is involved, so setup only installs the
 * providers before creating the service.
 */
package com.melvotor.telmate.telmatescheduleandroid

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.melvotor.telmate.telmatescheduleandroid.incomingcall.TelmateIncomingCallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelmateMessagingServiceTest {
    private lateinit var service: TelmateMessagingService

    @Before
    fun setUp() {
        // The providers, Firebase's among them, must exist before the service is created.
        AppHost.installProviders()
        service = Robolectric.buildService(TelmateMessagingService::class.java).create().get()
    }

    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("visitor@fcm").setData(mapOf(*data)).build())

    @Test
    fun createsTheIncomingCallChannel() {
        // The channel must already exist once the service is created, with high importance and its
        // name and description from resources.
        val channel = service.getSystemService(NotificationManager::class.java).getNotificationChannel("incoming_call_channel")

        assertEquals(service.getString(R.string.notification_channel_name), channel.name)
        assertEquals(service.getString(R.string.notification_channel_description), channel.description)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test
    fun incomingCallOpensTheCallScreen() {
        receive("type" to "incoming_twilio_call", "payload" to
            """{"join_url": "https://v.example/j", "decline_url": "https://v.example/decline?token=t", "initiator_name": "Bo", "initiator_image": "https://v.example/b.png"}""")

        val call = AppHost.started(service).single()
        assertEquals(TelmateIncomingCallActivity::class.java.name, call.component?.className)
        // Extras are read in a fixed key order and matched to join_url, decline_url,
        // initiator_name and initiator_image from the payload.
        assertEquals(listOf("https://v.example/j", "https://v.example/decline?token=t", "Bo", "https://v.example/b.png"),
            listOf("web_view_url", "decline_url", "initiator_name", "initiator_image").map { call.getStringExtra(it) })
    }

    @Test
    fun messagesWithoutTypeOfAnotherTypeOrWithoutPayloadOpenNothing() {
        receive("payload" to "{}")
        receive("type" to "chat", "payload" to "{}")
        receive("type" to "incoming_twilio_call")

        assertTrue(AppHost.started(service).isEmpty())
    }
}

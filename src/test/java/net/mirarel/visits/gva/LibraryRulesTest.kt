/*
 * Checks the visit library's rules one at a time. They cover coupon and payment choice from
 * BillingInfo, the free-call flags on IncomingVisitInfo, and the query map of
 * VisitNowRequestParams. They also cover how VisitApiServiceImpl wraps HTTP outcomes in ApiResult,
 * how ChargingStateReceiver reports charging and NFC changes, and how VideoVisitOptionsRadioGroup
 * keeps one option checked. billing and incoming build fixtures with a fixed balance of 1000.
 * ChargingStateReceiver is a singleton whose hooks the charging test replaces and then partly
 * resets.
 */
package net.mirarel.visits.gva

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.widget.RadioButton
import com.melvotor.telmate.telmatescheduleandroid.AppHost
import java.io.IOException
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.EmptyResponse
import net.mirarel.visits.gva.api.VisitApi
import net.mirarel.visits.gva.api.service.VisitApiServiceImpl
import net.mirarel.visits.gva.data.BalanceInfo
import net.mirarel.visits.gva.data.BillingInfo
import net.mirarel.visits.gva.data.CouponsInfo
import net.mirarel.visits.gva.data.IncomingVisitInfo
import net.mirarel.visits.gva.data.PaymentMethod
import net.mirarel.visits.gva.data.VisitInfo
import net.mirarel.visits.gva.data.VisitNowRequestParams
import net.mirarel.visits.gva.data.buildQueryMap
import net.mirarel.visits.gva.data.couponType
import net.mirarel.visits.gva.data.isAlreadyPayed
import net.mirarel.visits.gva.data.isFreeCall
import net.mirarel.visits.gva.data.shouldIPayForVisit
import net.mirarel.visits.gva.di.provideDefaultHttpClient
import net.mirarel.visits.gva.di.provideRetrofit
import net.mirarel.visits.gva.api.HttpClientTimeout
import net.mirarel.visits.gva.receiver.ChargingStateReceiver
import net.mirarel.visits.gva.ui.payment.VideoVisitOptionsRadioGroup
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    private fun billing(rate: Int, remote: Int = 0, universal: Int = 0, local: Int = 0) =
        BillingInfo(rate, BalanceInfo(1000, CouponsInfo(remote, universal, local)))

    private fun incoming(billing: BillingInfo?) =
        IncomingVisitInfo(1, "Ann", "", "t", billing, VisitInfo(true, 30, 0), appointmentId = "5")

    @Test
    fun couponsArePickedRemoteThenLocalThenUniversalElseTheBalance() {
        // Remote coupons win whenever present. Without them, local wins over universal, universal
        // alone gives COUPON_ALL, and no coupons falls back to BALANCE.
        assertEquals(PaymentMethod.COUPON_REMOTE, billing(25, remote = 1, universal = 2, local = 3).couponType)
        assertEquals(PaymentMethod.COUPON_LOCAL, billing(25, universal = 2, local = 1).couponType)
        assertEquals(PaymentMethod.COUPON_ALL, billing(25, universal = 2).couponType)
        assertEquals(PaymentMethod.BALANCE, billing(25).couponType)
    }

    @Test
    fun aCallIsFreeWithoutBillingOrRateAndPaidForOnlyWithoutBilling() {
        // Without billing, a call is both free and already paid, so there is nothing to pay. Rate
        // 0 counts as free yet still asks to pay. Rate 25 is neither free nor already paid.
        assertTrue(incoming(null).isFreeCall && incoming(null).isAlreadyPayed && !incoming(null).shouldIPayForVisit())
        assertTrue(incoming(billing(0)).isFreeCall && incoming(billing(0)).shouldIPayForVisit())
        assertFalse(incoming(billing(25)).isFreeCall || incoming(billing(25)).isAlreadyPayed)
    }

    @Test
    fun visitNowParamsBecomeAQueryMapInOrder() {
        val params = VisitNowRequestParams(1, 2, 3, "Visitor", "Inmate", "9", "d", "UTC", true, "a", "visitor")

        // toList keeps the map's iteration order, so this also checks that each actor id is
        // followed by its type. That is not the constructor's order, which passes all three ids
        // first.
        assertEquals(listOf("current_user_id" to 1L, "sender_actor_id" to 2L, "sender_actor_type" to "Visitor", "receiver_actor_id" to 3L,
            "receiver_actor_type" to "Inmate", "appointment_id" to "9", "device_id" to "d", "timezone" to "UTC",
            "visit_now" to true, "authenticity_token" to "a", "role_type" to "visitor"), params.buildQueryMap().toList())
    }

    @Test
    fun apiResultsAreSuccessOrFailureWithTheErrorBody() {
        val server = AppHost.start()
        // The base URL ends in /api/v1/, so VisitApi's relative paths resolve under it.
        val api = provideRetrofit("http://localhost:${AppHost.PORT}/api/v1/", provideDefaultHttpClient(HttpClientTimeout(5, 5, 5)))
            .create(VisitApi::class.java)
        val service = VisitApiServiceImpl(api)
        val logged = mutableListOf<String>()
        // A java.util.logging handler on OkHttpClient's logger collects each message logged during
        // the calls, so the test can check that response bodies never reach the log.
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() = Unit
            override fun close() = Unit
        }
        okHttpLog.addHandler(handler)
        // The responses are used in call order: an empty object for endVisit, a 422 with a text
        // body for declineVisit, and a non-JSON body for creationOptions.
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setResponseCode(422).setBody("too late"))
        server.enqueue(MockResponse().setBody("not json"))

        val results = runBlocking { listOf(service.endVisit(), service.declineVisit(), service.creationOptions("jwt", 5)) }
        server.shutdown()
        // After shutdown nothing listens on the port. This call must come back as a Failure
        // instead of throwing.
        val unreachable = runBlocking { service.endVisit() }
        okHttpLog.removeHandler(handler)

        assertEquals(ApiResult.Success(EmptyResponse), results[0])
        // A non-2xx response becomes a Failure whose IOException carries the raw error body as its
        // message.
        assertEquals("too late", ((results[1] as ApiResult.Failure).exception as IOException).message)
        assertTrue(results[2] is ApiResult.Failure)
        assertTrue(unreachable is ApiResult.Failure)
        assertFalse("the bodies stay out of the log", logged.any { "too late" in it })
    }

    @Test
    fun chargingStateReportsOnlyTransitions() {
        val app = RuntimeEnvironment.getApplication()
        val states = mutableListOf<Pair<Boolean, Boolean>>()
        // stateChanged receives (power, nfc) and is expected to fire only when one of the two
        // changes.
        ChargingStateReceiver.stateChanged = { power, nfc -> states.add(power to nfc) }
        var nfcUp = true
        ChargingStateReceiver.loadNFCTokenFromSettingsMethod = { "nfc-token" }
        ChargingStateReceiver.nfcStateInspector = { nfcUp }

        // Connecting reports true to true, and disconnecting reports false to true.
        ChargingStateReceiver.onReceive(app, Intent(Intent.ACTION_POWER_CONNECTED))
        ChargingStateReceiver.onReceive(app, Intent(Intent.ACTION_POWER_DISCONNECTED))
        // While the wireless hooks report a charger, a disconnect still counts as powered, giving
        // true to true again. Once the hook says no charger, the next disconnect reports false to
        // true.
        ChargingStateReceiver.isI3WirelessOn = { true }
        ChargingStateReceiver.checkWirelessChargerI3Connected = { true }
        ChargingStateReceiver.onReceive(app, Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertTrue(ChargingStateReceiver.wirelessChargerConnected)
        ChargingStateReceiver.checkWirelessChargerI3Connected = { false }
        ChargingStateReceiver.onReceive(app, Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertFalse(ChargingStateReceiver.wirelessChargerConnected)
        ChargingStateReceiver.isI3WirelessOn = null
        // The sticky battery intent with EXTRA_PLUGGED 0 gives polling an unplugged state. The
        // first second adds nothing because nothing changed. After NFC drops, polling reports
        // false to false once.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        ChargingStateReceiver.startPolling(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        nfcUp = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        ChargingStateReceiver.stopPolling()
        // The static hooks and nfcConnected are put back, so later tests in the same process see
        // the receiver's defaults.
        ChargingStateReceiver.apply { loadNFCTokenFromSettingsMethod = null; nfcStateInspector = null; nfcConnected = true }

        // Five entries, one per real change; no entry is added while the state stays the same.
        assertEquals(listOf(true to true, false to true, true to true, false to true, false to false), states)
    }

    @Test
    fun theOptionsGroupKeepsOneOptionSelected() {
        val group = VideoVisitOptionsRadioGroup(RuntimeEnvironment.getApplication())
        val picked = mutableListOf<String>()
        group.useMyBalanceListener = { picked.add("balance") }
        group.useMyBalanceCouponListener = { picked.add("coupons") }
        group.secondVariantListener = { picked.add("second") }
        val radios = listOf(R.id.radioUseMyBalance, R.id.radioUseMyCoupon, R.id.radioSecondVariant)

        // Each click on an option row checks that row's radio, unchecks the other two and fires
        // that option's listener once, in the order coupon, balance, second.
        for ((option, expected) in listOf(R.id.optionUseMyCoupon to 1, R.id.optionUseMyBalance to 0, R.id.optionSecondVariant to 2)) {
            group.findViewById<android.view.View>(option).performClick()
            assertEquals(listOf(0, 1, 2).map { it == expected }, radios.map { group.findViewById<RadioButton>(it).isChecked })
        }
        assertEquals(listOf("coupons", "balance", "second"), picked)
    }
}

/*
 * Tracks whether the device is on external power and whether an NFC link is up, and passes both
 * flags to the stateChanged callback. State arrives two ways: power broadcasts go to onReceive,
 * and a coroutine loop started by startPolling alternates a battery-status check with an NFC
 * check. Both paths write the same public flags, so the latest write wins. When isI3WirelessOn
 * reports true, the wireless hooks can force the power flag to true on top of the broadcast or
 * battery reading. Hooks left null make their optional steps be skipped, so they should be
 * assigned before broadcasts or polling begin.
 */
package net.mirarel.visits.gva.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

object ChargingStateReceiver : BroadcastReceiver() {

    private const val POLLING_INTERVAL = 1000L

    private val job = Job()
    /**
     * The scope runs on the main dispatcher, so the polling loop and every hook it calls run on
     * the main thread; delay suspends there rather than blocking.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Holds only the most recent launch, so a second startPolling replaces the reference and
     * stopPolling then cancels only that newer loop.
     */
    private var pollingJob: Job? = null

    var powerConnected = false
    /**
     * Starts true, so the first NFC check that returns false counts as a change and fires the
     * callback.
     */
    var nfcConnected = true

    var stateChanged: ((powerConnected: Boolean, nfcConnected: Boolean) -> Unit)? = null

    var isI3WirelessOn: (() -> Boolean)? = null
    var checkWirelessChargerI3Connected: (() -> Boolean)? = null

    var nfcStateInspector: ((token: String) -> Boolean)? = null
    var loadNFCTokenFromSettingsMethod: (() -> String?)? = null
    var loadNFCTokenFromCloudApiMethod: (() -> Unit)? = null

    var wirelessChargerConnected = false

    fun intentFilter() = IntentFilter().apply {
        addAction(Intent.ACTION_POWER_CONNECTED)
        addAction(Intent.ACTION_POWER_DISCONNECTED)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when {
            intent.action == Intent.ACTION_POWER_CONNECTED || intent.action == Intent.ACTION_POWER_DISCONNECTED -> {
                // Taken from the action alone, for example ACTION_POWER_DISCONNECTED gives false
                // before the wireless check runs.
                powerConnected = intent.action == Intent.ACTION_POWER_CONNECTED
                Timber.d("onReceive :: [powerConnected = $powerConnected, nfcConnected = $nfcConnected]")
                // The wireless check can only raise powerConnected to true. It never clears it.
                if (isI3WirelessOn?.invoke() == true) {
                    if (checkWirelessChargerI3Connected?.invoke()!!) {
                        powerConnected = true
                        wirelessChargerConnected = true
                    } else {
                        wirelessChargerConnected = false
                    }
                    Timber.d("onReceive#checkWirelessChargerI3Connected :: [powerConnected = $powerConnected, nfcConnected = $nfcConnected]")
                }
                // Fires on every matching broadcast, even when the flags did not change, unlike
                // the polling loop.
                stateChanged?.invoke(powerConnected, nfcConnected)
            }
        }
    }

    fun startPolling(context: Context) {
        Timber.d("Start POLLING...")
        // Each pass takes about two seconds: a power check, a one-second wait, one NFC step, then
        // another one-second wait.
        pollingJob = coroutineScope.launch {
            while (true) {
                val connected = isPowerConnected(context)
                if (powerConnected != connected) {
                    powerConnected = connected
                    stateChanged?.invoke(powerConnected, nfcConnected)
                }
                Timber.d("ChargingStateReceiver :: [powerConnected = $powerConnected, nfcConnected = $nfcConnected]")
                delay(POLLING_INTERVAL)
                // A null token skips the NFC check for this pass and asks the cloud loader
                // instead; the next pass reads settings again.
                val token = loadNFCTokenFromSettingsMethod?.invoke()
                if (token != null) {
                    Timber.d("Try to check NFC connection...")
                    // A missing inspector counts as disconnected.
                    val isConnected = nfcStateInspector?.invoke(token) ?: false
                    Timber.d("NFC Polling :: [isConnected = $isConnected, nfcConnected = $nfcConnected]")
                    if (isConnected != nfcConnected) {
                        nfcConnected = isConnected
                        stateChanged?.invoke(powerConnected, nfcConnected)
                    }
                } else {
                    Timber.d("Try to load NFC token from Cloud API...")
                    loadNFCTokenFromCloudApiMethod?.invoke()
                }
                delay(POLLING_INTERVAL)
            }
        }
    }

    fun stopPolling() {
        Timber.d("ChargingStateReceiver#stopPolling()...")
        pollingJob?.cancel()
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent, since registerReceiver with a null receiver
     * returns the last broadcast without registering anything. Also updates
     * wirelessChargerConnected as a side effect.
     */
    fun isPowerConnected(context: Context): Boolean {
        Timber.d("Invoke isPowerConnected")
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus: Intent? = context.registerReceiver(null, intentFilter)
        var powerConnected = false

        // With no sticky intent the value is -1, which matches no plug type, so the battery
        // reading gives false.
        val plugged: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1

        // How are we charging?
        if (isPluggedAC(plugged) || isPluggedUsb(plugged) || isPluggedWireless(plugged)) {
            powerConnected = true
        }

        Timber.d("powerConnected = $powerConnected before call external isI3WirelessOn()")

        if (isI3WirelessOn?.invoke() == true) {
            Timber.d("isI3WirelessOn return TRUE")
            Timber.d("Invoke external checkPowerChargerI3Connected")
            if (checkWirelessChargerI3Connected?.invoke()!!) {
                powerConnected = true
                wirelessChargerConnected = true
            } else {
                wirelessChargerConnected = false
            }
            Timber.d("powerConnected = $powerConnected after call external checkPowerChargerI3Connected")
        }

        Timber.d("powerConnected = $powerConnected in the end of isPowerConnected() method")

        return powerConnected
    }

    private fun isPluggedAC(plugged: Int): Boolean {
        return plugged == BatteryManager.BATTERY_PLUGGED_AC
    }

    private fun isPluggedUsb(plugged: Int): Boolean {
        return plugged == BatteryManager.BATTERY_PLUGGED_USB
    }

    private fun isPluggedWireless(plugged: Int): Boolean {
        return plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
    }

}

/*
 * Mutable holder of power, wireless-charger and NFC flags, a timestamp and stats reports.
 */
package net.mirarel.visits.gva.data

class WebRTCStats {
    var powerConnected = false
    var wirelessChargerConnected = false
    var nfcConnected = false
    val data: ArrayList<WebRTCStatsReport> = ArrayList()
    var dateTime = ""
}

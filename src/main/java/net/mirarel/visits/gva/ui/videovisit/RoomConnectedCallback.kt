/*
 * Receives charger and NFC state once the room is connected. Video is on when either one is
 * connected, so power false with NFC true still enables it, and the change is reported as a power
 * action.
 */
package net.mirarel.visits.gva.ui.videovisit

import net.mirarel.visits.gva.data.ActionReason
import timber.log.Timber

internal class RoomConnectedCallback(private val listener: VideoCallActivity.RoomListener)
    : (Boolean, Boolean) -> Unit  {

    override fun invoke(powerConnected: Boolean, nfcConnected: Boolean) {
        Timber.d("Power connected: ${"[powerConnected = $powerConnected, " +
                "nfcConnected = $nfcConnected]"}")
        val enableVideo = powerConnected || nfcConnected
        listener.activity.toggleVideoStream(enableVideo, ActionReason.POWER_ACTION)
    }
}

/*
 * Posted 500 ms after an audio toggle to make the mute button clickable again, found through the
 * listener's activity.
 */
package net.mirarel.visits.gva.ui.videovisit

import android.widget.ToggleButton
import net.mirarel.visits.gva.R

internal class ReenableAudioButton(
    private val listener: AudioToggleCheckedListener
) : Runnable {

    override fun run() {
        listener.activity.findViewById<ToggleButton>(R.id.buttonToggleAudio).let {
            it.isClickable = true
        }
    }
}

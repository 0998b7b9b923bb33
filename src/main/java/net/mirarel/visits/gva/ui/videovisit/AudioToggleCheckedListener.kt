/*
 * Handles the mute button. A checked button means muted, so the new audio state is the inverse of
 * checked, and it goes to the view model and the local audio track. The button stays unclickable
 * until ReenableAudioButton runs 500 ms later.
 */
package net.mirarel.visits.gva.ui.videovisit

import android.widget.CompoundButton
import android.widget.ToggleButton
import net.mirarel.visits.gva.R

internal class AudioToggleCheckedListener(val activity: VideoCallActivity)
    : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton?, checked: Boolean) {
        activity.findViewById<ToggleButton>(R.id.buttonToggleAudio).let {
            it.isClickable = false
        }

        val enable = !checked
        activity.callViewModel.toggleAudio(enable)

        activity.localAudioTrack?.enable(enable)
        activity.findViewById<ToggleButton>(R.id.buttonToggleAudio).let {
            it.postDelayed(ReenableAudioButton(this), 500)
        }
    }
}

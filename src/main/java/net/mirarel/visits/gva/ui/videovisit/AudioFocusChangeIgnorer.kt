/*
 * Receives audio focus changes for the call's focus request and takes no action.
 */
package net.mirarel.visits.gva.ui.videovisit

import android.media.AudioManager

internal object AudioFocusChangeIgnorer : AudioManager.OnAudioFocusChangeListener {

    override fun onAudioFocusChange(focusChange: Int) {
        // focus changes are ignored
    }
}

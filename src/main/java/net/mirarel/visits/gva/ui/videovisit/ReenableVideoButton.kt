/*
 * Posted 500 ms after a video toggle to make the video button clickable again, found through the
 * listener's activity.
 */
package net.mirarel.visits.gva.ui.videovisit

import android.widget.ToggleButton
import net.mirarel.visits.gva.R

internal class ReenableVideoButton(
    private val listener: VideoToggleClickListener
) : Runnable {

    override fun run() {
        listener.activity.findViewById<ToggleButton>(R.id.buttonToggleVideo).let {
            it.isClickable = true
        }
    }
}

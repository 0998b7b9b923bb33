/*
 * Handles a click on the video button. It reads the new checked state, where checked means video
 * off, and switches the stream as a user action.
 */
package net.mirarel.visits.gva.ui.videovisit

import android.view.View
import android.widget.ToggleButton
import net.mirarel.visits.gva.R
import net.mirarel.visits.gva.data.ActionReason
import timber.log.Timber

internal class VideoToggleClickListener(val activity: VideoCallActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.findViewById<ToggleButton>(R.id.buttonToggleVideo).let {
            it.isClickable = false
        }
        // A ToggleButton flips its checked state before click listeners run, so this reads the new
        // state: checked gives enable false.
        val enable = !activity.findViewById<ToggleButton>(R.id.buttonToggleVideo).isChecked
        Timber.d("VideoToggle#onClick: enabled=$enable")
        // Set before the toggle, so the socket's echo of this action is skipped once in
        // videoStateChanged.
        activity.videoToggledByMe = true
        activity.toggleVideoStream(enable, ActionReason.USER_ACTION)
        activity.findViewById<ToggleButton>(R.id.buttonToggleVideo).let {
            it.postDelayed(ReenableVideoButton(this), 500)
        }
    }

}

/*
 * Keeps the call full screen: when the system bars come back (visibility 0), it reapplies the
 * given immersive flags.
 */
package net.mirarel.visits.gva.ui.videovisit

import android.view.View

internal class SystemUiVisibilityListener(
    private val view: View,
    private val uiOptions: Int
) : View.OnSystemUiVisibilityChangeListener {

    override fun onSystemUiVisibilityChange(visibility: Int) {
        if (visibility == 0) {
            view.systemUiVisibility = uiOptions
        }
    }
}

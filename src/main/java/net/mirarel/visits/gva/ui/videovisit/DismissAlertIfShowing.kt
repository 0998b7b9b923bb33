/*
 * Posted with a delay to close an alert only if it is still showing.
 */
package net.mirarel.visits.gva.ui.videovisit

import androidx.appcompat.app.AlertDialog

internal class DismissAlertIfShowing(
    private val alert: AlertDialog
) : Runnable {

    override fun run() {
        if (alert.isShowing) {
            alert.dismiss()
        }
    }
}

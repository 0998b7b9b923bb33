/*
 * Runs after the connection-error alert to close the call screen.
 */
package net.mirarel.visits.gva.ui.videovisit

internal class CloseOnErrorAction(private val dispatcher: ViewStateDispatcher) : () -> Unit {

    override fun invoke() {
        dispatcher.activity.closeFromError()
    }
}

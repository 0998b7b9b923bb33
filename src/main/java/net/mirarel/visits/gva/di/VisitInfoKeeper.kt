package net.mirarel.visits.gva.di

/**
 * A poor man's object for keeping the recipient token and call type.
 */
object VisitInfoKeeper {
    /**
     * Process-wide singleton; values stay until overwritten and are shared by every reader.
     */
    var recipientToken = ""
    var callType = ""
}

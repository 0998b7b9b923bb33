/*
 * Holds one process-wide ClientInfo that callers can read or replace.
 */
package net.mirarel.visits.gva.data

object ClientInfoKeeper {
    var clientInfo = ClientInfo()
}

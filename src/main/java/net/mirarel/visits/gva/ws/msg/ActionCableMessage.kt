/*
 * Holds an action name with an untyped, nullable payload of any shape.
 */
package net.mirarel.visits.gva.ws.msg

data class ActionCableMessage(
    val action: String,
    val data: Any?
)

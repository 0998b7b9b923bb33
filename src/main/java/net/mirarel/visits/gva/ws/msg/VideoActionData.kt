/*
 * Wraps a single ActionReason value as a standalone message payload.
 */
package net.mirarel.visits.gva.ws.msg

import net.mirarel.visits.gva.data.ActionReason

data class VideoActionData(
    val reason: ActionReason
)

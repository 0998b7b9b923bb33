/*
 * Pairs an ActionAct with its ActionReason, which defaults to USER_ACTION when omitted.
 */
package net.mirarel.visits.gva.data

data class LoggableAction(val act: ActionAct, val reason: ActionReason = ActionReason.USER_ACTION)

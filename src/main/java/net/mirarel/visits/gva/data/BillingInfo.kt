/*
 * Rate and balance; a rate of zero or below makes isFreeCall true.
 */
package net.mirarel.visits.gva.data

data class BillingInfo(val rate: Int, val balance: BalanceInfo?)

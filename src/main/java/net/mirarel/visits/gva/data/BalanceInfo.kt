/*
 * Money balance plus optional coupon counts; couponType needs coupons to be non-null.
 */
package net.mirarel.visits.gva.data

data class BalanceInfo(val money: Int, val coupons: CouponsInfo?)

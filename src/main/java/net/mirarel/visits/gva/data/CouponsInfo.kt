/*
 * Coupon counts by kind; any nonzero count makes couponType pick that coupon method.
 */
package net.mirarel.visits.gva.data

data class CouponsInfo(val remote: Int, val universal: Int, val local: Int)

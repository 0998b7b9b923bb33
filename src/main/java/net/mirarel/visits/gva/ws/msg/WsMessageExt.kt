/*
 * Boolean helpers: billing present on a room end, and coupon minutes above zero.
 */
package net.mirarel.visits.gva.ws.msg

fun WsMessage.RoomEnded.hasBilling() = (endBilling != null)
fun EndBilling.hasCoupons() = (couponMinutes > 0)

@file:JvmName("VisitInfoKt")

package net.mirarel.visits.gva.data

/**
 * Known call_type values. visit_now is the default in VisitInfo.
 */
const val CALL_VISIT_NOW_TYPE = "visit_now"
const val CALL_VIS_MANAGER_TYPE = "vismgr"

/*
 * Wraps the create-visit parameters under a single visit property.
 */
package net.mirarel.visits.gva.data

data class VisitRequestWrapper(val visit: CreateVisitRequestParams)

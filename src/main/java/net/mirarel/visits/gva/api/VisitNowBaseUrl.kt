/*
 * Wraps the visit-now base URL in its own type, distinct from plain strings.
 */
package net.mirarel.visits.gva.api

data class VisitNowBaseUrl(val url: String)

/*
 * Holds a numeric rating paired with free-text feedback as one immutable value.
 */
package net.mirarel.visits.gva.data

data class Feedback(val rating: Int, val feedback: String)

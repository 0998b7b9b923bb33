package net.mirarel.visits.gva.api

/**
 * to cover empty response bodies
 */
object EmptyResponse

/*
 * Wraps a call outcome as either non-null typed data or the caught exception.
 */
package net.mirarel.visits.gva.api

sealed class ApiResult<out T> {
    data class Success<out T : Any>(val data: T) : ApiResult<T>()
    data class Failure(val exception: Exception) : ApiResult<Nothing>()
}

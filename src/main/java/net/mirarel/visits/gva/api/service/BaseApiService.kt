/*
 * Gives service implementations a shared way to turn Retrofit calls into ApiResult values, so
 * callers get a Failure instead of an exception.
 */
package net.mirarel.visits.gva.api.service

import java.io.IOException

import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.EmptyResponse

import retrofit2.Response

abstract class BaseApiService {
    /**
     * Any Exception thrown by the call, including one from the response mapping, becomes
     * ApiResult.Failure.
     */
    protected suspend fun <T> safeApiCall(call: suspend () -> ApiResult<T>): ApiResult<T> {
        return try {
            call()
        } catch (e: Exception) {
            ApiResult.Failure(e)
        }
    }

    @JvmName("response2EmptyResultOf")
    protected fun Response<EmptyResponse>.response2EmptyResult() = response2EmptyResult(this)

    protected fun response2EmptyResult(response: Response<EmptyResponse>): ApiResult<EmptyResponse> {
        return if (response.isSuccessful) {
            ApiResult.Success(EmptyResponse)
        } else {
            // On a non-2xx code, the error body text becomes the IOException message.
            val error = response.errorBody()!!.string()
            ApiResult.Failure(IOException(error))
        }
    }
}

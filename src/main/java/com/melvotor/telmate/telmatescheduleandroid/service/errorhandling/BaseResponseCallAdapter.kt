package com.melvotor.telmate.telmatescheduleandroid.service.errorhandling

import com.google.gson.Gson
import com.melvotor.telmate.telmatescheduleandroid.service.remote.NetworkConstants
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response

/**
 * Method calls that will return data will return a retrofit2.Call object, this call adapter will
 * delegate calls enqueue and execute to allow the ability to catch Exceptions for error handling.
 */
class BaseResponseCallAdapter<R>(private val delegate: CallAdapter<R, Call<R>>): CallAdapter<R, Call<R>> {
    /**
     * Inner class delegating enqueue and execute calls, allowing for error handling.
     */
    inner class CNBaseResponseCall<T>(private val delegateCall: Call<T>) : Call<T> {
        /**
         * Executes delegate's execute, catching exceptions. Return default response
         * if exception encountered.
         */
        override fun execute(): Response<T> {
            // Throwable also catches Errors and cancellation, so callers always get a Response and
            // this never throws.
            return try { // try to invoke delegate method
                delegateCall.execute()
            } catch (t: Throwable) { // catch Throwable and return default Response
                getErrorResponse(delegateCall.request(), t)
            }
        }
        override fun isExecuted(): Boolean = delegateCall.isExecuted
        override fun cancel() = delegateCall.cancel()
        override fun isCanceled(): Boolean = delegateCall.isCanceled
        override fun request(): Request = delegateCall.request()
        override fun timeout(): Timeout = delegateCall.timeout()
        override fun clone(): Call<T> = CNBaseResponseCall(delegateCall.clone())
        override fun enqueue(callback: Callback<T>) {
            /** Delegate to callback class, and if failure received invoke callback class's onResponse
             * with an instance of an error response.
             */
            delegateCall.enqueue(object: Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    callback.onResponse(call, response)
                }
                // Failures are turned into onResponse, so the caller's onFailure is never called.
                override fun onFailure(call: Call<T>, exception: Throwable) {
                    // The request comes from the failed call because the enqueued call may not be
                    // this wrapper's delegate.
                    callback.onResponse(call, getErrorResponse(call.request(), exception))
                }

            })
        }

        /**
         * Returns an error response carrying the message of the throwable thrown.
         *
         * @param request the request that failed.
         * @param t the Exception thrown to handle.
         * @return retrofit2.Response with an error response.
         */
        fun getErrorResponse(request: Request, t: Throwable) : Response<T> {
            //Pass the exception message so developers can see on the failure response
            val exMessage = Gson().toJson(t.localizedMessage)

            // The message is JSON-encoded as a string, and a null message becomes the JSON literal
            // null.
            val body = exMessage.toResponseBody("application/json; charset=UTF-8".toMediaType())
            // NetworkConstants.OKHTTP_EXCEPTION is outside 2xx, so isSuccessful is false and the
            // body is errorBody.
            return Response.error(
                body,
                okhttp3.Response.Builder()
                    .request(request)
                    .code(NetworkConstants.OKHTTP_EXCEPTION)
                    .protocol(Protocol.HTTP_1_1)
                    .message("")
                    .body(body)
                    .build()
            )
        }
    }

    /**
     * Retrieves response type from delegate adapter.
     */
    override fun responseType(): Type = delegate.responseType()

    /**
     * Wraps the call into a CNBaseResponseCall.
     */
    override fun adapt(call: Call<R>): Call<R> = CNBaseResponseCall(call)
}

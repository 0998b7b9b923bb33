package com.melvotor.telmate.telmatescheduleandroid.service.errorhandling

import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/*
Used to handle IO exceptions that would crash client communication and provide default response
 */
class OkHttpErrorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Only IOException is caught here; any other exception still reaches the caller.
        try {
            return chain.proceed(request)
        } catch (e: IOException) {
            Log.e("OkHttpErrorInterceptor", "Intercept - IOException Handled", e)
        }

        return getDefaultResponse(request)
    }

    //Default Response to return back on client on IOException, with a 0 response code.
    private fun getDefaultResponse(request: Request): Response {
        // Code 0 is outside 2xx, so Retrofit reports an unsuccessful response instead of a
        // failure.
        return Response.Builder()
                .request(request)
                .code(0)
                .protocol(Protocol.HTTP_1_1)
                .message("")
                .body("".toResponseBody("application/json; charset=UTF-8".toMediaType()))
                .build()
    }
}

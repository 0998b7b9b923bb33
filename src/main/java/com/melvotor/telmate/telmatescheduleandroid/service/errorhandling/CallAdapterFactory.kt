/*
 * Retrofit call adapter factory that claims only methods returning Call; it gets the adapter
 * Retrofit would otherwise use and wraps it in BaseResponseCallAdapter.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.errorhandling

import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Hands every Call to BaseResponseCallAdapter, so failures come back as error responses.
 */
class CallAdapterFactory : CallAdapter.Factory() {
    @Suppress("UNCHECKED_CAST")
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try the next factory for any other return type.
        if (getRawType(returnType) != Call::class.java) return null
        val delegate = retrofit.nextCallAdapter(this, returnType, annotations) as CallAdapter<Any, Call<Any>>
        return BaseResponseCallAdapter(delegate)
    }
}

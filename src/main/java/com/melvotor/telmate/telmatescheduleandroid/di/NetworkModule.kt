/*
 * Builds the Retrofit instance used for remote APIs. Each call creates a new OkHttp client with a
 * silent logging interceptor, an error-handling network interceptor and three-minute timeouts.
 * Responses go through CallAdapterFactory.
 */
package com.melvotor.telmate.telmatescheduleandroid.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.melvotor.telmate.telmatescheduleandroid.service.errorhandling.CallAdapterFactory
import com.melvotor.telmate.telmatescheduleandroid.service.errorhandling.OkHttpErrorInterceptor
import java.text.DateFormat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    /**
     * 180,000 ms is three minutes.
     */
    private const val CONN_TIMEOUT = 180_000L
    private const val READ_TIMEOUT = 180_000L


    private fun provideOkHttpClient(): OkHttpClient {
        val httpLoggingInterceptor = HttpLoggingInterceptor()


        // NONE keeps the interceptor in the chain but logs nothing.
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        val httpClient = OkHttpClient.Builder()
            .addInterceptor(httpLoggingInterceptor)
            .addNetworkInterceptor(OkHttpErrorInterceptor())
            .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
            .connectTimeout(CONN_TIMEOUT, TimeUnit.MILLISECONDS)

        return httpClient.build()
    }

    /**
     * Writes complex map keys as arrays, keeps null fields, and uses the locale's long date style.
     */
    private fun provideGson(): Gson {
        return GsonBuilder()
            .enableComplexMapKeySerialization()
            .serializeNulls()
            .setDateFormat(DateFormat.LONG)
            .create()
    }

    /**
     * Each call builds a fresh client, so separate instances share no connection pool.
     */
    fun provideRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CallAdapterFactory())
            .client(provideOkHttpClient())
            .build()
    }

}

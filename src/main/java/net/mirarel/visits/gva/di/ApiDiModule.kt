/*
 * Builds a Koin module that wires Retrofit API interfaces and their service wrappers. VisitApi,
 * StatsApi and ClientInfoApi share one Retrofit single based on the GVS URL. VisitNowApi gets its
 * own Retrofit and its own OkHttpClient, built inline against the VisitNow URL. Both clients take
 * their timeouts from the HttpClientTimeout single, whose values come from integer resources. Each
 * service implementation receives the matching API interface through get().
 */
package net.mirarel.visits.gva.di

import android.content.Context
import android.os.Build
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import net.mirarel.visits.gva.R
import net.mirarel.visits.gva.api.ClientInfoApi
import net.mirarel.visits.gva.api.HttpClientTimeout
import net.mirarel.visits.gva.api.StatsApi
import net.mirarel.visits.gva.api.VisitApi
import net.mirarel.visits.gva.api.VisitNowApi
import net.mirarel.visits.gva.api.VisitNowBaseUrl
import net.mirarel.visits.gva.api.service.ClientInfoApiService
import net.mirarel.visits.gva.api.service.ClientInfoApiServiceImpl
import net.mirarel.visits.gva.api.service.StatsApiService
import net.mirarel.visits.gva.api.service.StatsApiServiceImpl
import net.mirarel.visits.gva.api.service.VisitApiService
import net.mirarel.visits.gva.api.service.VisitApiServiceImpl
import net.mirarel.visits.gva.api.service.VisitNowApiService
import net.mirarel.visits.gva.api.service.VisitNowApiServiceImpl
import net.mirarel.visits.gva.ws.TLSSocketFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

private const val VISIT_NOW_API_VERSION_PATH = "/v1/"
private const val VISIT_NOW_API_PATH = "/api"

val apiDiModule = module {

    // Holds the bare VISIT_NOW_BASE_URL resource, without the "/api/v1/" suffix that the VisitNow
    // Retrofit base URL adds.
    single<VisitNowBaseUrl> { provideVisitNowBaseUrl(androidContext()) }

    single<HttpClientTimeout> { provideHttpClientTimeouts(androidContext()) }

    // Koin creates this single once, on first resolution, so provideGVSBaseApiUrl reads
    // VisitInfoKeeper.callType only at that moment. A later change of callType does not change the
    // base URL of the three APIs that share this instance.
    single<Retrofit> {
        provideRetrofit(
            provideGVSBaseApiUrl(androidContext()),
            provideDefaultHttpClient(get())
        )
    }

    single<VisitApi> { provideVisitApi(get()) }

    // This Retrofit and its OkHttpClient are not registered in the module, so only VisitNowApi
    // uses them; they share the timeout single but not the connection pool of the GVS client.
    single<VisitNowApi> {
        provideVisitNowApi(
            provideRetrofit(
                provideVisitNowBaseApiUrl(androidContext()),
                provideDefaultHttpClient(get())
            )
        )
    }

    single<StatsApi> { provideStatsApi(get()) }

    single<ClientInfoApi> { provideClientInfoApi(get()) }

    single<VisitNowApiService> { VisitNowApiServiceImpl(get()) }

    single<VisitApiService> { VisitApiServiceImpl(get()) }

    single<StatsApiService> { StatsApiServiceImpl(get()) }

    single<ClientInfoApiService> { ClientInfoApiServiceImpl(get()) }
}

/**
 * The host defaults to the GVS_API_HOST resource, but a caller can pass another host and keep the
 * rest of the URL.
 */
fun provideGVSBaseApiUrl(
    context: Context,
    gvsApiHost: String = context.getString(R.string.GVS_API_HOST)
): String {
    // The URL is protocol, host, path, version and then one suffix resource: GVS_API_VIS_MANAGER
    // when callType equals "vismgr", and GVS_API_VISIT_NOW for any other value.
    return "${context.getString(R.string.GVS_API_PROTOCOL)}$gvsApiHost${context.getString(R.string.GVS_API_PATH)}${context.getString(
        R.string.GVS_API_VERSION
    )}${if (VisitInfoKeeper.callType == "vismgr") context.getString(R.string.GVS_API_VIS_MANAGER) else context.getString(
        R.string.GVS_API_VISIT_NOW
    )}"
}

fun provideDefaultHttpClient(timeout: HttpClientTimeout): OkHttpClient {
    return createOkHttpClientBuilder(timeout).build()
}

fun provideHttpClientTimeouts(context: Context): HttpClientTimeout {
    val resources = context.resources
    // The arguments are positional, so their order must match the HttpClientTimeout constructor,
    // which createOkHttpClientBuilder reads back as connect, write and read.
    return HttpClientTimeout(
        resources.getInteger(R.integer.HTTP_CONNECT_TIMEOUT).toLong(),
        resources.getInteger(R.integer.HTTP_WRITE_TIMEOUT).toLong(),
        resources.getInteger(R.integer.HTTP_READ_TIMEOUT).toLong()
    )
}

/**
 * Retrofit's build throws if baseUrl does not end in "/". The VisitNow URL ends in "/v1/", and the
 * GVS URL depends on its string resources.
 */
fun provideRetrofit(baseUrl: String, httpClient: OkHttpClient): Retrofit {

    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .client(httpClient)
        .build()
}

private fun provideVisitApi(retrofit: Retrofit): VisitApi {
    return retrofit.create(VisitApi::class.java)
}

private fun provideVisitNowApi(retrofit: Retrofit): VisitNowApi {
    return retrofit.create(VisitNowApi::class.java)
}

private fun provideStatsApi(retrofit: Retrofit): StatsApi {
    return retrofit.create(StatsApi::class.java)
}

private fun provideClientInfoApi(retrofit: Retrofit): ClientInfoApi {
    return retrofit.create(ClientInfoApi::class.java)
}

private fun provideVisitNowBaseApiUrl(context: Context): String {
    return "${context.getString(R.string.VISIT_NOW_BASE_URL)}${VISIT_NOW_API_PATH}${VISIT_NOW_API_VERSION_PATH}"
}

private fun provideVisitNowBaseUrl(context: Context): VisitNowBaseUrl {
    return VisitNowBaseUrl(context.getString(R.string.VISIT_NOW_BASE_URL))
}

private fun createOkHttpClientBuilder(timeout: HttpClientTimeout): OkHttpClient.Builder {
    // The timeout values are taken as seconds, so a resource value of 30 gives a 30-second
    // connect, write or read timeout.
    val builder = OkHttpClient.Builder()
        .connectTimeout(timeout.connect, TimeUnit.SECONDS)
        .writeTimeout(timeout.write, TimeUnit.SECONDS)
        .readTimeout(timeout.read, TimeUnit.SECONDS)
        .addInterceptor(provideHttpLoggingInterceptor())
    // Below API 21 the client uses TLSSocketFactory with its own trust manager; from API 21 on,
    // OkHttp keeps the platform defaults.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val tlsSocketFactory = TLSSocketFactory()
        builder.sslSocketFactory(tlsSocketFactory, tlsSocketFactory.trustManager())
    }
    return builder
}

private fun provideHttpLoggingInterceptor(): HttpLoggingInterceptor {
    // BODY logs full headers and bodies for every call on both clients, at Timber's debug level,
    // which the library's ReleaseTree leaves out of the device log.
    val interceptor = HttpLoggingInterceptor { Timber.d(it) }
    interceptor.level = HttpLoggingInterceptor.Level.BODY
    return interceptor
}

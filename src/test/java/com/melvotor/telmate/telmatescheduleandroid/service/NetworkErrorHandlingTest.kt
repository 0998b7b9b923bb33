/*
 * Tests how the Retrofit built by NetworkModule.provideRetrofit reports transport failures and how
 * InAppUpdateRepositoryImpl reads the update setting. Each test runs against the AppHost mock
 * server on AppHost.PORT, which setUp starts and tearDown shuts down. The nested Api interface
 * offers a single GET page call. enqueued turns Retrofit's callback-based enqueue into a blocking
 * result, so asynchronous calls can be asserted the same way as execute.
 */
package com.melvotor.telmate.telmatescheduleandroid.service

import com.melvotor.telmate.telmatescheduleandroid.AppHost
import com.melvotor.telmate.telmatescheduleandroid.di.NetworkModule
import com.melvotor.telmate.telmatescheduleandroid.service.remote.HttpSuccess
import com.melvotor.telmate.telmatescheduleandroid.service.remote.update.InAppUpdateApi
import com.melvotor.telmate.telmatescheduleandroid.service.repository.InAppUpdateRepositoryImpl
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class NetworkErrorHandlingTest {
    interface Api {
        @GET("page")
        fun page(): Call<ResponseBody>
    }

    private lateinit var server: MockWebServer
    private val base = "http://localhost:${AppHost.PORT}/"

    @Before
    fun setUp() {
        server = AppHost.start()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun enqueued(call: Call<ResponseBody>): Response<ResponseBody> {
        val result = CompletableFuture<Response<ResponseBody>>()
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) { result.complete(response) }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) { result.completeExceptionally(t) }
        })
        // This waits at most 10 seconds. A failure passed to onFailure is rethrown by get wrapped
        // in an ExecutionException, and a timeout throws TimeoutException.
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun anIOExceptionOnTheWireBecomesCodeZero() {
        // The server drops the connection after reading the request, so the client hits an
        // IOException mid-exchange. The expected result is a Response with code 0, not a thrown
        // exception.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))

        val response = NetworkModule.provideRetrofit(base).create(Api::class.java).page().execute()

        assertEquals(0, response.code())
    }

    @Test
    fun aFailedCallBecomesCode9999WithItsMessageForExecuteAndEnqueue() {
        // Nothing listens on port 1, so every call fails to connect. Both execute and enqueue must
        // still return a Response with code 9999 and an error body that starts with a double
        // quote.
        val api = NetworkModule.provideRetrofit("http://localhost:1/").create(Api::class.java)

        for (response in listOf(api.page().execute(), enqueued(api.page()))) {
            assertEquals(9999, response.code())
            assertEquals('"', response.errorBody()!!.string().first())
        }
    }

    @Test
    fun onlyAnUpdateSettingOfTrueChecksForUpdates() {
        val repository = InAppUpdateRepositoryImpl(NetworkModule.provideRetrofit(base).create(InAppUpdateApi::class.java))
        // The three responses are consumed in order: the setting as the string "true", a body
        // without settings, and a 500. Only the first gives HttpSuccess(true); the other two fall
        // back to HttpSuccess(false) rather than an error.
        server.enqueue(MockResponse().setBody("""{"settings": {"go_visits_check_for_app_update": "true"}}"""))
        server.enqueue(MockResponse().setBody("""{"other": 1}"""))
        server.enqueue(MockResponse().setResponseCode(500))

        val answers = runBlocking { List(3) { repository.shouldCheckForInAppUpdate() } }

        assertEquals(listOf(HttpSuccess(true), HttpSuccess(false), HttpSuccess(false)), answers)
        // takeRequest returns the first recorded request, which shows the fixed settings path that
        // is fetched.
        assertEquals("/mountable_settings/api/v1/client/3605", server.takeRequest().path)
    }
}

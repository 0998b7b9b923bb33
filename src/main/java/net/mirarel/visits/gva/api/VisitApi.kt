/*
 * Declares the visit calls of a Retrofit service: create, creation options and cancel take an
 * explicit JWT header and an appointment id, while accept, decline, end, the video and audio
 * toggles and feedback send the recipient token. That default is read from VisitInfoKeeper on each
 * call, so whatever it holds then is sent. Each method returns a Deferred Response that the caller
 * awaits and checks for success itself.
 */
package net.mirarel.visits.gva.api

import kotlinx.coroutines.Deferred
import net.mirarel.visits.gva.data.CreationOptions
import net.mirarel.visits.gva.data.Feedback
import net.mirarel.visits.gva.data.LoggableAction
import net.mirarel.visits.gva.data.UserTokenResponse
import net.mirarel.visits.gva.data.VisitRequestWrapper
import net.mirarel.visits.gva.di.VisitInfoKeeper
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface VisitApi {

    /**
     * Sends the appointment id as a form field named visit[appointment_id], not as JSON.
     */
    @FormUrlEncoded
    @POST(CANCEL_VISIT_ENDPOINT)
    fun cancelVisitAsync(
        @Header(JWT_HEADER) jwt: String,
        @Field("visit[appointment_id]") appointmentId: String
    ): Deferred<Response<EmptyResponse>>

    @POST(VISITS)
    fun createVisitAsync(
        @Header(JWT_HEADER) jwt: String,
        @Body request: VisitRequestWrapper
    ): Deferred<Response<UserTokenResponse>>

    @PUT(DECLINE_ENDPOINT)
    fun declineVisitAsync(
        @Header(TOKEN_HEADER) token: String = VisitInfoKeeper.recipientToken
    ): Deferred<Response<EmptyResponse>>

    @POST(END_VISIT_ENDPOINT)
    fun endVisitAsync(
        @Header(TOKEN_HEADER) token: String = VisitInfoKeeper.recipientToken
    ): Deferred<Response<EmptyResponse>>

    @PUT(ACCEPT_ENDPOINT)
    fun acceptVisitAsync(
        @Body acceptMethodJsonBody: AcceptMethodJsonBody,
        @Header(TOKEN_HEADER) token: String = VisitInfoKeeper.recipientToken
    ): Deferred<Response<EmptyResponse>>

    /**
     * Video and audio toggles share the LoggableAction body; only the path differs.
     */
    @POST(VIDEO_ENDPOINT)
    fun toggleVideoAsync(
        @Body action: LoggableAction,
        @Header(TOKEN_HEADER) token: String = VisitInfoKeeper.recipientToken
    ): Deferred<Response<EmptyResponse>>

    @POST(SOUND_ENDPOINT)
    fun toggleAudioAsync(
        @Body action: LoggableAction,
        @Header(TOKEN_HEADER) token: String = VisitInfoKeeper.recipientToken
    ): Deferred<Response<EmptyResponse>>

    @POST(FEEDBACK_ENDPOINT)
    fun sendVisitFeedbackAsync(
        @Body feedback: Feedback,
        @Header(TOKEN_HEADER) token: String = VisitInfoKeeper.recipientToken
    ): Deferred<Response<EmptyResponse>>

    /**
     * Same key as a query parameter here, but typed Long, whereas cancel takes a String.
     */
    @GET(CREATION_OPTIONS_ENDPOINT)
    fun creationOptionsAsync(
        @Header(JWT_HEADER) jwt: String,
        @Query("visit[appointment_id]") appointmentId: Long
    ): Deferred<Response<CreationOptions>>
}

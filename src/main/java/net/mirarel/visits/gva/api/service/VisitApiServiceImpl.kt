/*
 * Sends visit lifecycle and media commands through the VisitApi client and turns each reply into
 * an ApiResult. Every public method hands its private call to safeApiCall from BaseApiService.
 * Each private call awaits the Deferred that the api method returns, then builds the result. Two
 * calls read a typed body themselves. The rest pass the awaited response to response2EmptyResult.
 * The audio and video toggles first build a LoggableAction from a Boolean and a reason.
 */
package net.mirarel.visits.gva.api.service

import java.io.IOException

import net.mirarel.visits.gva.api.AcceptMethodJsonBody
import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.EmptyResponse
import net.mirarel.visits.gva.api.VisitApi
import net.mirarel.visits.gva.data.ActionAct
import net.mirarel.visits.gva.data.ActionReason
import net.mirarel.visits.gva.data.CreateVisitRequestParams
import net.mirarel.visits.gva.data.CreationOptions
import net.mirarel.visits.gva.data.Feedback
import net.mirarel.visits.gva.data.LoggableAction
import net.mirarel.visits.gva.data.UserTokenResponse
import net.mirarel.visits.gva.data.VisitRequestWrapper

class VisitApiServiceImpl(private val api: VisitApi) : BaseApiService(), VisitApiService {

    /**
     * The JWT and appointment id go to the api as given; safeApiCall only wraps the call and
     * changes no arguments.
     */
    override suspend fun creationOptions(jwt: String, appointmentId: Long): ApiResult<CreationOptions> {
        return safeApiCall {
            callCreationOptionsApi(jwt, appointmentId)
        }
    }

    override suspend fun createVisit(
        jwt: String,
        request: CreateVisitRequestParams
    ): ApiResult<UserTokenResponse> {
        return safeApiCall { callCreateVisitApi(jwt, request) }
    }

    override suspend fun acceptVisit(acceptBody: AcceptMethodJsonBody): ApiResult<EmptyResponse> {
        return safeApiCall { callAcceptVisitApi(acceptBody) }
    }

    override suspend fun declineVisit(): ApiResult<EmptyResponse> {
        return safeApiCall { callDeclineVisitApi() }
    }

    override suspend fun endVisit(): ApiResult<EmptyResponse> {
        return safeApiCall { callEndVisitApi() }
    }

    override suspend fun cancelVisit(jwt: String, appointmentId: String): ApiResult<EmptyResponse> {
        return safeApiCall { callCancelVisitApi(jwt, appointmentId) }
    }

    override suspend fun toggleAudio(active: Boolean): ApiResult<EmptyResponse> {
        return safeApiCall { callToggleAudioApi(active) }
    }

    /**
     * Unlike toggleAudio, the caller supplies the reason here, so the default USER_ACTION is not
     * used.
     */
    override suspend fun toggleVideo(active: Boolean, reason: ActionReason): ApiResult<EmptyResponse> {
        return safeApiCall { callToggleVideoApi(active, reason) }
    }

    override suspend fun sendVisitFeedback(feedback: Feedback): ApiResult<EmptyResponse> {
        return safeApiCall { callSendVisitFeedback(feedback) }
    }

    private suspend fun callCreationOptionsApi(
        jwt: String,
        appointmentId: Long
    ): ApiResult<CreationOptions> {
        // On success the body becomes Success; otherwise the error body's text becomes the message
        // of an IOException wrapped in Failure. If either body is null, the !! throws
        // NullPointerException inside the safeApiCall block.
        return with(api.creationOptionsAsync(jwt, appointmentId).await()) {
            if (isSuccessful) ApiResult.Success(body()!!) else ApiResult.Failure(IOException(errorBody()!!.string()))
        }
    }

    private suspend fun callCreateVisitApi(
        jwt: String,
        params: CreateVisitRequestParams
    ): ApiResult<UserTokenResponse> {
        // The params are wrapped in VisitRequestWrapper before sending, so the api receives the
        // wrapper, not the bare params.
        with(api.createVisitAsync(jwt, VisitRequestWrapper(params)).await()) {
            return if (isSuccessful) ApiResult.Success(body()!!) else ApiResult.Failure(IOException(errorBody()!!.string()))
        }
    }

    private suspend fun callAcceptVisitApi(body: AcceptMethodJsonBody): ApiResult<EmptyResponse> {
        // Calls with no payload of interest do not read a body here; the awaited response goes to
        // response2EmptyResult.
        return api.acceptVisitAsync(body).await().response2EmptyResult()
    }

    private suspend fun callDeclineVisitApi(): ApiResult<EmptyResponse> {
        return api.declineVisitAsync().await().response2EmptyResult()
    }

    private suspend fun callEndVisitApi(): ApiResult<EmptyResponse> {
        return api.endVisitAsync().await().response2EmptyResult()
    }

    private suspend fun callCancelVisitApi(jwt: String, appointmentId: String): ApiResult<EmptyResponse> {
        return api.cancelVisitAsync(jwt, appointmentId).await().response2EmptyResult()
    }

    private suspend fun callToggleAudioApi(active: Boolean): ApiResult<EmptyResponse> {
        // Only the active flag is passed, so the action always carries ActionReason.USER_ACTION.
        return api.toggleAudioAsync(createLoggableAction(active)).await().response2EmptyResult()
    }

    private suspend fun callToggleVideoApi(
        active: Boolean,
        reason: ActionReason
    ): ApiResult<EmptyResponse> {
        return api.toggleVideoAsync(createLoggableAction(active, reason)).await()
            .response2EmptyResult()
    }

    private suspend fun callSendVisitFeedback(feedback: Feedback): ApiResult<EmptyResponse> {
        return api.sendVisitFeedbackAsync(feedback).await().response2EmptyResult()
    }

    /**
     * Maps the flag to an act, so active = true with the default reason gives LoggableAction(ON,
     * USER_ACTION), and false gives OFF.
     */
    private fun createLoggableAction(
        active: Boolean,
        actionReason: ActionReason = ActionReason.USER_ACTION
    ): LoggableAction {
        return LoggableAction(if (active) ActionAct.ON else ActionAct.OFF, actionReason)
    }
}

/*
 * Declares the visit operations a client can request, from audio and video toggles and ending a
 * visit to feedback, creation, cancelling, declining and accepting, each reporting its outcome as
 * an ApiResult.
 */
package net.mirarel.visits.gva.api.service

import net.mirarel.visits.gva.api.AcceptMethodJsonBody
import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.EmptyResponse
import net.mirarel.visits.gva.data.ActionReason
import net.mirarel.visits.gva.data.CreateVisitRequestParams
import net.mirarel.visits.gva.data.CreationOptions
import net.mirarel.visits.gva.data.Feedback
import net.mirarel.visits.gva.data.UserTokenResponse

interface VisitApiService {
  suspend fun toggleAudio(active: Boolean): ApiResult<EmptyResponse>
  suspend fun toggleVideo(active: Boolean, reason: ActionReason): ApiResult<EmptyResponse>
  suspend fun endVisit(): ApiResult<EmptyResponse>
  suspend fun sendVisitFeedback(feedback: Feedback): ApiResult<EmptyResponse>
  /**
   * Unlike the calls above, the creation-side calls take an explicit jwt argument.
   */
  suspend fun creationOptions(
    jwt: String,
    appointmentId: Long
  ): ApiResult<CreationOptions>
  suspend fun createVisit(
    jwt: String,
    request: CreateVisitRequestParams
  ): ApiResult<UserTokenResponse>
  /**
   * Takes the appointment id as a String, whereas creationOptions takes it as a Long.
   */
  suspend fun cancelVisit(
    jwt: String,
    appointmentId: String
  ): ApiResult<EmptyResponse>
  suspend fun declineVisit(): ApiResult<EmptyResponse>
  suspend fun acceptVisit(acceptBody: AcceptMethodJsonBody): ApiResult<EmptyResponse>
}

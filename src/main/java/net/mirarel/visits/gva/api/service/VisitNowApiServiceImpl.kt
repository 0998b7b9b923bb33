/*
 * Starts an immediate visit: the request params are filled in and sent through VisitNowApi, then
 * the response body becomes Success, while a non-2xx code becomes a Failure with the error body
 * text.
 */
package net.mirarel.visits.gva.api.service

import java.io.IOException

import net.mirarel.visits.gva.TwilioVisitLauncher
import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.VisitNowApi
import net.mirarel.visits.gva.data.VisitNowInfo
import net.mirarel.visits.gva.data.VisitNowRequestParams

internal class VisitNowApiServiceImpl(private val visitNowApi: VisitNowApi) : BaseApiService(),
  VisitNowApiService {
  override suspend fun initiateVisitNow(params: VisitNowRequestParams) = safeApiCall {
    callInitiateNowApi(params)
  }

  private suspend fun callInitiateNowApi(params: VisitNowRequestParams): ApiResult<VisitNowInfo> {
    // Mutates the caller's params object before sending: currentUserId is set to senderActorId,
    // and roleType comes from TwilioVisitLauncher's shared value.
    params.currentUserId = params.senderActorId
    params.roleType = TwilioVisitLauncher.roleType
    val response = visitNowApi.initiateVisitNowAsync(params).await()
    return if (response.isSuccessful) {
      ApiResult.Success(response.body()!!)
    } else {
      val error = response.errorBody()!!.string()
      ApiResult.Failure(IOException(error))
    }
  }
}

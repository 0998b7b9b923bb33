/*
 * Sends client info by awaiting ClientInfoApi's deferred request and mapping its response through
 * the BaseApiService helpers.
 */
package net.mirarel.visits.gva.api.service

import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.ClientInfoApi
import net.mirarel.visits.gva.api.EmptyResponse

internal class ClientInfoApiServiceImpl(
    private val clientInfoApi: ClientInfoApi
) : BaseApiService(), ClientInfoApiService {

  override suspend fun sendClientInfo(): ApiResult<EmptyResponse> = safeApiCall {
    // Awaited inside safeApiCall, so a network exception becomes a Failure rather than
    // propagating.
    val response = clientInfoApi.sendClientInfoAsync().await()
    response2EmptyResult(response)
  }
}

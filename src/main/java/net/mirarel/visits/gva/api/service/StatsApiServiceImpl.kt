/*
 * Uploads WebRTC stats through StatsApi: the deferred request is awaited inside safeApiCall, and a
 * non-2xx response becomes a Failure holding the error body text.
 */
package net.mirarel.visits.gva.api.service

import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.EmptyResponse
import net.mirarel.visits.gva.api.StatsApi
import net.mirarel.visits.gva.data.WebRTCStats

internal class StatsApiServiceImpl(
    private val statsApi: StatsApi
) : BaseApiService(), StatsApiService {

  override suspend fun sendWebRtcStats(stats: WebRTCStats): ApiResult<EmptyResponse> = safeApiCall {
    val response = statsApi.sendWebRtcStatsAsync(stats).await()
    response2EmptyResult(response)
  }
}

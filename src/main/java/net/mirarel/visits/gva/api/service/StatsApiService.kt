/*
 * Contract for uploading a WebRTCStats snapshot, reporting only success or failure as an
 * ApiResult.
 */
package net.mirarel.visits.gva.api.service

import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.EmptyResponse
import net.mirarel.visits.gva.data.WebRTCStats

interface StatsApiService {
  suspend fun sendWebRtcStats(stats: WebRTCStats): ApiResult<EmptyResponse>
}

/*
 * Contract for sending client info, reporting only success or failure as an ApiResult.
 */
package net.mirarel.visits.gva.api.service

import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.EmptyResponse

interface ClientInfoApiService {
  suspend fun sendClientInfo(): ApiResult<EmptyResponse>
}

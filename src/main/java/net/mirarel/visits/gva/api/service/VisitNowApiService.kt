/*
 * Contract for starting an immediate visit from request parameters, returning the server's
 * VisitNowInfo on success.
 */
package net.mirarel.visits.gva.api.service

import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.data.VisitNowInfo
import net.mirarel.visits.gva.data.VisitNowRequestParams

interface VisitNowApiService {
  suspend fun initiateVisitNow(params: VisitNowRequestParams): ApiResult<VisitNowInfo>
}

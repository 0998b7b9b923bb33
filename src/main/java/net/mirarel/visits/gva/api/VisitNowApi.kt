/*
 * Starts a visit-now request by posting its parameters with the fixed Authorization and Api-Access
 * header constants by default, not a recipient token, and returns the VisitNowInfo reply.
 */
package net.mirarel.visits.gva.api

import kotlinx.coroutines.Deferred
import net.mirarel.visits.gva.data.VisitNowInfo
import net.mirarel.visits.gva.data.VisitNowRequestParams
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface VisitNowApi {

    @POST(VISIT_NOW_JSON_REQUEST_ENDPOINT)
    fun initiateVisitNowAsync(
        @Body visitNowRequestParams: VisitNowRequestParams,
        @Header(VISIT_NOW_KEY_ACCESS_TOKEN) accessToken: String = VISIT_NOW_HARD_CODED_ACCESS_TOKEN,
        @Header(VISIT_NOW_KEY_API_ACCESS) apiAccess: String = VISIT_NOW_HARD_CODED_API_ACCESS
    ): Deferred<Response<VisitNowInfo>>
}

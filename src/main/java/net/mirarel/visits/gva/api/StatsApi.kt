/*
 * Posts WebRTC statistics as a JSON body to the stats endpoint, tagged with the recipient token
 * read from VisitInfoKeeper at call time unless given explicitly.
 */
package net.mirarel.visits.gva.api

import kotlinx.coroutines.Deferred
import net.mirarel.visits.gva.data.WebRTCStats
import net.mirarel.visits.gva.di.VisitInfoKeeper
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface StatsApi {

    @POST(STATS_ENDPOINT)
    fun sendWebRtcStatsAsync(
        @Body stats: WebRTCStats,
        @Header(TOKEN_HEADER) token: String = VisitInfoKeeper.recipientToken
    ): Deferred<Response<EmptyResponse>>
}

/*
 * Posts the client info held by ClientInfoKeeper with the recipient token header; both defaults
 * are evaluated fresh on each call, so a call with no arguments sends their current values.
 */
package net.mirarel.visits.gva.api

import kotlinx.coroutines.Deferred
import net.mirarel.visits.gva.data.ClientInfo
import net.mirarel.visits.gva.data.ClientInfoKeeper
import net.mirarel.visits.gva.di.VisitInfoKeeper
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ClientInfoApi {

    @POST(CLIENT_INFO_ENDPOINT)
    fun sendClientInfoAsync(
        @Body infoKeeper: ClientInfo = ClientInfoKeeper.clientInfo,
        @Header(TOKEN_HEADER) token: String = VisitInfoKeeper.recipientToken
    ): Deferred<Response<EmptyResponse>>
}

/*
 * Retrofit interface sending a PUT to "decline", with the token as a query parameter.
 */
package com.melvotor.telmate.telmatescheduleandroid.incomingcall

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.PUT
import retrofit2.http.Query

interface DeclineVisitService {
    @PUT("decline")
    fun declineVisit(@Query("token") token: String) : Call<ResponseBody>
}

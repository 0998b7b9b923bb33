package com.melvotor.telmate.telmatescheduleandroid.TelmateIncomingCall

import okhttp3.ResponseBody

import retrofit2.http.PUT

import retrofit2.Call

interface DeclineVisitService {

    /**
     * PUTs to the base URL itself. Returns the raw response body, which callers must close after
     * reading.
     */
    @PUT(".")
    fun declineVisit(): Call<ResponseBody>

}

/*
 * Retrofit interface for the visit service: each call POSTs a form-encoded conference_id, plus
 * user_type for a decline, to an absolute path under the base URL's host, ignoring the response
 * body.
 */
package com.melvotor.telmate.telmatescheduleandroid;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface VisitServiceApiClient {
    @FormUrlEncoded
    @POST("/api/v1/visits/miss_visit")
    Call<Void> sendMissedVisit(
            @Field("conference_id") String conferenceId
    );

    @FormUrlEncoded
    @POST("/api/v1/visits/decline_visit")
    Call<Void> sendDeclineVisit(
            @Field("conference_id") String conferenceId,
            @Field("user_type") String userType
    );
}

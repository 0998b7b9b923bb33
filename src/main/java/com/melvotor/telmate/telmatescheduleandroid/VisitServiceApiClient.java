package com.melvotor.telmate.telmatescheduleandroid;

import retrofit2.Callback;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface VisitServiceApiClient {
    @FormUrlEncoded
    @POST("/api/v1/visits/miss_visit")
    void sendMissedVisit(
            @Field("conference_id") String conferenceId,
            Callback<Void> response
    );

    @FormUrlEncoded
    @POST("/api/v1/visits/decline_visit")
    void sendDeclineVisit(
            @Field("conference_id") String conferenceId,
            @Field("user_type") String userType,
            Callback<Void> response
    );
}

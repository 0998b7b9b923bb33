/*
 * String keys read from push message data maps; the messaging service acts only when the TYPE_KEY
 * value equals TWILIO_INCOMING_CALL, and then reads the JSON string under PAYLOAD_FIELD.
 */
package com.melvotor.telmate.telmatescheduleandroid;

public class ApiConstants {
    public static final String PAYLOAD_FIELD = "payload";

    public static final String TWILIO_INCOMING_CALL = "incoming_twilio_call";

    public static final String CONFERENCE_ID_KEY = "conferenceId";
    public static final String TYPE_KEY = "type";
    public static final String MISSED_VISIT_URL_KEY = "missedVisitUrl";

    public static final String INMATE_IMAGE_URL_KEY = "inmateImage";
    public static final String INMATE_NAME_KEY = "inmateName";
    public static final String VIDEO_URL_KEY = "videoUrl";
}

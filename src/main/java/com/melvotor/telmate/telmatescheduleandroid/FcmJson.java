/*
 * Gson target for the incoming-call payload; field names must match the JSON keys exactly.
 */
package com.melvotor.telmate.telmatescheduleandroid;

public class FcmJson {
    public String join_url;
    public String decline_url;
    public String initiator_image;
    public String initiator_name;
}

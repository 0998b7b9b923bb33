/*
 * Holds the parameters of a visit-now request and exposes them in two forms: Gson serialization of
 * the data class, or a flat map from buildQueryMap. Both forms take their key names from the same
 * private constants, so the JSON names and the map keys stay identical.
 */
package net.mirarel.visits.gva.data

import com.google.gson.annotations.SerializedName

/**
 * Changing one of these constants renames that key in both the Gson output and the query map.
 */
private const val KEY_CURRENT_USER_ID = "current_user_id"
private const val KEY_SENDER_ACTOR_ID = "sender_actor_id"
private const val KEY_SENDER_ACTOR_TYPE = "sender_actor_type"
private const val KEY_RECEIVER_ACTOR_ID = "receiver_actor_id"
private const val KEY_RECEIVER_ACTOR_TYPE = "receiver_actor_type"
private const val KEY_APPOINTMENT_ID = "appointment_id"
private const val KEY_DEVICE_ID = "device_id"
private const val KEY_TIMEZONE = "timezone"
private const val KEY_VISIT_NOW = "visit_now"
private const val KEY_AUTHENTICITY_TOKEN = "authenticity_token"
private const val KEY_ROLE_TYPE = "role_type"

/**
 * currentUserId and roleType are var, so callers can set them after construction; roleType starts
 * as an empty string.
 */
data class VisitNowRequestParams(
    @SerializedName(KEY_CURRENT_USER_ID)
    var currentUserId: Long,

    @SerializedName(KEY_SENDER_ACTOR_ID)
    val senderActorId: Long,

    @SerializedName(KEY_RECEIVER_ACTOR_ID)
    val receiverActorId: Long,

    @SerializedName(KEY_SENDER_ACTOR_TYPE)
    val senderActorType: String,

    @SerializedName(KEY_RECEIVER_ACTOR_TYPE)
    val receiverActorType: String,

    @SerializedName(KEY_APPOINTMENT_ID)
    val appointmentId: String,

    @SerializedName(KEY_DEVICE_ID)
    val deviceId: String,

    @SerializedName(KEY_TIMEZONE)
    val timezone: String,

    @SerializedName(KEY_VISIT_NOW)
    val visitNow: Boolean,

    @SerializedName(KEY_AUTHENTICITY_TOKEN)
    val authenticityToken: String,

    @SerializedName(KEY_ROLE_TYPE)
    var roleType: String = ""
)

/**
 * Returns all eleven keys on every call, including roleType when it is still empty. The values
 * keep their own types (Long, String, Boolean), so the map's value type is inferred as Any; for
 * example, visit_now maps to the Boolean true, not the string "true". mapOf keeps the entries in
 * the order listed here.
 */
fun VisitNowRequestParams.buildQueryMap() = mapOf(
    KEY_CURRENT_USER_ID to currentUserId,
    KEY_SENDER_ACTOR_ID to senderActorId,
    KEY_SENDER_ACTOR_TYPE to senderActorType,
    KEY_RECEIVER_ACTOR_ID to receiverActorId,
    KEY_RECEIVER_ACTOR_TYPE to receiverActorType,
    KEY_APPOINTMENT_ID to appointmentId,
    KEY_DEVICE_ID to deviceId,
    KEY_TIMEZONE to timezone,
    KEY_VISIT_NOW to visitNow,
    KEY_AUTHENTICITY_TOKEN to authenticityToken,
    KEY_ROLE_TYPE to roleType
)

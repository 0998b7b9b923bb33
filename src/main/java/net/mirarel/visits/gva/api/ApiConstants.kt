/*
 * Collects the relative paths and header names used by the Retrofit interfaces in this package;
 * each path resolves against whatever base URL the client is built with.
 */
package net.mirarel.visits.gva.api

/**
 * Private, so it only feeds the visit-now path below.
 */
private const val VISIT_REQUESTS_PACKAGE = "visit_requests"

// visit creation
internal const val VISITS = "visits"

// error/stats message
internal const val STATS_ENDPOINT = "web_rtc_stats.json"

internal const val CLIENT_INFO_ENDPOINT = "client_info"

// visit actions
internal const val END_VISIT_ENDPOINT = "visits/end"
internal const val CANCEL_VISIT_ENDPOINT = "visits/cancel"
internal const val ACCEPT_ENDPOINT = "visits/accept"
internal const val DECLINE_ENDPOINT = "visits/decline"
internal const val VIDEO_ENDPOINT = "visits/video"
internal const val SOUND_ENDPOINT = "visits/sound"
internal const val FEEDBACK_ENDPOINT = "visits/feedback"
internal const val CREATION_OPTIONS_ENDPOINT = "visits/creation_options"

// visit now service
internal const val VISIT_NOW_JSON_REQUEST_ENDPOINT =
        "$VISIT_REQUESTS_PACKAGE/now.json"

/**
 * Default Authorization header value that VisitNowApi sends unless a caller passes its own.
 */
internal const val VISIT_NOW_HARD_CODED_ACCESS_TOKEN =
        "Token token=YOUR_ACCESS_TOKEN"

internal const val VISIT_NOW_HARD_CODED_API_ACCESS = "YES"

internal const val VISIT_NOW_KEY_ACCESS_TOKEN = "Authorization"

internal const val VISIT_NOW_KEY_API_ACCESS =
        "Api-Access"

/**
 * Header name under which most endpoints send the recipient token.
 */
internal const val TOKEN_HEADER = "TOKEN"

internal const val JWT_HEADER = "JWT"

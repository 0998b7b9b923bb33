/*
 * Defines fixed action-name strings, grouped as room lifecycle events and then visit and video
 * events.
 */
package net.mirarel.visits.gva.ws.msg

object Actions {
    const val ROOM_END = "twilio_room_ended"
    const val ROOM_CREATE = "twilio_room_create"

    const val VIDEO_ON = "video_on"
    const val VIDEO_OFF = "video_off"
    const val VISIT_FAILED = "visit_failed"
    const val VISIT_DECLINED = "visit_declined"
}

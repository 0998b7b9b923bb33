/*
 * Defines the six call scenarios the library can start in, plus a flag marking which of them
 * should log the inmate out.
 */
package net.mirarel.visits.gva

/**
 * Library call scenarios.
 */
enum class LibraryMode {
    INCOMING_CALL_FOR_INMATE,
    INCOMING_CALL_FOR_VISITOR,
    OUTGOING_CALL_AS_INMATE,
    VISIT_NOW_AS_VISITOR,

    /**
     * Incoming call from VisitationManager.
     */
    INCOMING_FROM_VISMGR,
    JOIN_ON_FLEX10_VISIT,
    ;
}

val LibraryMode.shouldLogoutInmate: Boolean
    get() {
        // Both visitor modes and JOIN_ON_FLEX10_VISIT give false.
        return this == LibraryMode.INCOMING_CALL_FOR_INMATE
                || this == LibraryMode.OUTGOING_CALL_AS_INMATE
                || this == LibraryMode.INCOMING_FROM_VISMGR
    }

/*
 * Holds a line segment given by its start and end points.
 */
package net.mirarel.visits.gva.ui.videovisit.view.timer

data class IntervalLine (
        val startXY: Coordinates,
        val endXY: Coordinates
)

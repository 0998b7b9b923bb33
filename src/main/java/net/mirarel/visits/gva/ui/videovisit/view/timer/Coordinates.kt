/*
 * Holds an integer x/y point.
 */
package net.mirarel.visits.gva.ui.videovisit.view.timer

data class Coordinates(
        val coordX: Int,
        val coordY: Int
)

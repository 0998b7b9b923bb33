package net.mirarel.visits.gva.ui.videovisit.view.timer

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Points on a clock face: angles in degrees turn into radians, and a radius at an angle from a
 * centre gives whole-pixel coordinates.
 */
object ClockGeometry {
    fun getRadianAngle(degrees: Int): Double = Math.toRadians(degrees.toDouble())

    fun calculateX(centerX: Int, radius: Int, radianAngle: Double): Int = (centerX + radius * cos(radianAngle)).roundToInt()

    fun calculateY(centerY: Int, radius: Int, radianAngle: Double): Int = (centerY + radius * sin(radianAngle)).roundToInt()
}

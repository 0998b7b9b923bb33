/*
 * Describes one indicator bar by its width, margin and height fraction.
 */
package net.mirarel.visits.gva.ui.videovisit.view.network_quality

data class QualityBar(
        val width: Int,
        val margin: Int,
        val heightPercentage: Float)

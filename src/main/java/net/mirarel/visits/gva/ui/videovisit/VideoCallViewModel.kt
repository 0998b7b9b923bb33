package net.mirarel.visits.gva.ui.videovisit

/**
 * interval to poll for video stats.
 */
const val STATS_WORKER_INTERVAL : Long = (6 * 5 * 1000).toLong()

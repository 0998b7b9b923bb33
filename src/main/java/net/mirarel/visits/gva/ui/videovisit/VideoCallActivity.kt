package net.mirarel.visits.gva.ui.videovisit

import com.twilio.video.NetworkQualityLevel

/**
 * Maps quality levels to 0..5, with unknown treated like level zero, the lowest.
 */
val NetworkQualityLevel.asDigital
    get() = when (this) {
        NetworkQualityLevel.NETWORK_QUALITY_LEVEL_UNKNOWN -> 0
        NetworkQualityLevel.NETWORK_QUALITY_LEVEL_ZERO -> 0
        NetworkQualityLevel.NETWORK_QUALITY_LEVEL_ONE -> 1
        NetworkQualityLevel.NETWORK_QUALITY_LEVEL_TWO -> 2
        NetworkQualityLevel.NETWORK_QUALITY_LEVEL_THREE -> 3
        NetworkQualityLevel.NETWORK_QUALITY_LEVEL_FOUR -> 4
        NetworkQualityLevel.NETWORK_QUALITY_LEVEL_FIVE -> 5
    }

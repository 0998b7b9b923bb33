/*
 * Plain stand-in for the Twilio Video SDK: its media engine is native Android code that can't
 * load on this JVM and needs Twilio's cloud. It has the members the video-visit library calls:
 * connecting gives a connected Room whose listener is called on the main thread, tracks can be
 * enabled and disabled, and stats reports and network quality levels come from the Room. No media.
 */
package com.twilio.video

import android.content.Context
import android.os.Handler
import android.os.Looper

class TwilioException(val code: Int, message: String) : Exception(message)

enum class NetworkQualityLevel {
    NETWORK_QUALITY_LEVEL_UNKNOWN,
    NETWORK_QUALITY_LEVEL_ZERO,
    NETWORK_QUALITY_LEVEL_ONE,
    NETWORK_QUALITY_LEVEL_TWO,
    NETWORK_QUALITY_LEVEL_THREE,
    NETWORK_QUALITY_LEVEL_FOUR,
    NETWORK_QUALITY_LEVEL_FIVE,
}

open class LocalTrack internal constructor(val name: String, enabled: Boolean) {
    var isEnabled = enabled
        private set

    fun enable(enabled: Boolean): Boolean {
        isEnabled = enabled
        return true
    }

    fun release() {
        isEnabled = false
    }
}

class LocalAudioTrack private constructor(enabled: Boolean) : LocalTrack("audio", enabled) {
    companion object {
        @JvmStatic
        fun create(context: Context, enabled: Boolean) = LocalAudioTrack(enabled)
    }
}

class LocalVideoTrack private constructor(enabled: Boolean) : LocalTrack("video", enabled) {
    companion object {
        @JvmStatic
        fun create(context: Context, enabled: Boolean) = LocalVideoTrack(enabled)
    }
}

class ConnectOptions private constructor(
    val accessToken: String,
    val roomName: String,
    val audioTracks: List<LocalAudioTrack>,
    val videoTracks: List<LocalVideoTrack>,
    val networkQuality: Boolean,
) {
    class Builder(private val accessToken: String) {
        private var roomName = ""
        private var audioTracks = listOf<LocalAudioTrack>()
        private var videoTracks = listOf<LocalVideoTrack>()
        private var networkQuality = false

        fun roomName(roomName: String) = apply { this.roomName = roomName }
        fun audioTracks(tracks: List<LocalAudioTrack>) = apply { audioTracks = tracks }
        fun videoTracks(tracks: List<LocalVideoTrack>) = apply { videoTracks = tracks }
        fun enableNetworkQuality(enable: Boolean) = apply { networkQuality = enable }
        fun build() = ConnectOptions(accessToken, roomName, audioTracks, videoTracks, networkQuality)
    }
}

class LocalParticipant internal constructor(internal val options: ConnectOptions) {
    interface Listener {
        fun onNetworkQualityLevelChanged(localParticipant: LocalParticipant, networkQualityLevel: NetworkQualityLevel)
    }

    var networkQualityLevel = NetworkQualityLevel.NETWORK_QUALITY_LEVEL_UNKNOWN
        internal set(value) {
            field = value
            listener?.onNetworkQualityLevelChanged(this, value)
        }
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }
}

class StatsReport(val peerConnectionId: String, tracks: List<LocalTrack>) {
    val localAudioTrackStats = tracks.filterIsInstance<LocalAudioTrack>().map { LocalAudioTrackStats(it.name, it.isEnabled) }
    val localVideoTrackStats = tracks.filterIsInstance<LocalVideoTrack>().map { LocalVideoTrackStats(it.name, it.isEnabled) }
    val remoteAudioTrackStats = listOf<RemoteAudioTrackStats>()
    val remoteVideoTrackStats = listOf<RemoteVideoTrackStats>()
    val iceCandidatePairStats = listOf<IceCandidatePairStats>()
}

/** Stats of a track: no media flows here, so no bytes are counted. */
open class TrackStats internal constructor(val trackId: String, val enabled: Boolean) {
    val bytes = 0L
}

class LocalAudioTrackStats internal constructor(trackId: String, enabled: Boolean) : TrackStats(trackId, enabled)
class LocalVideoTrackStats internal constructor(trackId: String, enabled: Boolean) : TrackStats(trackId, enabled)
class RemoteAudioTrackStats internal constructor(trackId: String) : TrackStats(trackId, true)
class RemoteVideoTrackStats internal constructor(trackId: String) : TrackStats(trackId, true)
class IceCandidatePairStats internal constructor(val localCandidateId: String)

fun interface StatsListener {
    fun onStats(statsReports: List<StatsReport>)
}

class Room internal constructor(private val options: ConnectOptions, private val listener: Listener) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED }

    interface Listener {
        fun onConnected(room: Room)
        fun onConnectFailure(room: Room, twilioException: TwilioException)
        fun onDisconnected(room: Room, twilioException: TwilioException?)
    }

    private val main = Handler(Looper.getMainLooper())
    val name get() = options.roomName
    var state = State.CONNECTING
        private set
    var localParticipant: LocalParticipant? = null
        private set

    internal fun connect() = main.post {
        if (options.accessToken.isEmpty()) {
            state = State.DISCONNECTED
            listener.onConnectFailure(this, TwilioException(20101, "Invalid Access Token"))
            return@post
        }
        state = State.CONNECTED
        localParticipant = LocalParticipant(options)
        listener.onConnected(this)
        // Fixed at level five and set only once on connect, while the SDK reports levels measured
        // over the call and updates them as they change.
        if (options.networkQuality) localParticipant?.networkQualityLevel = NetworkQualityLevel.NETWORK_QUALITY_LEVEL_FIVE
    }

    fun getStats(statsListener: StatsListener) = main.post {
        // The report lists only local tracks, and the remote and ICE pair lists are always empty,
        // whereas the SDK also reports the tracks of remote participants.
        statsListener.onStats(if (state == State.CONNECTED) listOf(StatsReport("PC-$name", options.audioTracks + options.videoTracks)) else emptyList())
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        main.post { listener.onDisconnected(this, null) }
    }
}

object Video {
    @JvmStatic
    fun connect(context: Context, connectOptions: ConnectOptions, roomListener: Room.Listener): Room =
        Room(connectOptions, roomListener).apply { connect() }
}

/*
 * Groups Twilio Video statistics under one peer connection id: local and remote audio and video
 * track stats plus ICE candidate pair stats, each kept in its own list.
 */
package net.mirarel.visits.gva.data

import com.twilio.video.IceCandidatePairStats
import com.twilio.video.LocalAudioTrackStats
import com.twilio.video.LocalVideoTrackStats
import com.twilio.video.RemoteAudioTrackStats
import com.twilio.video.RemoteVideoTrackStats

class WebRTCStatsReport {
    var peerConnectionId = ""
    /**
     * As vars, whole lists can be replaced, not only appended to.
     */
    var localAudioTrackStats: ArrayList<LocalAudioTrackStats> = ArrayList()
    var localVideoTrackStats: ArrayList<LocalVideoTrackStats> = ArrayList()
    var remoteAudioTrackStats: ArrayList<RemoteAudioTrackStats> = ArrayList()
    var remoteVideoTrackStats: ArrayList<RemoteVideoTrackStats> = ArrayList()
    var iceCandidatePairStats: ArrayList<IceCandidatePairStats> = ArrayList()
}

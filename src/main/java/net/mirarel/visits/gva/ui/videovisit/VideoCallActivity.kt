/*
 * Runs one video visit screen. onCreate reads the room and mode from the intent, wires the buttons
 * and the view model's state store, then joins the Twilio room with local audio and video. Once
 * the room is connected, RoomListener starts stats, charger and NFC listening and the one-minute
 * warning. View model states come back through ViewStateDispatcher into audioEnabled,
 * videoStateChanged, videoVisitEnded and videoVisitFailed. The toggle buttons are checked when
 * their stream is off. Every exit goes through leave, and stopCall releases the room, the tracks
 * and the view model's jobs.
 */
package net.mirarel.visits.gva.ui.videovisit

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.NetworkQualityLevel
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import net.mirarel.visits.gva.LibraryMode
import net.mirarel.visits.gva.R
import net.mirarel.visits.gva.TwilioVisitLauncher
import net.mirarel.visits.gva.data.ActionReason
import net.mirarel.visits.gva.shouldLogoutInmate
import net.mirarel.visits.gva.ui.alert
import net.mirarel.visits.gva.ui.alertDialog
import net.mirarel.visits.gva.ui.getStringResourceByName
import net.mirarel.visits.gva.ui.videovisit.view.network_quality.NetworkQualityIndicator
import net.mirarel.visits.gva.ui.videovisit.view.timer.VisitationTimerView
import net.mirarel.visits.gva.ws.msg.WsMessage

/**
 * Maps the quality level to a 0–5 bar count for the indicator; UNKNOWN and ZERO both give 0.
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

/**
 * The video call: joins the Twilio room that the visit socket announced, sends the audio and video
 * toggles, follows video actions, charger and NFC state, and the socket's end of the visit.
 */
class VideoCallActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ROOM = "room"
        private const val EXTRA_MODE = "library_mode"
        /**
         * How long the one-minute alert stays up before DismissAlertIfShowing closes it: 3000 ms.
         */
        private const val ONE_MINUTE_ALERT_MILLIS = 3000L

        /**
         * The room goes in as Gson JSON and the mode as its enum name; onCreate reads both back
         * the same way, so the two must stay in step.
         */
        fun start(context: Context, room: WsMessage.RoomCreated, mode: LibraryMode) {
            context.startActivity(
                Intent(context, VideoCallActivity::class.java)
                    .putExtra(EXTRA_ROOM, Gson().toJson(room))
                    .putExtra(EXTRA_MODE, mode.name)
            )
        }
    }

    /**
     * Built on first use through Koin and tied to this activity.
     */
    val callViewModel: VideoCallViewModel by lazy(VideoCallViewModelProvider(this, null, null))
    /**
     * Not private because AudioToggleCheckedListener enables and disables it.
     */
    var localAudioTrack: LocalAudioTrack? = null
    private var localVideoTrack: LocalVideoTrack? = null
    private var room: Room? = null
    /** Set when this user switched the video, so the socket's echo of it is not applied again. */
    var videoToggledByMe = false
    private lateinit var mode: LibraryMode
    private lateinit var roomInfo: WsMessage.RoomCreated

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        @Suppress("DEPRECATION")
        window.decorView.apply {
            systemUiVisibility = uiOptions
            // Reapplies these flags whenever the bars reappear.
            setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this, uiOptions))
        }
        // Requests transient focus on the voice-call stream; focus changes go to a listener that
        // ignores them.
        @Suppress("DEPRECATION")
        getSystemService(AudioManager::class.java)?.requestAudioFocus(
            AudioFocusChangeIgnorer, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        // Throws if the mode extra is missing, so the activity must be started through start.
        mode = LibraryMode.valueOf(intent.getStringExtra(EXTRA_MODE)!!)
        roomInfo = Gson().fromJson(intent.getStringExtra(EXTRA_ROOM), WsMessage.RoomCreated::class.java)

        findViewById<ToggleButton>(R.id.buttonToggleAudio).setOnCheckedChangeListener(AudioToggleCheckedListener(this))
        findViewById<ToggleButton>(R.id.buttonToggleVideo).setOnClickListener(VideoToggleClickListener(this))
        findViewById<View>(R.id.buttonEndCall).setOnClickListener { callViewModel.endVisit() }

        // Every state from the store goes through ViewStateDispatcher, including those from the
        // socket callbacks registered next.
        callViewModel.viewStateStore.observe(this, ViewStateDispatcher(this))
        callViewModel.startRoomEndedObserving()
        callViewModel.startVideoActionObserving()
        callViewModel.startVisitFailedObserving()
        callViewModel.startConnectionLostObserving()

        // Both tracks start enabled. listOfNotNull leaves out a track that create returned as
        // null, so the room is joined without that track.
        localAudioTrack = LocalAudioTrack.create(this, true)
        localVideoTrack = LocalVideoTrack.create(this, true)
        val options = ConnectOptions.Builder(roomInfo.twilioToken)
            .roomName(roomInfo.roomUid)
            .audioTracks(listOfNotNull(localAudioTrack))
            .videoTracks(listOfNotNull(localVideoTrack))
            .enableNetworkQuality(true)
            .build()
        // Connecting is asynchronous; RoomListener receives the outcome.
        room = Video.connect(this, options, RoomListener())
    }

    /** The room's and the local participant's events. */
    inner class RoomListener : Room.Listener, LocalParticipant.Listener {
        /**
         * Lets callbacks such as RoomConnectedCallback reach the activity.
         */
        val activity: VideoCallActivity get() = this@VideoCallActivity

        override fun onConnected(room: Room) {
            // Stats, charger and NFC listening start only after the connection succeeds.
            callViewModel.startStatsCollectingJob(room)
            callViewModel.startChargerAndNFCListeners(activity, RoomConnectedCallback(this))
            // A room announced without its end time (0) has no one-minute warning.
            if (roomInfo.scheduledEndTime > 0) {
                callViewModel.startOneMinuteRemainTimer(roomInfo.scheduledEndTime, roomInfo.serverTimestamp) { oneMinuteLeft() }
            }
            // Network quality events arrive only after this participant listener is set.
            room.localParticipant?.setListener(this)
        }

        override fun onConnectFailure(room: Room, twilioException: TwilioException) {
            // Shows Twilio's error message, or an empty one if there is none, and leaves once the
            // alert's action runs.
            alert(twilioException.message.orEmpty()) { closeFromError() }
        }

        /**
         * A room disconnect leads to no action here.
         */
        override fun onDisconnected(room: Room, twilioException: TwilioException?) = Unit

        override fun onNetworkQualityLevelChanged(localParticipant: LocalParticipant, networkQualityLevel: NetworkQualityLevel) {
            findViewById<NetworkQualityIndicator>(R.id.networkQualityIndicator).update(networkQualityLevel.asDigital)
        }
    }

    /**
     * Shows the one-minute alert for 3 s and starts the visible countdown.
     */
    private fun oneMinuteLeft() {
        val oneMinuteAlert = alertDialog(R.string.one_minute_left).apply { show() }
        window.decorView.postDelayed(DismissAlertIfShowing(oneMinuteAlert), ONE_MINUTE_ALERT_MILLIS)
        findViewById<VisitationTimerView>(R.id.visitationTimer).apply {
            visibility = View.VISIBLE
            start()
        }
    }

    /**
     * Switches the local video, sets the button to match (checked when off) and reports the change
     * to the server with the given reason. Used for both user clicks and charger or NFC changes.
     */
    fun toggleVideoStream(enable: Boolean, reason: ActionReason) {
        localVideoTrack?.enable(enable)
        findViewById<ToggleButton>(R.id.buttonToggleVideo).isChecked = !enable
        callViewModel.toggleVideo(enable, reason)
    }

    fun audioEnabled(enabled: Boolean) {
        // Checked means muted. CompoundButton notifies its listener only when the value changes,
        // so echoing the state the listener just set does not fire it again.
        findViewById<ToggleButton>(R.id.buttonToggleAudio).isChecked = !enabled
    }

    /** A video action from the socket: this user's own toggle coming back is skipped once. */
    fun videoStateChanged(enabled: Boolean, reason: ActionReason) {
        // After a click sets videoToggledByMe, the next USER_ACTION event clears the flag and is
        // dropped. Events with other reasons, such as POWER_ACTION, are always applied.
        if (videoToggledByMe && reason == ActionReason.USER_ACTION) {
            videoToggledByMe = false
            return
        }
        localVideoTrack?.enable(enabled)
        findViewById<ToggleButton>(R.id.buttonToggleVideo).isChecked = !enabled
    }

    fun videoVisitEnded(data: WsMessage.RoomEnded) {
        // The media is stopped before the end dialog shows; both the dialog's feedback path and
        // its auto-close path leave the activity.
        stopCall()
        val dialog = EndVisitDialog.newInstance()
        dialog.info = data
        dialog.endVisitListener = { feedback ->
            callViewModel.sendVisitFeedback(feedback)
            leave()
        }
        dialog.autoCloseListener = { leave() }
        dialog.show(supportFragmentManager, EndVisitDialog.TAG)
    }

    fun videoVisitFailed(errorMessageKey: String) {
        alert(getStringResourceByName(errorMessageKey)) { closeFromError() }
    }

    fun closeFromError() = leave()

    /**
     * Stops the view model's stats, timer and charger work, then disconnects the room and frees
     * both tracks.
     */
    private fun stopCall() {
        callViewModel.stopStatsCollectingJob()
        callViewModel.stopOneMinuteRemainTimer()
        callViewModel.stopChargerAndNFCListener(this)
        room?.disconnect()
        localAudioTrack?.release()
        localVideoTrack?.release()
    }

    /** Back to the app that launched the visit, logging the inmate out where the mode says so. */
    private fun leave() {
        callViewModel.disconnectWebSocket()
        TwilioVisitLauncher.redirectBackAfterVisit(this)
        if (mode.shouldLogoutInmate) TwilioVisitLauncher.logout()
        finish()
    }

    override fun onDestroy() {
        // Only a finishing activity stops the call here; a destroy without finishing, such as for
        // a configuration change, leaves it running.
        if (isFinishing) stopCall()
        super.onDestroy()
    }
}

/*
 * Holds the call's server-side work. It relays visit socket callbacks into one ViewStateStore as
 * VideoCallViewState values, sends audio, video, end and feedback requests, and reports WebRTC
 * stats every 30 s while the room is connected. It also registers the shared charging receiver and
 * schedules the one-minute warning. The activity starts these from onCreate and
 * RoomListener.onConnected and stops them in stopCall.
 */
package net.mirarel.visits.gva.ui.videovisit

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import com.google.gson.Gson
import com.twilio.video.Room
import com.twilio.video.StatsReport
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.service.StatsApiService
import net.mirarel.visits.gva.api.service.VisitApiService
import net.mirarel.visits.gva.data.ActionAct
import net.mirarel.visits.gva.data.ActionReason
import net.mirarel.visits.gva.data.Feedback
import net.mirarel.visits.gva.data.WebRTCStats
import net.mirarel.visits.gva.data.WebRTCStatsReport
import net.mirarel.visits.gva.receiver.ChargingStateReceiver
import net.mirarel.visits.gva.ui.BaseViewModel
import net.mirarel.visits.gva.ui.ViewStateStore
import net.mirarel.visits.gva.ws.VisitsWebSocketService
import net.mirarel.visits.gva.ws.msg.WsMessage
import org.koin.core.inject
import timber.log.Timber

/**
 * interval to poll for video stats.
 */
const val STATS_WORKER_INTERVAL : Long = (6 * 5 * 1000).toLong()

class VideoCallViewModel(dispatcher: CoroutineDispatcher) : BaseViewModel(dispatcher) {
  private val visitsApi: VisitApiService by inject()
  private val wsService: VisitsWebSocketService by inject()
  private val statsApi: StatsApiService by inject()

  // Set by startStatsCollectingJob and cancelled by stopStatsCollectingJob.
  private var statsWorker: CountDownTimer? = null

  // Tracks registration because unregisterReceiver throws for a receiver that is not registered.
  private var isChargingStateReceiverRegistered = false
  private var visitationTimerJob: Job? = null

  val viewStateStore = ViewStateStore<VideoCallViewState>(
      initialState = VideoCallViewState.AudioEnabledState(true)
  )

  // ChargingStateReceiver is a single object, so its listener and state are shared by every user
  // of it.
  private val chargingReceiver: ChargingStateReceiver = ChargingStateReceiver

  fun startChargerAndNFCListeners(context: Context, chargerStateListener: (Boolean, Boolean) -> Unit) {

    // Replaces any earlier listener on the shared receiver.
    chargingReceiver.stateChanged = chargerStateListener

    // A second start unregisters first, so the receiver is never registered twice.
    if (isChargingStateReceiverRegistered) {
      context.unregisterReceiver(chargingReceiver)
      isChargingStateReceiverRegistered = false
    }

    context.registerReceiver(chargingReceiver, chargingReceiver.intentFilter())

    isChargingStateReceiverRegistered = true
    chargingReceiver.startPolling(context)
  }

  fun stopChargerAndNFCListener(context: Context) {
    chargingReceiver.stopPolling()
    if (isChargingStateReceiverRegistered) {
      isChargingStateReceiverRegistered = false
      context.unregisterReceiver(chargingReceiver)
    }
  }

  fun startVisitFailedObserving() {
    // Each observer holds one callback on the socket service, so a later call replaces the earlier
    // one.
    wsService.onVisitFailed = {
      viewStateStore.dispatchState(VideoCallViewState.VisitFailed(it))
    }
  }

  fun startRoomEndedObserving() {
    wsService.onRoomEnded = {
      viewStateStore.dispatchState(VideoCallViewState.RoomEndedState(it))
    }
  }

  fun startConnectionLostObserving() {
    wsService.onConnectionFailed = {
      viewStateStore.dispatchState(VideoCallViewState.ConnectionToWSLost)
    }
  }

  fun startVideoActionObserving() {
    // Any action other than ON counts as video off.
    wsService.onVideoAction = {
      val isVideoOn = it.action == ActionAct.ON
      viewStateStore.dispatchState(VideoCallViewState.VideoEnabledState(isVideoOn, it.reason))
    }
  }

  fun toggleAudio(enabled: Boolean) {
    // The state is dispatched before the request, so the button follows at once. A failed request
    // adds a Failed state but does not revert the audio state.
    viewStateStore.dispatchState(VideoCallViewState.AudioEnabledState(enabled))

    coroutineScope.launch {
      val result = visitsApi.toggleAudio(enabled)
      if (result is ApiResult.Failure) {
        viewStateStore.dispatchState(VideoCallViewState.Failed(result.exception))
      }
    }
  }

  fun toggleVideo(enabled: Boolean, reason: ActionReason) {
    // No state is dispatched here, because the activity has already switched the track and the
    // button.
    coroutineScope.launch {
      val result = visitsApi.toggleVideo(enabled, reason)
      if (result is ApiResult.Failure) {
        viewStateStore.dispatchState(VideoCallViewState.Failed(result.exception))
      }
    }
  }

  fun endVisit() {
    // Success dispatches nothing; the end dialog comes from the socket's room-ended message.
    coroutineScope.launch {
      val result = visitsApi.endVisit()
      if (result is ApiResult.Failure) {
        viewStateStore.dispatchState(VideoCallViewState.Failed(result.exception))
      }
    }
  }

  fun sendVisitFeedback(feedback: Feedback) {
    // The result is not checked.
    coroutineScope.launch { visitsApi.sendVisitFeedback(feedback) }
  }

  fun disconnectWebSocket() {
    wsService.disconnect()
  }

  fun startStatsCollectingJob(room: Room) {
    Timber.d("START Stats Collecting Job. Room [$room]")
    // Uses the default locale's date-time format for the report's timestamp.
    val dateTimeFormatter = SimpleDateFormat.getDateTimeInstance()

    // Ticks every 30 s (6 × 5 × 1000 ms). The Long.MAX_VALUE total makes the timer run practically
    // without end, and onFinish restarts it in any case.
    statsWorker = object : CountDownTimer(Long.MAX_VALUE, STATS_WORKER_INTERVAL) {
      override fun onTick(millisUntilFinished: Long) {
        processWebRTCStats(room, dateTimeFormatter)
      }

      override fun onFinish() {
        start()
      }
    }
    // The first start is delayed by one interval after connecting.
    Handler().postDelayed({ statsWorker?.start() }, STATS_WORKER_INTERVAL)
  }

  private fun processWebRTCStats(
      room: Room,
      dateTimeFormatter: DateFormat
  ) {
    // getStats answers asynchronously with a list of reports, and each report becomes one entry in
    // data.
    room.getStats { statsReports ->
      val stats = WebRTCStats()

      statsReports.forEach { report: StatsReport ->
        stats.data.add(convertTwilioReport2WebRtcStatsReport(report))
      }

      // The charger and NFC state are read from the receiver's shared fields when the report is
      // built.
      stats.nfcConnected = ChargingStateReceiver.nfcConnected
      stats.powerConnected = ChargingStateReceiver.powerConnected
      stats.wirelessChargerConnected = ChargingStateReceiver.wirelessChargerConnected
      stats.dateTime = dateTimeFormatter.format(Date())

      Timber.d("StatsWorker :: Stats = ${Gson().toJson(stats)}")

      // Results are only logged; failures never reach the view state.
      coroutineScope.launch {
        val result = statsApi.sendWebRtcStats(stats)
        if (result is ApiResult.Success) {
          Timber.d("StatsWorker :: Stats sent")
        } else if (result is ApiResult.Failure) {
          Timber.e("StatsWorker :: Stats sending failed: ${result.exception}")
        }
      }
    }
  }

  fun stopStatsCollectingJob() {
    if (statsWorker != null) {
      Timber.d("STOP Stats Collecting Job")
      statsWorker?.cancel()
    }
  }

  internal fun convertTwilioReport2WebRtcStatsReport(report: StatsReport): WebRTCStatsReport {
    // Copies the peer connection id and the five per-track stat lists into the upload type.
    val webRtcReport = WebRTCStatsReport()
    webRtcReport.peerConnectionId = report.peerConnectionId
    webRtcReport.localAudioTrackStats.addAll(report.localAudioTrackStats)
    webRtcReport.localVideoTrackStats.addAll(report.localVideoTrackStats)
    webRtcReport.remoteAudioTrackStats.addAll(report.remoteAudioTrackStats)
    webRtcReport.remoteVideoTrackStats.addAll(report.remoteVideoTrackStats)
    webRtcReport.iceCandidatePairStats.addAll(report.iceCandidatePairStats)
    return webRtcReport
  }

  fun startOneMinuteRemainTimer(
      scheduledEndTime: Long,
      serverTimestamp: Long,
      oneMinuteRemainingCallback: () -> Unit
  ) {
    // Times are in seconds. Example: an end 1800 s after the server timestamp gives 1,800,000 −
    // 60,000 = 1,740,000 ms, which is 29 minutes. The delay counts from when this call runs.
    remainOneMinuteHandler.postDelayed(
        { oneMinuteRemainingCallback() },
        (scheduledEndTime - serverTimestamp) * 1000 - (1000 * 60)
    )
  }

  fun stopOneMinuteRemainTimer() {
    // A null token removes every callback posted on this handler.
    remainOneMinuteHandler.removeCallbacksAndMessages(null)
  }

  // Initialized with the instance, so it exists before any timer call.
  private val remainOneMinuteHandler = Handler()

}

/*
 * Activity where a visit begins: the mode extra picks a LaunchStrategy that starts the flow from
 * the QR code JSON, while CallViewStateHandler observes the ViewModel's states. An incoming call
 * connects the socket, rings against a timer and shows the payment dialog once the socket opens. A
 * visit now fetches creation options, shows the payment dialog and connects the socket with the
 * created visit's token. startVideoVisit, leave and the missed-call notification clear
 * shouldCancelIncomingVisit, so onDestroy declines only a call left unanswered.
 */
package net.mirarel.visits.gva.ui.incoming

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import net.mirarel.visits.gva.LibraryMode
import net.mirarel.visits.gva.R
import net.mirarel.visits.gva.TwilioVisitLauncher
import net.mirarel.visits.gva.TwilioVisitLauncher.DEFAULT_CHANNEL_ID
import net.mirarel.visits.gva.TwilioVisitLauncher.DEFAULT_CHANNEL_NAME
import net.mirarel.visits.gva.data.ClientInfoKeeper
import net.mirarel.visits.gva.data.CreationOptions
import net.mirarel.visits.gva.data.IncomingVisitInfo
import net.mirarel.visits.gva.data.PaymentMethod
import net.mirarel.visits.gva.data.VisitNowRequestParams
import net.mirarel.visits.gva.di.VisitInfoKeeper
import net.mirarel.visits.gva.shouldLogoutInmate
import net.mirarel.visits.gva.ui.payment.PaymentModalDialog
import net.mirarel.visits.gva.ui.videovisit.VideoCallActivity
import net.mirarel.visits.gva.ws.msg.WsMessage

/**
 * The screen a visit starts on, in each LibraryMode: an incoming call is answered in the payment
 * dialog once the visit socket is open; a visit now gets its creation options, is paid for in the
 * dialog and created, then waits on the socket. The socket's room starts the video call.
 */
class TwilioVideoVisitStartActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_MODE = "library_mode"
        private const val EXTRA_QR_CODE_INFO = "qr_code_info"
        private const val EXTRA_INFRA_ID = "infra_id"
        /**
         * A fixed id, so a later missed call replaces the earlier notification instead of adding
         * another.
         */
        private const val MISSED_CALL_NOTIFICATION_ID = 43
        /** How long an incoming call rings before it counts as missed. */
        const val WAITING_ANSWER_MILLIS = 60_000L

        fun start(context: Context, mode: LibraryMode, qrCodeInfo: String, infraId: String? = null) {
            // infraId goes in as EXTRA_INFRA_ID and later becomes deviceId; null is allowed.
            context.startActivity(createStartActivityIntent(context, mode, qrCodeInfo).putExtra(EXTRA_INFRA_ID, infraId))
        }

        /**
         * NEW_TASK lets a non-activity context start the screen; the mode travels as its enum name
         * and is read back with valueOf.
         */
        fun createStartActivityIntent(context: Context, mode: LibraryMode, qrCodeInfo: String): Intent =
            Intent(context, TwilioVideoVisitStartActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_MODE, mode.name)
                .putExtra(EXTRA_QR_CODE_INFO, qrCodeInfo)
    }

    val callViewModel: IncomingCallViewModel by lazy(IncomingCallViewModelProvider(this, null, null))
    lateinit var mode: LibraryMode
    lateinit var launchStrategy: LaunchStrategy
    var paymentDialog: PaymentModalDialog? = null
    var incomingInfo: IncomingVisitInfo? = null
    var deviceId: String? = null
    var couponPaymentMethod: PaymentMethod? = null
    /** True while an incoming call is unanswered: leaving the screen then declines it. */
    var shouldCancelIncomingVisit = false
    private var creationOptions: CreationOptions? = null
    /**
     * Main-looper handler that holds only the missed-call timeout, so clearing all of its
     * callbacks cancels exactly that timeout.
     */
    private val waitingAnswerTimer = Handler(Looper.getMainLooper())

    /**
     * Incoming info comes first; for a visit now the id comes from the stored creation options as
     * a string, and it is null before either exists.
     */
    val appointmentId: String?
        get() = incomingInfo?.appointmentId ?: creationOptions?.visitNowInfo?.appointmentId?.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twilio_video_visit_start)
        ClientInfoKeeper.clientInfo.osVersion = Build.VERSION.RELEASE
        ClientInfoKeeper.clientInfo.platformVersion = Build.VERSION.SDK_INT.toString()
        // A missing mode extra throws here, and an unknown name makes valueOf throw.
        mode = LibraryMode.valueOf(intent.getStringExtra(EXTRA_MODE)!!)
        deviceId = intent.getStringExtra(EXTRA_INFRA_ID)
        // Any mode other than these two is handled as an incoming call.
        launchStrategy = when (mode) {
            LibraryMode.VISIT_NOW_AS_VISITOR -> VisitNow()
            LibraryMode.OUTGOING_CALL_AS_INMATE -> OutGoingCallAsInmate(this)
            else -> IncomingCall()
        }
        // The observer is attached before the strategy starts its calls.
        callViewModel.viewStateStore.observe(this, CallViewStateHandler(this))
        launchStrategy.start(intent.getStringExtra(EXTRA_QR_CODE_INFO).orEmpty())
    }

    override fun onDestroy() {
        stopWaitingInmateAnswerTimer()
        // Declines only when the activity is really finishing, not when it is recreated, and only
        // while the call is still unanswered.
        if (shouldCancelIncomingVisit && isFinishing) callViewModel.declineVisit()
        super.onDestroy()
    }

    /** What the screen does for its mode: how it starts and what an opened socket means. */
    abstract inner class LaunchStrategy {
        abstract fun start(qrCodeInfo: String)
        abstract fun webSocketOpened()
    }

    /** An incoming call: it rings until answered in the payment dialog or missed. */
    inner class IncomingCall : LaunchStrategy() {
        /**
         * The flag is set before connecting, so leaving from here on declines the call; if no
         * answer comes within WAITING_ANSWER_MILLIS, 60 s, missCall is dispatched.
         */
        override fun start(qrCodeInfo: String) {
            incomingInfo = Gson().fromJson(qrCodeInfo, IncomingVisitInfo::class.java)
            shouldCancelIncomingVisit = true
            setProgressModalVisible(true)
            callViewModel.connectWebSocket()
            waitingAnswerTimer.postDelayed({ callViewModel.missCall() }, WAITING_ANSWER_MILLIS)
        }

        override fun webSocketOpened() {
            // The dialog is shown once: a later open event, such as one after a reconnect, is
            // ignored once a dialog has been shown.
            if (paymentDialog != null) return
            val dialog = PaymentModalDialog.newInstance()
            dialog.dialogLaunchMode = mode
            dialog.incomingVisitInfo = incomingInfo
            dialog.onAgreeListener = IncomingCallAcceptAction(dialog, this@TwilioVideoVisitStartActivity)
            dialog.onCouponsAgreeListener = dialog.onAgreeListener
            dialog.onDeclineListener = IncomingCallDeclineAction(dialog, this@TwilioVideoVisitStartActivity)
            showPaymentDialog(dialog)
        }
    }

    /** A visit now: the visit is set up first, and the socket then waits for the room. */
    open inner class VisitNow : LaunchStrategy() {
        override fun start(qrCodeInfo: String) {
            setProgressModalVisible(true)
            callViewModel.startVisitNow(Gson().fromJson(qrCodeInfo, VisitNowRequestParams::class.java))
        }

        override fun webSocketOpened() {
            findViewById<View>(R.id.textCalling).visibility = View.VISIBLE
        }
    }

    /** An inmate's visit now, which the inmate can call off while it rings. */
    inner class OutGoingCallAsInmate(val activity: TwilioVideoVisitStartActivity) : VisitNow() {
        override fun webSocketOpened() {
            super.webSocketOpened()
            findViewById<View>(R.id.buttonOutgoingDecline).apply {
                visibility = View.VISIBLE
                setOnClickListener(OutGoingCallDeclineListener(this@OutGoingCallAsInmate))
            }
        }
    }

    fun setProgressModalVisible(visible: Boolean) {
        findViewById<View>(R.id.progressModal).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun creationOptionsReceived(options: CreationOptions) {
        // The infra id from the intent is stored on the options, so createVisit can send it as the
        // current device.
        options.deviceId = deviceId
        creationOptions = options
        val dialog = PaymentModalDialog.newInstance()
        dialog.dialogLaunchMode = mode
        dialog.startVisitInfo = options
        dialog.onAgreeListener = StartVisitPaymentAction(dialog, this, options)
        dialog.onCouponsAgreeListener = StartVisitPaymentWithCouponAction(dialog, this, options)
        // Declining in the dialog cancels the visit with the options' JWT and appointment id.
        dialog.onDeclineListener = { callViewModel.cancelVisit(options) }
        showPaymentDialog(dialog)
    }

    private fun showPaymentDialog(dialog: PaymentModalDialog) {
        // Kept so the incoming-call path can tell that a dialog was already shown.
        paymentDialog = dialog
        dialog.show(supportFragmentManager, PaymentModalDialog.TAG)
    }

    fun visitCreated(recipientToken: String) {
        // The token is stored before connecting, because connectWebSocket reads it from
        // VisitInfoKeeper.
        VisitInfoKeeper.recipientToken = recipientToken
        callViewModel.connectWebSocket()
    }

    fun stopWaitingInmateAnswerTimer() = waitingAnswerTimer.removeCallbacksAndMessages(null)

    fun startVideoVisit(room: WsMessage.RoomCreated) {
        // The flag and the timer are cleared first, so the finish below neither declines the call
        // nor reports it missed.
        shouldCancelIncomingVisit = false
        stopWaitingInmateAnswerTimer()
        VideoCallActivity.start(this, room, mode)
        finish()
    }

    fun visitDeclined() = leave()

    fun closeFromError() = leave()

    /** Back to the app that launched the visit, logging the inmate out where the mode says so. */
    private fun leave() {
        // Cleared first so that onDestroy after finish does not also decline.
        shouldCancelIncomingVisit = false
        callViewModel.disconnectWebSocket()
        TwilioVisitLauncher.redirectBackAfterVisit(this)
        // Logout follows the redirect only for modes whose shouldLogoutInmate is true.
        if (mode.shouldLogoutInmate) TwilioVisitLauncher.logout()
        finish()
    }

    fun showMissedCallNotification() {
        shouldCancelIncomingVisit = false
        // Returns without a notification if the manager is unavailable; the flag is already
        // cleared.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Notification channels exist from Android O on; creating a channel that already exists
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH))
        }
        // The initiator name shows only when incoming info exists; auto cancel removes the
        // notification when it is tapped.
        val notification = NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_incoming_call_notification)
            .setContentTitle(getString(R.string.missed_visit))
            .setContentText(incomingInfo?.initiatorName)
            .setAutoCancel(true)
            .build()
        manager.notify(MISSED_CALL_NOTIFICATION_ID, notification)
    }
}

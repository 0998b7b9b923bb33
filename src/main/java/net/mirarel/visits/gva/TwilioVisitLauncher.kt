package net.mirarel.visits.gva

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import net.mirarel.visits.gva.LibraryMode.INCOMING_CALL_FOR_INMATE
import net.mirarel.visits.gva.LibraryMode.INCOMING_CALL_FOR_VISITOR
import net.mirarel.visits.gva.LibraryMode.JOIN_ON_FLEX10_VISIT
import net.mirarel.visits.gva.LibraryMode.OUTGOING_CALL_AS_INMATE
import net.mirarel.visits.gva.LibraryMode.VISIT_NOW_AS_VISITOR
import net.mirarel.visits.gva.data.IncomingVisitInfo
import net.mirarel.visits.gva.di.VisitInfoKeeper
import net.mirarel.visits.gva.di.apiDiModule
import net.mirarel.visits.gva.di.appDiModule
import net.mirarel.visits.gva.di.wsDiModule
import net.mirarel.visits.gva.helpers.ReleaseTree
import net.mirarel.visits.gva.ui.RedirectBackInfo
import net.mirarel.visits.gva.ui.incoming.TwilioVideoVisitStartActivity

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

import timber.log.Timber

/**
 *
 * Main entry point Twilio video visit.
 *
 */
object TwilioVisitLauncher {
    // Notifications
    internal const val DEFAULT_CHANNEL_NAME = "default"
    /**
     * The channel ID and its user-visible name are the same string.
     */
    internal const val DEFAULT_CHANNEL_ID = DEFAULT_CHANNEL_NAME
    /**
     * Fixed ID, so a new incoming call replaces any shown one and hideIncomingCallNotification
     * cancels exactly that notification.
     */
    private const val INCOMING_CALL_NOTIFICATION_ID = 42
    var roleType: String = ""
    /**
     * Held for the life of the process and only overwritten by the next incoming launch, so a
     * visit-now flow can reuse a previous visit's redirect target.
     */
    private var redirectBackInfo: RedirectBackInfo<Activity>? = null
    private var logoutMethod: (() -> Unit)? = null
    /**
     * Makes startKoin run at most once per process, however many visits are launched.
     */
    private var koinInitialized = false
    /**
     * Set by initDependencies, which every launch path runs before storing redirectBackInfo; so
     * whenever redirectBackInfo is non-null, this has a value (empty for visit-now).
     */
    lateinit var redirectUrl: String

    /**
     * Runs on first access to the object, so the release tree is planted once per process.
     */
    init {
        initLogger()
        infoApp()
    }

    /**
     * Init Koin DI once.
     */
    fun startDiIfNeeded(context: Context) {
        if (koinInitialized) {
            Timber.d("Koin DI already initialized")
            return
        }

        startKoin {
            androidLogger()
            androidContext(context)
            modules(listOf(appDiModule, apiDiModule, wsDiModule))
        }

        koinInitialized = true
    }

    /**
     * Open activity for the incoming Twilio call for the Inmate.
     *
     * @param context activity context
     * @param visitInfo incoming visit info as JSON
     */
    fun launchIncomingForInmate(
        context: Context,
        deviceId: String,
        visitInfo: String,
        redirectInfo: RedirectBackInfo<Activity>,
        logoutAction: (() -> Unit)
    ) {

        // Parsing comes first; on bad JSON the previous redirect info and logout action stay in
        // place and no screen opens.
        if (incomingDependenciesInitialized(context, visitInfo)) {
            this.redirectBackInfo = redirectInfo
            logoutMethod = logoutAction
            TwilioVideoVisitStartActivity.start(
                context = context,
                mode = INCOMING_CALL_FOR_INMATE,
                qrCodeInfo = visitInfo,
                infraId = deviceId
            )
        } else {
            Timber.e("Error starting incoming screen. Please see logs.")
        }
    }

    fun joinFlexTwilioVisit(context: Context, visitOptions: String) {
        Timber.d("Join Twilio Flex10 visit. visitOptions = $visitOptions")
        // No redirect info or logout action is stored here, and the device ID is always the fixed
        // "flex-10".
        if (incomingDependenciesInitialized(context, visitOptions)) {
            TwilioVideoVisitStartActivity.start(
                context = context,
                mode = JOIN_ON_FLEX10_VISIT,
                qrCodeInfo = visitOptions,
                infraId = "flex-10"
            )
        } else {
            Timber.e("Error join Twilio visit on Flex10. Please see logs.")
        }
    }

    /**
     * Open activity for the incoming Twilio call for the Visitor.
     *
     * @param context       activity context
     * @param visitInfo     incoming visit info as JSON
     * @param appInBackground true to show a full-screen notification instead of
     *                        starting the activity directly (Android 10+).
     */
    fun launchIncomingForVisitor(
        context: Context,
        visitInfo: String,
        redirectInfo: RedirectBackInfo<Activity>,
        appInBackground: Boolean
    ) {

        if (incomingDependenciesInitialized(context, visitInfo)) {
            this.redirectBackInfo = redirectInfo

            // On Android 10+ a background start goes through a full-screen notification
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                startVisitorIncomingCallActivity(context, visitInfo)
            } else {
                if (appInBackground) {
                    showHighPriorityVisitorIncomingCallNotification(
                        context = context,
                        qrCodeInfo = visitInfo
                    )
                } else {
                    startVisitorIncomingCallActivity(context, visitInfo)
                }
            }
        } else {
            Timber.e("Error starting incoming screen. Please see logs.")
        }
    }

    /**
     * Opens activity for the incoming call for Visitor.
     *
     * @param qrCodeInfo incoming visit info as JSON
     */
    private fun startVisitorIncomingCallActivity(context: Context, qrCodeInfo: String) {
        TwilioVideoVisitStartActivity.start(
            context = context,
            mode = INCOMING_CALL_FOR_VISITOR,
            qrCodeInfo = qrCodeInfo
        )
    }

    /**
     * Starts the activity from a high-priority notification with a fullScreenIntent.
     *
     * @param qrCodeInfo incoming visit info as JSON
     */
    private fun showHighPriorityVisitorIncomingCallNotification(context: Context, qrCodeInfo: String) {
        // If the service is unavailable, nothing is shown and no error is logged.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        manager?.let {
            // Created on every call; creating a channel whose ID already exists does not create a
            // second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel on API 26+
                @SuppressLint("InlinedApi")
                val channel = NotificationChannel(
                    DEFAULT_CHANNEL_ID,
                    DEFAULT_CHANNEL_NAME,
                    IMPORTANCE_HIGH
                )

                manager.createNotificationChannel(channel)
            }

            val startActivityIntent = TwilioVideoVisitStartActivity.createStartActivityIntent(
                context = context,
                mode = INCOMING_CALL_FOR_VISITOR,
                qrCodeInfo = qrCodeInfo
            )
            // Request code 0 with FLAG_UPDATE_CURRENT means a pending intent still held for an
            // earlier call gets this call's visit info. Android 12 requires a mutability flag.
            val activityPendingIntent = PendingIntent.getActivity(
                context,
                0,
                startActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notificationBuilder = NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.ic_incoming_call_notification
                    )
                )
                .setSmallIcon(R.drawable.ic_incoming_call_notification)
                .setContentTitle(context.getString(R.string.notification_visitor_incoming_call_title))
                .setContentText(context.getString(R.string.notification_visitor_incoming_call_text))
                .setPriority(NotificationCompat.PRIORITY_MAX) // Feature: heads-up notification
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setFullScreenIntent(activityPendingIntent, true)

            // Uses the default sound, vibration and lights.
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL)

            manager.notify(INCOMING_CALL_NOTIFICATION_ID, notificationBuilder.build())
        }
    }

    fun hideIncomingCallNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        manager?.let {
            manager.cancel(INCOMING_CALL_NOTIFICATION_ID)
        }
    }

    /**
     * Open activity for the outgoing Twilio call (Visit Now).
     *
     * @param context activity context
     * @param params  visit parameters passed to the start screen
     */
    fun startVisitNowAsInmate(context: Context, params: String, logoutAction: (() -> Unit)) {
        logoutMethod = logoutAction
        Timber.i("startVisitNowAsInmate")
        startVisitNowFlow(context, params, OUTGOING_CALL_AS_INMATE)
    }

    /**
     * Open activity for the outgoing Twilio call (Visit Now).
     *
     * @param context activity context
     * @param params  visit parameters passed to the start screen
     */
    fun startVisitNowAsVisitor(context: Context, params: String) {
        startVisitNowFlow(context, params, VISIT_NOW_AS_VISITOR)
    }

    /**
     * Generic code to start outgoing flow for Inmate or Visitor.
     *
     * @param context     activity context
     * @param qr64Options visit parameters passed to the start screen
     * @param visitNowMode VISIT_NOW_AS_VISITOR or OUTGOING_CALL_AS_INMATE
     */
    private fun startVisitNowFlow(context: Context, qr64Options: String, visitNowMode: LibraryMode) {

        // Visit-now has no receiver token or redirect URL, so both are reset to empty and the call
        // type is "visit_now".
        initDependencies(context, callType = "visit_now")
        TwilioVideoVisitStartActivity.start(context, visitNowMode, qr64Options)
    }

    /**
     * Redirect back to the activity given in the redirect info, passing the redirect URL.
     */
    fun redirectBackAfterVisit(context: Context) {
        redirectBackInfo?.let {
            val intent = Intent(context, it.activityClass)
            // The caller chooses the extra key under which the URL is delivered.
            intent.putExtra(it.urlExtraKey, redirectUrl)
            context.startActivity(intent)
        }
    }

    /**
     * Does nothing unless an inmate launch registered a logout action.
     */
    fun logout() {
        if (logoutMethod != null) {
            logoutMethod?.invoke()
        }
    }

    /**
     * @return true if the visit info was parsed and the dependencies are initialized.
     */
    private fun incomingDependenciesInitialized(context: Context, qr64Text: String): Boolean {
        val incomingVisitInfo = extractVisitInfo(qr64Text)

        incomingVisitInfo?.let {
            // A visit without a call type is treated as "visit_now".
            val callType = it.visit.callType ?: "visit_now"
            initDependencies(
                context = context,
                receiverToken = it.receiverToken,
                redirectBackUrl = it.redirectUrl,
                callType = callType
            )
            return true
        }
        return false
    }

    private fun initDependencies(
        context: Context,
        receiverToken: String = "",
        redirectBackUrl: String = "",
        callType: String = "visit_now"
    ) {
        // Stored on every call, even when DI is already running, so each new visit replaces the
        // previous token, call type and URL.
        VisitInfoKeeper.recipientToken = receiverToken
        VisitInfoKeeper.callType = callType
        redirectUrl = redirectBackUrl

        startDiIfNeeded(context)
    }

    private fun extractVisitInfo(qr64Text: String): IncomingVisitInfo? {
        return try {
            // Gson returns null for empty input, which also reports failure; only
            // JsonSyntaxException is caught.
            Gson().fromJson(qr64Text, IncomingVisitInfo::class.java)
        } catch (e: JsonSyntaxException) {
            Timber.e("Error parsing incoming incomingVisitInfo from JSON: $qr64Text")
            null
        }
    }

    /**
     * Setup logger.
     */
    private fun initLogger() {
        Timber.plant(ReleaseTree())
    }

    /**
     * Log the app version details.
     */
    private fun infoApp() {
        Timber.i("App twilio video visit start...")
        Timber.i("Version name: 1.0")
        Timber.i("Version code: 1")
    }
}

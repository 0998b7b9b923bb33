package com.melvotor.telmate.telmatescheduleandroid.incomingcall

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.melvotor.telmate.telmatescheduleandroid.MainActivity
import com.melvotor.telmate.telmatescheduleandroid.R
import com.melvotor.telmate.telmatescheduleandroid.databinding.ActivityTwilioIncomingCallBinding
import com.squareup.picasso.Picasso
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class TelmateIncomingCallActivity : AppCompatActivity() {

    companion object {
        const val INCOMING_CALL_DURATION: Long = 3
    }

    private lateinit var binding: ActivityTwilioIncomingCallBinding

    private var callExtras: Bundle? = null

    /**
     * Rings for INCOMING_CALL_DURATION minutes (3 min = 180000 ms) and ticks every second, though
     * onTick does nothing. On expiry the call is declined and reported as missed.
     */
    private val timer = object : CountDownTimer(TimeUnit.MINUTES.toMillis(INCOMING_CALL_DURATION), 1000) {

        override fun onTick(millisUntilFinished: Long) { }
        override fun onFinish() {
            declineCall()
            sendMissedCallNotification()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityTwilioIncomingCallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.incomingCallLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            WindowInsetsCompat.CONSUMED
        }
        WindowInsetsControllerCompat(
            /* window = */ window,
            /* view = */ window.decorView
        ).isAppearanceLightStatusBars = true
        handleIntentExtra()
        // Started after handleIntentExtra, so callExtras is already set when onFinish reads
        // decline_url and initiator_name.
        timer.start()
        binding.buttonAccept.setOnClickListener { acceptCall() }
        binding.buttonReject.setOnClickListener { declineCall() }
    }

    private fun acceptCall() {
        // Stops the countdown so it cannot decline a call that was already accepted.
        timer.cancel()
        val url = callExtras?.getString("web_view_url")
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("web_view_url", url)
            // Without CLEAR_TASK, unlike the decline path, the existing task is kept.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun startNewMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK drops the current task, so MainActivity starts fresh with no extras.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Defaults to the launching intent. callExtras keeps the whole bundle for accept, decline and
     * the missed-call notification. Name and image are applied only when present.
     */
    private fun handleIntentExtra(extras: Bundle? = intent.extras) {
        callExtras = extras
        extras?.let {
            val name = it.getString("initiator_name")
            name?.let { initiatorName ->
                binding.textViewName.text = initiatorName
            }
            val initiatorImage = it.getString("initiator_image")
            initiatorImage?.let { imageUrl ->
                Picasso.get()
                    .load(imageUrl)
                    .into(binding.imageProfile)
            }
        }
    }

    private fun declineCall() {
        timer.cancel()
        val url = callExtras?.getString("decline_url")

        url?.let {
            val regExp = "(https://.+/)decline\\?token=(.+)".toRegex()
            val (urlFirstPartFromAppConfigs, token) = regExp.find(it)!!.destructured

            Retrofit.Builder()
                .baseUrl(urlFirstPartFromAppConfigs)
                .build()
                .create(DeclineVisitService::class.java)
                .declineVisit(token)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // Any answer, an error status too, leaves this screen, as a network
                        // failure does.
                        startNewMainActivity()
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Log.e("TelmateIncomingCallActivity", "User Reject Action Error", t)
                        startNewMainActivity()
                    }
                })

        } ?: run {
            // With no decline_url there is nothing to report to the server, so it just moves on to
            // MainActivity.
            startNewMainActivity()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelled here so onFinish cannot decline or notify after the activity is gone.
        timer.cancel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val extras = intent.extras
        extras?.let {
            // A different, non-empty web_view_url means a new call. Repeats of the same URL and
            // empty URLs are ignored.
            val webViewUrl = it.getString("web_view_url", "")
            if (!webViewUrl.isNullOrEmpty()) {
                if (webViewUrl != callExtras?.getString("web_view_url")) {
                    // New call came, this visit call didn't accepted and moved to missed
                    sendMissedCallNotification()
                    // putExtras merges the bundles, so keys absent from the new call keep the old
                    // call's values. recreate then reloads them in onCreate and restarts the
                    // timer.
                    this.intent.putExtras(it)
                    recreate()
                }
            }
        }
    }

    private fun sendMissedCallNotification() {
        // From Android 13, posting requires the runtime POST_NOTIFICATIONS grant. Without it, the
        // notification is only logged and skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.w("TelmateIncomingCall", "POST_NOTIFICATIONS permission not granted. Skipping missed call notification.")
                return
            }
        }
        buildAndShowMissedCallNotification()
    }

    private fun buildAndShowMissedCallNotification() {
        val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle(getString(R.string.missed_visit))
            .setContentText(callExtras?.getString("initiator_name"))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setSmallIcon(R.mipmap.ic_launcher)

        // Fixed id 1, so each new missed call replaces the previous notification instead of
        // stacking.
        NotificationManagerCompat.from(this).notify(1, notificationBuilder.build())
    }
}

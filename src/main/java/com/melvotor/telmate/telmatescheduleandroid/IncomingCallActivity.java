/*
 * Shows a full-screen incoming-call screen over the lock screen, built from the string map passed
 * to createIntent. onCreate reads the extras, starts a 60-second CountDownTimer, plays the default
 * ringtone, vibrates in vibrate mode, and loads the caller image with Picasso. Accept cancels the
 * timer and opens MainActivity with the video URL. Reject sends a decline request. On timeout the
 * activity posts a missed-visit notification and reports the missed visit. Both network paths
 * finish and remove the task whether the request succeeds or fails, and onDestroy stops the sound
 * and the timer.
 */
package com.melvotor.telmate.telmatescheduleandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IncomingCallActivity extends AppCompatActivity {
    public static final String EXTRA_VIDEO_URL = "video_url";
    public static final String EXTRA_INMATE_NAME = "inmate_name";
    public static final String EXTRA_INMATE_IMAGE_URL = "inmate_image";
    public static final String EXTRA_MISSED_VISIT_URL = "missed_visit_url";
    public static final String EXTRA_CONFERENCE_ID = "conference_id";
    /**
     * Ring time in milliseconds: 60000 ms means 60 s pass before the timer's onFinish treats the
     * call as missed.
     */
    private static final int INCOMING_CALL_DURATION = 60000;
    /**
     * The same id goes to notify and to Picasso's RemoteViews target, so the late image load
     * updates the posted notification instead of adding a second one.
     */
    private static final int MISSED_VISIT_NOTIFICATION_ID = 1;
    /**
     * Set once the ringtone is stopped, so stopSound stops it at most once.
     */
    private boolean isReleased = false;
    private Vibrator vibrator;
    private Ringtone player;
    private CountDownTimer timer;
    private Bundle extras;
    private String videoUrl = "";

    /**
     * Keys missing from params become null extras. NEW_TASK lets callers without an activity
     * context start this screen, and CLEAR_TOP removes activities above an existing instance.
     */
    public static Intent createIntent(Context context, Map<String, String> params) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_INMATE_IMAGE_URL, params.get("inmateImage"));
        intent.putExtra(EXTRA_INMATE_NAME, params.get("inmateName"));
        intent.putExtra(EXTRA_VIDEO_URL, params.get("videoUrl"));
        intent.putExtra(EXTRA_MISSED_VISIT_URL, params.get("missedVisitUrl"));
        intent.putExtra(EXTRA_CONFERENCE_ID, params.get("conferenceId"));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge; the insets listener below pads the root by the system bar sizes so
        // its content is not hidden under the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Lets the screen show over the keyguard and wakes the display when it opens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_incoming_call);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.activity_main), new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            }
        });
        // Later reads assume non-null extras; an intent with no extras would throw on the first
        // getString.
        extras = getIntent().getExtras();
        ImageView imageView = findViewById(R.id.image_profile);
        Button btnAccept = findViewById(R.id.button_accept);
        Button btnReject = findViewById(R.id.button_reject);
        TextView inmateName = findViewById(R.id.name);
        // Ticks every 1000 ms, but onTick does nothing; only onFinish acts.
        timer = new CountDownTimer(INCOMING_CALL_DURATION, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The notification is posted before missVisit, because missVisit's callback
                // finishes the activity.
                stopVibrator();
                sendLocalNotification();
                missVisit();
            }
        }.start();

        inmateName.setText(extras.getString(EXTRA_INMATE_NAME));
        videoUrl = extras.getString(EXTRA_VIDEO_URL);
        // Cancelling and nulling the timer stops onFinish from reporting a missed visit after an
        // accept. The null also makes onDestroy skip the cancel.
        btnAccept.setOnClickListener(v -> {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            stopVibrator();
            Intent intentMain = new Intent(IncomingCallActivity.this, MainActivity.class);
            intentMain.putExtra("web_view_url", videoUrl);
            // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task and clears the existing
            // one.
            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentMain);
            finish();
        });

        // After reject the screen stays open until the decline request returns.
        btnReject.setOnClickListener(view -> {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            stopVibrator();
            rejectCall();
        });

        // The ringtone plays when the device has one. Vibration is added only in vibrate ringer mode.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        player = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
        if (player != null) player.play();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                // Pattern: wait 0 ms, vibrate 1000 ms, pause 1500 ms. Repeat index 0 loops from
                // the start until cancel is called.
                vibrator.vibrate(new long[]{0L, 1000L, 1500L}, 0);
            }
        }

        isReleased = false;
        // A null or empty URL skips the load, leaving the layout's own image.
        if (!TextUtils.isEmpty(extras.getString(EXTRA_INMATE_IMAGE_URL))) {
            String imageUrl = extras.getString(EXTRA_INMATE_IMAGE_URL);
            Picasso.get().load(imageUrl).transform(new CircleTransform()).placeholder(R.drawable.place_holder).into(imageView);
        }
    }

    private void rejectCall() {
        // A missing conference id is sent as null.
        String conferenceId = extras.getString(EXTRA_CONFERENCE_ID);
        // Sends the decline with the role string "visitor".
        VisitServiceApiManager.getClient(getString(R.string.visit_service_base_url))
                .sendDeclineVisit(conferenceId, "visitor").enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d("Decline Visit", "success");
                // Retrofit calls onResponse for any HTTP status, so error responses also close the
                // screen here.
                finishAndRemoveTask();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("Decline Visit", "failure");
                finishAndRemoveTask();
            }
        });
    }

    private void missVisit() {
        String conferenceId = extras.getString(EXTRA_CONFERENCE_ID);
        VisitServiceApiManager.getClient(getString(R.string.visit_service_base_url))
                .sendMissedVisit(conferenceId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d("missVisit", "success");
                finishAndRemoveTask();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("missVisit", "failure");
                finishAndRemoveTask();
            }
        });
    }

    private void sendLocalNotification() {
        String missedVisitUrl = extras.getString(EXTRA_MISSED_VISIT_URL);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("web_view_url", missedVisitUrl);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later missed visit replaces the extras
        // of the existing PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on Android
        // 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id));

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.missed_visit_notification_layout);
        Notification notification = mBuilder
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCategory("msg")
                .setContent(remoteViews)
                .build();
        Calendar calendar = Calendar.getInstance();
        // Gives 12-hour time in the default locale, e.g. "03:45 PM".
        SimpleDateFormat mdformat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        remoteViews.setTextViewText(R.id.missed_time, mdformat.format(calendar.getTime()));

        if (!TextUtils.isEmpty(extras.getString(EXTRA_INMATE_IMAGE_URL))) {
            // Picasso loads the image in the background into the RemoteViews and posts the
            // notification again under the same id when it finishes.
            Picasso.get().load(extras.getString(EXTRA_INMATE_IMAGE_URL)).into(remoteViews,R.id.inmate_image, MISSED_VISIT_NOTIFICATION_ID, notification);
        }
        remoteViews.setTextViewText(R.id.inmate_name, extras.getString(EXTRA_INMATE_NAME));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With the fixed id 1, each new missed visit replaces the previous notification.
        notificationManager.notify(MISSED_VISIT_NOTIFICATION_ID, notification);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopSound also stops vibration. Cancelling the timer keeps onFinish from running after
        // the activity is gone.
        stopSound();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void stopSound() {
        // Stops the ringtone only while it is still playing and not yet stopped, so repeated calls
        // leave it alone.
        if (!isReleased && player != null && player.isPlaying()) {
            player.stop();
            isReleased = true;
        }
        // The vibration stops whether or not a ringtone was playing.
        stopVibrator();
    }

    private void stopVibrator() {
        // vibrator is only assigned in vibrate ringer mode, so it stays null otherwise.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

}

/*
 * Receives Firebase Cloud Messaging data messages and turns incoming-call pushes into an activity
 * launch. On creation it registers a high-importance notification channel on Android O and later,
 * with id, name and description from string resources. Each message's data map must carry a type,
 * and only the incoming Twilio call type is handled. That message's JSON payload is parsed with
 * Gson into FcmJson, whose four fields become extras of the TelmateIncomingCallActivity intent.
 */
package com.melvotor.telmate.telmatescheduleandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.melvotor.telmate.telmatescheduleandroid.incomingcall.TelmateIncomingCallActivity;

import java.util.Map;

public class TelmateMessagingService extends FirebaseMessagingService {

    private static final String TAG = TelmateMessagingService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Repeating this on every service creation does not duplicate the channel, because
        // creating an existing channel id again only updates its name and description.
        createIncomingCallNotificationChannel();
    }

    @Override
    public void onNewToken(String s) {
        // Nothing is stored here; the page fetches the current token on demand through
        // TelmateJSInterface.getToken.
        super.onNewToken(s);
    }

    private void createIncomingCallNotificationChannel() {

        //Notification channel is available only on Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String notificationChannelId = getString(R.string.notification_channel_id);
        String notificationChannelName = getString(R.string.notification_channel_name);
        String notificationChannelDescription = getString(R.string.notification_channel_description);

        NotificationChannel channel = new NotificationChannel(notificationChannelId,
                notificationChannelName, NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription(notificationChannelDescription);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "onMessageReceived: " + data);

        String type = data.get(ApiConstants.TYPE_KEY);
        // TextUtils.isEmpty catches both a missing key (null) and an empty value, so neither
        // reaches equals below.
        if (TextUtils.isEmpty(type)) {
            Log.e(TAG, "Field type must be presented in push notification message.");
            return;
        }

        if (type.equals(ApiConstants.TWILIO_INCOMING_CALL)) {
            startTwilioIncomingCall(data);
        } else {
            Log.d(TAG, "Data type: " + type + " not recognized, doing nothing.");
        }
    }

    private void startTwilioIncomingCall(Map<String, String> data) {
        String payload = data.get(ApiConstants.PAYLOAD_FIELD);
        if (TextUtils.isEmpty(payload)) {
            Log.e(TAG, "Payload field is required for Twilio visit and must be presented in push message.");
            return;
        }
        Intent twilioIncomingCallIntent = new Intent(this, TelmateIncomingCallActivity.class);
        Gson gson = new Gson();
        // Gson matches JSON keys to field names, e.g. {"join_url":"x"} sets join_url to "x" and
        // leaves the other three null, which then go into the intent as null extras. Malformed
        // JSON throws out of this method.
        FcmJson fcmJsonObj = gson.fromJson(payload, FcmJson.class);
        twilioIncomingCallIntent.putExtra("web_view_url", fcmJsonObj.join_url);
        twilioIncomingCallIntent.putExtra("decline_url", fcmJsonObj.decline_url);
        twilioIncomingCallIntent.putExtra("initiator_name", fcmJsonObj.initiator_name);
        twilioIncomingCallIntent.putExtra("initiator_image", fcmJsonObj.initiator_image);
        // NEW_TASK is required to start an activity from a service context, and SINGLE_TOP
        // delivers a second call to an instance already on top through onNewIntent instead of
        // stacking a new one.
        twilioIncomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(twilioIncomingCallIntent);
    }
}

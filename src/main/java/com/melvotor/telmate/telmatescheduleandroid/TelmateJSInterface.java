/*
 * Bridges a web page's JavaScript to native features through methods marked @JavascriptInterface,
 * each using the Context given at construction. The page can fetch the Firebase messaging token or
 * a JSON app descriptor, pass a visit parameter string to the Twilio visit launcher, or open a URL
 * in the app's external web view activity or in an outside browsable app.
 */
package com.melvotor.telmate.telmatescheduleandroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import net.mirarel.visits.gva.TwilioVisitLauncher;

import org.json.JSONException;
import org.json.JSONObject;

class TelmateJSInterface {
    private final Context context;

    private static final String TAG = TelmateJSInterface.class.getSimpleName();

    TelmateJSInterface(Context c) {
        context = c;
    }

    @JavascriptInterface
    public String getToken() {
        // Blocks until Firebase returns the token; Tasks.await throws on the main thread, which
        // works here because WebView calls interface methods on a background thread. Any failure
        // is logged and null goes back to the script.
        Task<String> result = FirebaseMessaging.getInstance().getToken();
        String token = null;
        try {
            token = Tasks.await(result);
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving FCM token", e);
        }

        return token;
    }

    @JavascriptInterface
    public String getAppInfo() {
        try {
            JSONObject appInfoObj = new JSONObject();
            // The values are fixed, so a JSONException cannot come from the input; if one did, the
            // method would fall through and return null.
            appInfoObj.put("name", "com.melvotor.telmate.telmatescheduleandroid");
            appInfoObj.put("version", "4.2.0");
            appInfoObj.put("platform", "android");

            Log.d(TAG, "appInfoObj: " + appInfoObj.toString(2));
            return appInfoObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @JavascriptInterface
    public void startVisitNow(String params) {
        Log.d(TAG, "START VISIT NOW!!! Params: " + params);
        TwilioVisitLauncher.INSTANCE.startVisitNowAsVisitor(context, params);
    }

    @JavascriptInterface
    public void startVisitScheduled(String params) {
        Log.d(TAG, "START VISIT SCHEDULED!!! Params: " + params);
        // Hands the same raw params string to the same launcher call that startVisitNow uses.
        TwilioVisitLauncher.INSTANCE.startVisitNowAsVisitor(context, params);
    }

    @JavascriptInterface
    public void loadExternalURL(String url) {
        Intent intent = new Intent(context, ExternalWebviewActivity.class);
        intent.putExtra("external_url", url);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void openURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing component and selector keeps the intent implicit, so Android picks the handler
        // only by the URI and the browsable category.
        intent.setComponent(null);
        intent.setSelector(null);
        context.startActivity(intent);
    }
}

/*
 * Hosts the scheduling web app in a WebView and connects it to Android services: runtime
 * permissions, Google Play in-app updates, the FCM push token, incoming-call push extras, file
 * uploads and camera/microphone grants for web pages. onCreate builds the WebView and starts the
 * token fetch, whose outcome asks for permissions and tells MainViewModel loading is done.
 * onResume asks the view model about updates, and its Boolean event leads either to the Play
 * update flow or straight to startApplication, which chooses the first page. That choice takes a
 * video-visit URL from the extras first, then a pending deep link, then a redirect-back URL, and
 * otherwise the base URL with a locale. Two static flags carry state across activity instances:
 * the deep-link flag, which startApplication consumes, and the skip-update flag, which onNewIntent
 * sets.
 */
package com.melvotor.telmate.telmatescheduleandroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.Task;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.melvotor.telmate.telmatescheduleandroid.countryselector.CountryManager;
import com.melvotor.telmate.telmatescheduleandroid.incomingcall.TelmateIncomingCallActivity;
import com.melvotor.telmate.telmatescheduleandroid.service.analytics.AnalyticsManager;
import com.melvotor.telmate.telmatescheduleandroid.service.analytics.FirebaseAnalyticsManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final String TELMATE_JS_INTERFACE = "TelmateJSInterface";
    private static final String FIREBASE_PREF_KEY = "firebaseToken";
    private static final String SHOW_CONTACT_HOST = "showContact";
    private static final String SCHEDULE_PATH = "/schedule";
    /**
     * When a page's lowercased URL contains either of these two hosts, onPageStarted stops the
     * load, shows a notice and loads the schedule page instead.
     */
    private final String badQaUrl = "visit-qa.provider.example";
    private final String badProdUrl = "visit.provider.example";
    /**
     * Marker query name. onPageStarted rewrites contact-form URLs that lack it, and the rewritten
     * URL carries it, so the rewrite happens once instead of looping.
     */
    private final String gettingOutContactFormExtraParam = "osversion";
    private final String gettingOutContactForm = "inmateservices.example/visits-app-contact-form";
    /**
     * When a finished page's lowercased URL contains this, the WebView goes back to baseURL five
     * seconds later.
     */
    private final String gettingOutContactFormConfirmation = "inmateservices.example/confirmation-page";
    /**
     * Public intent-extra keys, so other activities can build intents this class reads and read
     * the ones it builds.
     */
    public static final String EXTRA_REDIRECT_BACK_URL = "extra_redirect_back_url";
    public static final String EXTRA_WEB_VIEW_URL = "web_view_url";
    /**
     * Matched in onActivityResult to route the chooser result to the WebView's pending file
     * callback.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Used only on the pre-API-33 path of requestRequiredPermissions and checked in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    public static final String EXTRA_DECLINE_URL = "decline_url";
    public static final String EXTRA_INITIATOR_NAME = "initiator_name";
    public static final String EXTRA_INITIATOR_IMAGE = "initiator_image";
    private AnalyticsManager analyticsManager;
    private WebView webViewComponent;
    private LinearProgressIndicator mProgressBar;
    /**
     * Pending WebView file-chooser callback. At most one is held, and a stale one is answered with
     * null before it is replaced.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * String form of the FileProvider content URI the camera was told to write to. It becomes the
     * result when the chooser returns OK with no data.
     */
    private String mCameraPhotoPath;
    private ActivityResultLauncher<String[]> multiplePermissionLauncher;
    /**
     * Null when no country has been chosen yet, in which case initBaseURL opens the country
     * selector.
     */
    private String baseURL;
    private String visitHost; // host of the visit page opened from the extras
    /**
     * Read once when the activity is constructed, so a language change takes effect only for a new
     * instance.
     */
    private String localeLanguage = Locale.getDefault().getLanguage();

    MainViewModel viewModel = null;
    /**
     * Set by handleContactLink and cleared by onPageFinished after at most one reload.
     */
    private String pendingUrl = null; // Store the URL to load after page load
    /**
     * Static, so the value outlives this activity instance; only onNewIntent sets it, and nothing
     * in this class sets it back to false.
     */
    private static boolean skipUpdateForVideoCall; // used to decide if we skip update popup when we are on an active videocall

    /**
     * Static too. handleContactLink sets it, and the next startApplication resets it and skips its
     * own load so the deep-link page is not replaced.
     */
    private static boolean isLoadingDeepLinkURL; // used to check if we are loading a deep link URL

    /**
     * The launching intent, replayed by the back callback to start the activity afresh with its
     * original data and extras.
     */
    public Intent starterIntent;

    /**
     * Fires when a flexible update has finished downloading, offering a restart to install it.
     */
    private final InstallStateUpdatedListener installStateUpdatedListener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED)
            popupDialogForCompleteUpdate();
    };

    /**
     * Registered at field initialisation, which is before the activity starts, as the result API
     * requires.
     */
    private final ActivityResultLauncher<IntentSenderRequest> activityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> {
                        // A failed or cancelled update flow still lets the user in by loading the
                        // app normally.
                        if (result.getResultCode() != Activity.RESULT_OK) {
                            Log.e("UPDATE", "Update flow failed! Result code: " + result.getResultCode());
                            startApplication();
                        }
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first because handleDeepLink, startApplication and the WebView client all read
        // baseURL.
        initBaseURL();

        // Must be registered before the activity starts. The result map covers the whole array
        // passed to launch, so permissions that were already granted come back true, and any false
        // entry closes the app.
        multiplePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> granted) -> {
            Log.d("PERMISSIONS", "Launcher result: " + granted.toString());

            if (granted.containsValue(false)) {
                // At least one of the permissions was not granted
                Log.d("PERMISSIONS", "At least one of the permissions was not granted.");
                showErrorAndFinish(true);
            }
        });

        analyticsManager = new FirebaseAnalyticsManager(this);

        starterIntent = getIntent();

        var extras = getIntent().getExtras();

        if (extras != null) {
            // A push-launched intent may describe an incoming call; if it does, the call screen
            // starts before this activity finishes setting up.
            checkForIncomingCall(extras);
        }

        // Draws behind the system bars, which is why setViewInsets pads the root layout.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        viewModel = new ViewModelProvider(this).get(MainViewModel.class);

        setContentView(R.layout.activity_main);

        webViewComponent = findViewById(R.id.web_view);

        initWebView();
        // Must follow setContentView, since it looks up main_layout.
        setViewInsets();
        mProgressBar = findViewById(R.id.linear_progress);

        // Registered before onResume runs, so the view model's update decision has an observer
        // when it arrives.
        setObservers();

        // Its outcome leads to firebaseStarted, which requests permissions; a failure also leads
        // there.
        checkFirebaseToken();
        setBackCallback();
        // A cold-start deep link is handled last, after the WebView exists, because it loads into
        // it.
        handleDeepLink(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!skipUpdateForVideoCall) {
            viewModel.checkInAppUpdateApi(baseURL);
        }
    }

    private void setViewInsets() { // -- keeps the content clear of the system bars
        View mainLayout = findViewById(R.id.main_layout);
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Apply the system bar insets as padding on all four sides.
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                // Return CONSUMED so the insets are not passed down to descendant views.
                return WindowInsetsCompat.CONSUMED;
            }
        });
        // --- show over the lock screen, turn the screen on and dismiss the keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * The positive button calls completeUpdate on a fresh manager to install the downloaded
     * flexible update; the negative button just closes the dialog and leaves the update waiting.
     */
    private void popupDialogForCompleteUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.update_completed));
        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.update_restart),
                (dialog, id) -> {
                    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
                    appUpdateManager.completeUpdate();
                });

        builder.setNegativeButton(getString(R.string.update_cancel),
                (dialog, id) -> dialog.dismiss());

        builder.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");

        // Handles the new intent directly. startApplication and the back callback keep reading the
        // launching intent through getIntent or starterIntent.
        handleDeepLink(intent);

        var extras = intent.getExtras();

        if (extras != null) {
            checkForIncomingCall(extras);

            // A video-visit URL is loaded at once, and the static flag stops later onResume calls
            // from starting the update check during the call.
            if (checkForVideoVisitUrl(extras)) {
                skipUpdateForVideoCall = true;
            }
        }
    }

    /**
     * Acts only when the intent has a URI and baseURL is set. A URI whose host is showContact, or
     * whose path is /schedule (both case-insensitive), is handed to handleContactLink; any other
     * URI is ignored.
     */
    private void handleDeepLink(Intent intent) {
        Uri uri = intent.getData();

        if (uri != null && baseURL != null && !baseURL.isEmpty()) {
            if (SHOW_CONTACT_HOST.equalsIgnoreCase(uri.getHost())) {
                handleContactLink(uri);
            } else if (SCHEDULE_PATH.equalsIgnoreCase(uri.getPath())) {
                handleContactLink(uri);
            }
        }
    }

    /**
     * Rebuilds the deep link on top of baseURL. For example, with baseURL B, locale en and an
     * incoming query id=5, the loaded URL is B/schedule?id=5&locale=en&device_type=visitor_app. A
     * URI without a query does nothing.
     */
    private void handleContactLink(Uri uri) {
        String queryParams = uri.getQuery();

        if (queryParams != null && !queryParams.isEmpty()) {
            isLoadingDeepLinkURL = true; // check on startApplication() to avoid loading baseURL conflict

            // Parse the incoming URI and append query parameters to the webview url
            Uri.Builder builder = Uri.parse(baseURL + "/schedule?").buildUpon();
            for (String paramName : uri.getQueryParameterNames()) {
                for (String paramValue : uri.getQueryParameters(paramName)) {
                    // Values are decoded first because appendQueryParameter encodes them again;
                    // without the decode, already-encoded values would be encoded twice.
                    builder.appendQueryParameter(paramName, Uri.decode(paramValue));
                }
            }

            // Construct the new URL with default parameters
            String urlWithParams = addDefaultParamsToURL(builder.build().toString());
            // Kept so onPageFinished can reload it if another page finishes loading in its place.
            pendingUrl = urlWithParams;

            // Load the new URL into the WebView
            webViewComponent.loadUrl(urlWithParams);
        }
    }

    /**
     * Picks the separator from whether a query already exists. For example, with locale fr,
     * B/schedule?a=1 becomes B/schedule?a=1&locale=fr&device_type=visitor_app, and B becomes
     * B?locale=fr&device_type=visitor_app.
     */
    private String addDefaultParamsToURL(String url) {
        if (url.contains("?")) {
            url += "&locale=" + localeLanguage + "&device_type=visitor_app";
        } else {
            url += "?locale=" + localeLanguage + "&device_type=visitor_app";
        }
        return url;
    }

    private void setObservers() {
        // A true event runs the update check and false loads the app at once; events that are not
        // Boolean are ignored.
        viewModel.getShouldCheckInAppUpdate().observe(this, new EventObserver<>((Object event) -> {
            if (event instanceof Boolean) {
                if (Boolean.TRUE.equals(event)) {
                    checkForUpdates();
                } else {
                    startApplication();
                }
            }
            return null;
        }));
    }

    /**
     * Defaults to true when nothing is stored, so the first launch checks for updates.
     */
    private boolean shouldCheckForUpdates() {
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(SharedPrefsConstants.SHARED_PREF_NAME.getValue(), MODE_PRIVATE);

        return prefs.getBoolean(SharedPrefsConstants.CHECK_IN_APP_UPDATE.getValue(), true);
    }

    private void checkForUpdates() {
        if (shouldCheckForUpdates()) {
            SharedPreferences.Editor prefsEditor = getApplicationContext()
                    .getSharedPreferences(SharedPrefsConstants.SHARED_PREF_NAME.getValue(), MODE_PRIVATE).edit();

            // The flag is cleared before the async query, so while it stays false later calls skip
            // straight to startApplication, even if this query fails.
            prefsEditor.putBoolean(SharedPrefsConstants.CHECK_IN_APP_UPDATE.getValue(), false);
            prefsEditor.apply();

            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            appUpdateInfoTask.addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
                boolean isUpdateAvailable = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
                // Either update type being allowed is enough, but the flow below always requests
                // the flexible type.
                boolean isUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) || appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);

                if (isUpdateAvailable && isUpdateAllowed) {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            activityResultLauncher,
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).setAllowAssetPackDeletion(true).build()
                    );
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            activityResultLauncher,
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                    );
                } else {
                    startApplication();
                }
            });

            // A failed update-info query still loads the app.
            appUpdateInfoTask.addOnFailureListener(e -> startApplication());

            // Registered on each check; onDestroy asks a manager to unregister it.
            appUpdateManager.registerListener(installStateUpdatedListener);
        } else {
            startApplication();
        }
    }

    private void startApplication() {
        // A video-visit URL in the launching intent takes priority, and checkForVideoVisitUrl
        // loads it itself.
        if (checkForVideoVisitUrl(getIntent().getExtras())) return;

        String urlWithParams = baseURL;

        // The deep link has already been loaded by handleContactLink, so loading anything here
        // would replace it; the flag is consumed so the next call loads normally.
        if (isLoadingDeepLinkURL) {
            isLoadingDeepLinkURL = false;
        } else {
            String urlBack = getIntent().getStringExtra(EXTRA_REDIRECT_BACK_URL);

            // A redirect-back URL is loaded exactly as given, without the locale parameter.
            if (!TextUtils.isEmpty(urlBack)) {
                webViewComponent.loadUrl(urlBack);
            } else {
                // Example: with baseURL B and locale es, B?locale=es is loaded; if B already has a
                // query, &locale=es is appended instead.
                if (baseURL.contains("?")) {
                    urlWithParams += "&locale=" + localeLanguage;
                } else {
                    urlWithParams += "?locale=" + localeLanguage;
                }

                webViewComponent.loadUrl(urlWithParams);
            }
        }
    }

    /**
     * Returns true only when a non-empty URL extra was found and loaded. For example, with locale
     * en, an extra ending in /v?id=7 becomes /v?id=7&device_type=visitor_app&locale=en. The host
     * is recorded so onPermissionRequest can grant that page the camera and microphone.
     */
    private boolean checkForVideoVisitUrl(Bundle extras) {
        if (extras != null && extras.containsKey(EXTRA_WEB_VIEW_URL)) {
            var extraUrl = extras.getString(EXTRA_WEB_VIEW_URL);

            if (!TextUtils.isEmpty(extraUrl)) {
                Log.d(TAG, "onCreate EXTRA_WEB_VIEW_URL: " + extraUrl);

                if (extraUrl.contains("?")) {
                    extraUrl += "&" + "device_type=visitor_app" + "&" + "locale=" + localeLanguage;
                } else {
                    extraUrl += "?" + "device_type=visitor_app" + "&" + "locale=" + localeLanguage;
                }

                Log.d(TAG, "loading EXTRA_WEB_VIEW_URL: " + extraUrl);

                visitHost = Uri.parse(extraUrl).getHost();
                webViewComponent.loadUrl(extraUrl);
                return true;
            }
        }

        return false;
    }

    private void checkFirebaseToken() {
        // Marks loading as not done until a token result, success or failure, reaches
        // firebaseStarted.
        viewModel.setFirebaseLoading(false);

        FirebaseMessaging.getInstance()
                .getToken()
                .addOnFailureListener(ex -> {
                    // Unable to retrieve token
                    Log.e(TAG, "Error retrieving FCM token", ex);
                    analyticsManager.addCustomError("android_fcm_token_refresh", ex);
                    // On failure both listeners fire: this one starts the app, and the complete
                    // listener below only logs and returns, so firebaseStarted runs once either
                    // way.
                    firebaseStarted();
                })
                .addOnCompleteListener(tokenTask -> {
                    if (!tokenTask.isSuccessful()) {
                        var ex = tokenTask.getException() != null ? tokenTask.getException() : new Exception("Fetching FCM registration token failed");

                        Log.w(TAG, "Fetching FCM registration token failed", ex);
                        analyticsManager.addCustomError("android_fcm_token_refresh", ex);

                        // Unable to retrieve token
                        return;
                    }

                    // Get new FCM registration token
                    String token = tokenTask.getResult();

                    // We have the token, now we can check to see if we already have one for this
                    // device and whether it's different than the new and / or old.
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    String currentToken = prefs.getString(FIREBASE_PREF_KEY, null);

                    // On a new or changed token it stores the token and clears every WebView
                    // cookie, ending stored web sessions; an unchanged token leaves cookies alone.
                    if (currentToken == null || !currentToken.equals(token)) {
                        // Current token is null OR doesn't match new one
                        // Persist the new token to device preferences
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(FIREBASE_PREF_KEY, token);
                        editor.apply();

                        CookieManager.getInstance().removeAllCookies( null );
                    }

                    analyticsManager.addCustomAction("android_fcm_token_refresh");
                    firebaseStarted();
                });
    }

    /**
     * The guard skips permission requests and view-model updates when the callback arrives after
     * the activity has begun finishing.
     */
    private void firebaseStarted() {
        if (!isFinishing()) {
            requestRequiredPermissions();
            viewModel.setFirebaseLoading(true);
        }
    }

    /**
     * A null result leaves baseURL null and opens the country selector from this activity.
     */
    private void initBaseURL() {
        baseURL = CountryManager.INSTANCE.getScheduleBaseUrl(this);

        if (baseURL == null) {
            CountryManager.INSTANCE.invokeCountrySelectorFromActivity(this);
        }
    }

    private void initWebView() {
        WebSettings webSettings = webViewComponent.getSettings();

        webSettings.setLoadWithOverviewMode(true);
        // File access from the WebView is switched off in all three forms.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Lets audio and video start without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webViewComponent.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Example: a page on the listed QA host is stopped, the notice dialog opens, and
                // the schedule page for the current locale loads behind it.
                if (url.toLowerCase().contains(badQaUrl) || url.toLowerCase().contains(badProdUrl)) {
                    // Show alert dialog
                    view.stopLoading();

                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(getString(R.string.not_available_message));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.not_available_click_here),
                            (dialog, id) -> {
                                // The Spanish page is chosen when the device language is es; any
                                // other language gets the default page.
                                String showServicesUrl = localeLanguage.equals("es") ? "https://www.inmateservices.example/es/servicios-disponibles/?applink=true" : "https://www.inmateservices.example/facility-services?applink=true";
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(showServicesUrl));
                                // Opens the services page outside this WebView through an
                                // ACTION_VIEW intent.
                                startActivity(intent);
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                    view.loadUrl(baseURL + "/schedule?locale=" + localeLanguage);

                } else if (url.toLowerCase().contains(gettingOutContactForm) && !url.toLowerCase().contains(gettingOutContactFormExtraParam)) {
                    view.stopLoading();
                    String formattedUrl = url + String.format((url.contains("?") ? "&" : "?") + "%s=%s&%s=%s&%s=%s",
                            "devicemodel", Build.MODEL,
                            "appversion", "5.0.0",
                            gettingOutContactFormExtraParam, String.valueOf(Build.VERSION.SDK_INT));
                    view.loadUrl(formattedUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + request.getUrl());
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Reloads the deep-link URL once if a different page finished first, then clears
                // it so later page loads do not trigger it again.
                if (pendingUrl != null && !pendingUrl.equalsIgnoreCase(webViewComponent.getUrl())) {
                    webViewComponent.loadUrl(pendingUrl);
                    pendingUrl = null;
                }

                if (url.toLowerCase().contains(gettingOutContactFormConfirmation)) {
                    // Waits five seconds on the confirmation page, then returns to baseURL.
                    new Handler(getMainLooper()).postDelayed(() -> {
                        view.loadUrl(baseURL);
                    }, 5000);
                }
            }
        });

        // Every page loaded in this WebView can call the interface object under this name.
        webViewComponent.addJavascriptInterface(new TelmateJSInterface(this), TELMATE_JS_INTERFACE);

        webViewComponent.setWebChromeClient(new ChromeClient());
    }

    /**
     * Supplies file picking, permission decisions for web pages, and the progress bar.
     */
    public class ChromeClient extends WebChromeClient {

        private static final int PROGRESS_COMPLETE = 100;

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.i(TAG, "ChromeClient");

            // The WebView expects each chooser callback to be answered, so a stale one gets null
            // before it is replaced.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Offers the camera only if some app can take a picture and the image file could be
            // created; otherwise the chooser shows just the content picker.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                File photoFile = null;

                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);

                } catch (IOException ex) {
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {

                    // The authority string must match the FileProvider declared for this app, or
                    // getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                            "com.melvotor.telmate.telmatescheduleandroid.fileprovider",
                            photoFile);

                    mCameraPhotoPath = photoURI.toString();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);

            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;

            if (takePictureIntent != null) {
                intentArray = new Intent[]{ takePictureIntent };
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            // Returning true means this client owns the callback, which onActivityResult answers.
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            Log.d(TAG, "onPermissionRequest asked for the following: ");

            for (String permission : request.getResources()) {
                Log.d(TAG, permission);
            }

            // Only the app's own site and the visit page it opened get the camera and microphone.
            String origin = request.getOrigin().getHost();
            // Grants every requested resource when the origin host equals baseURL's host or the
            // visit host from checkForVideoVisitUrl. visitHost is null until a visit URL loads, so
            // before that only baseURL's host qualifies.
            if (origin != null && (origin.equals(Uri.parse(baseURL).getHost()) || origin.equals(visitHost))) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        @Override
        public void onProgressChanged(final WebView view, final int progress) {
            // Shows the bar when loading starts and it is hidden; at 100 it is hidden again.
            if (progress < PROGRESS_COMPLETE && mProgressBar.getVisibility() == View.GONE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            mProgressBar.setProgress(progress);

            if (progress == PROGRESS_COMPLETE) {
                mProgressBar.setVisibility(View.GONE);

                // Half a second after a page completes, the view scrolls to the top, unless the
                // activity is finishing.
                view.postDelayed(() -> {
                    if (!isFinishing()) {
                        view.pageUp(true);
                    }
                }, 500);
            }
        }

    }


    /**
     * The set depends on the API level. On API 29 it is audio, camera, read storage and write
     * storage (four); on API 34 it is audio, camera and notifications (three).
     */
    private void requestRequiredPermissions() {
        final List<String> permissionsList = new ArrayList<>();

        permissionsList.add(Manifest.permission.RECORD_AUDIO);
        permissionsList.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        String[] permissions = new String[permissionsList.size()];
        permissionsList.toArray(permissions);

        List<String> unmetPermissions = new ArrayList<>();

        // When SDK version is >= 33 we use the API 33 permission launcher ; otherwise the onRequestPermissionsResult is used (deprecated)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Loop through our permissions list check to see if we already have all needed permissions
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    unmetPermissions.add(permission);
                }
            }

            // If we need permissions, ask for them
            if (unmetPermissions.size() != 0) {
                if (multiplePermissionLauncher != null) {
                    // On API 33 and up, if any permission is missing, the whole list is launched,
                    // and the launcher callback from onCreate handles the result.
                    multiplePermissionLauncher.launch(permissions);
                }
            }
        } else {
            // Loop through our permissions list check to see if we already have all needed permissions
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    unmetPermissions.add(permission);
                }
            }

            // If we need permissions, ask for them
            if (unmetPermissions.size() != 0) {
                String[] unmetPermissionsArray = new String[unmetPermissions.size()];
                unmetPermissions.toArray(unmetPermissionsArray);
                // Below API 33 only the missing permissions are requested, and
                // onRequestPermissionsResult handles the result.
                requestPermissions(unmetPermissionsArray, PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean showErrorToast = false;

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            showErrorToast = grantResults.length == 0;

            // Loop through each permission and check if any was denied
            for (int permission : grantResults) {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    showErrorToast = true;
                    break;
                }
            }
        }

        // Called for every request code; other codes pass false, which does nothing.
        showErrorAndFinish(showErrorToast);
    }

    /**
     * With false it does nothing. With true it finishes the activity and shows the toast through
     * the application context, which outlives the activity.
     */
    public void showErrorAndFinish(boolean showErrorToast) {
        if (!showErrorToast) return;

        // Let user know they need to accept permissions to use the app
        // and close the activity

        finish();
        Toast.makeText(getApplicationContext(),
                getString(R.string.permission_error_message), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webViewComponent != null) {
            webViewComponent.destroy();
        }

        // The launcher was registered in onCreate, so it is non-null here.
        multiplePermissionLauncher.unregister();
        multiplePermissionLauncher = null;

        // Asks a manager from the factory to unregister the install listener added in
        // checkForUpdates.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        appUpdateManager.unregisterListener(installStateUpdatedListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a result with no pending callback, go to the default handling.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            // OK with no data means the camera wrote to the prepared file, whose URI is returned;
            // OK with data returns the picked item's URI.
            if (data == null || data.getData() == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = data.getDataString();

                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        // The callback is answered even on cancel, with null, then cleared so the next chooser
        // starts clean.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    /**
     * The name is JPEG_<yyyyMMdd>_<HHmmss>_ plus digits that createTempFile adds, then .jpg, in
     * the app's own external pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Logs every extra, then starts the call screen only when type is the incoming-call value and
     * a payload is present.
     */
    private void checkForIncomingCall(Bundle extras) {
        for (String key : extras.keySet()) {
            Log.i("checkForIncomingCall in extras: ","Key: "+ key +" Value: "+extras.get(key));
        }

        var messageType = extras.getString("type");
        var messagePayload = extras.getString("payload");

        if (messageType != null && messageType.equals("incoming_twilio_call") && messagePayload != null) {
            var incomingCallIntent = new Intent(this, TelmateIncomingCallActivity.class);

            // Parses the JSON payload and copies join_url, decline_url, initiator_name and
            // initiator_image into the call screen's extras.
            var json = new Gson().fromJson(messagePayload, FcmJson.class);

            incomingCallIntent.putExtra(EXTRA_WEB_VIEW_URL, json.join_url);
            incomingCallIntent.putExtra(EXTRA_DECLINE_URL, json.decline_url);
            incomingCallIntent.putExtra(EXTRA_INITIATOR_NAME, json.initiator_name);
            incomingCallIntent.putExtra(EXTRA_INITIATOR_IMAGE, json.initiator_image);

            // NEW_TASK starts the call screen in a new task.
            incomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(incomingCallIntent);
        }
    }

    private void setBackCallback() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Check if we're on a "back page" or not
                webViewComponent.evaluateJavascript("(function() { return document.getElementById('mobile_back'); })();", value -> {
                    // evaluateJavascript returns a JSON string, so a missing mobile_back element
                    // arrives as the text null. In that case the activity restarts from
                    // starterIntent and this instance finishes.
                    if (value.equals("null")) {
                        // This means we're not in a "back page" so return to the start activity
                        startActivity(starterIntent);
                        finish();
                    } else {
                        // This means we're on a "back page" so click the back button
                        webViewComponent.loadUrl("javascript:(function() {document.getElementById('mobile_back').click();})()");
                    }
                });
            }
        });
    }
}

/*
 * Hosts the app's web content in one activity and connects it to ads, push tokens, Facebook and
 * Google sign-in, notifications and a rating dialog. onCreate builds the page through
 * showWebViewPageAndCreateNewAppWebView, then loads the start URL from the launching intent or the
 * config default. An exception outside the inner try blocks replaces the screen with a fatal error
 * page. appWebView is the shared state: lifecycle, back, permission and activity-result callbacks
 * are forwarded to it, and the refresh handler swaps in a new instance that reloads the same URL.
 */
package pl.zentalin.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import pl.selnotia.R;
import pl.zentalin.android.ads.AdMobLoader;
import pl.zentalin.android.config.AppConfig;
import pl.zentalin.android.facebook.FacebookLoginManager;
import pl.zentalin.android.googlelogin.GoogleLoginManager;
import pl.zentalin.android.intent.ActivityLocalBroadcastIntentHandler;
import pl.zentalin.android.intent.AppStartIntentHandler;
import pl.zentalin.android.notification.AppNotificationChannel;
import pl.zentalin.android.rating.AppRatingDialog;
import pl.zentalin.android.webview.AppWebView;
import pl.zentalin.android.webview.MyJavaScriptInterface;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private AdView adView = null;
    private ActivityLocalBroadcastIntentHandler activityLocalBroadcastIntentHandler;
    private AppWebView appWebView;
    private AppConfig appConfig;
    private CallbackManager callbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * onActivityResult passes results with this request code to GoogleLoginManager.
     */
    public static final int RC_SIGN_IN = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built first because the web view, the ad banner and the start-intent handling all read
        // it.
        appConfig = new AppConfig(this);

        try {
            // Runs before anything that uses appWebView; if it throws, the outer catch shows the
            // fatal error page and appWebView may stay null, which the lifecycle callbacks check
            // for.
            showWebViewPageAndCreateNewAppWebView();

            getFirebaseTokenAndSaveInSharedPreferences();

            callbackManager = CallbackManager.Factory.create();
            FacebookLoginManager.registerCallback(callbackManager, appWebView, this);
            // Clears any Facebook session held by the SDK at each creation of the activity.
            LoginManager.getInstance().logOut();

            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(getString(R.string.google_server_client_id))
                    .requestEmail()
                    .build();

            // A failure in start-intent handling is reported and shown as a toast, and then the
            // default URL loads, so a bad intent alone does not lead to the fatal error page.
            try {
                AppStartIntentHandler appStartIntentHandler = new AppStartIntentHandler(this, appConfig);
                appStartIntentHandler.handleStartIntent(this.getIntent());
                // A URL override from the intent takes priority over the config default.
                String url = appStartIntentHandler.getStartUrlOverride() != null ?
                        appStartIntentHandler.getStartUrlOverride() :
                        appConfig.getDefaultStartUrl();
                appWebView.loadUrlAndRequestFocus(url);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                appWebView.loadUrlAndRequestFocus(appConfig.getDefaultStartUrl());
            }

            // Failures here are only reported, so the page stays usable while
            // activityLocalBroadcastIntentHandler or mGoogleSignInClient may remain null.
            try {
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // Created after the first showWebViewPageAndCreateNewAppWebView call, so it
                // receives appWebView here rather than through setAppWebView.
                activityLocalBroadcastIntentHandler = new ActivityLocalBroadcastIntentHandler(this, appWebView);

                AppNotificationChannel.createNotificationChannel(this);

                new AppRatingDialog(this, appConfig, appWebView);

                // Build a GoogleSignInClient with the options specified by gso.
                mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            showWebviewInitializationFailedPage();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            activityLocalBroadcastIntentHandler.registerReceivers();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null when its creation failed in onCreate, as on the fatal error page.
        if (activityLocalBroadcastIntentHandler != null) {
            activityLocalBroadcastIntentHandler.unregisterReceivers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume from two string resources joined with no separator.
        this.setTitle(getString(R.string.app_window_title) + getString(R.string.app_window_title_suffix));
        // Null when onCreate reached the fatal error page before appWebView was created.
        if (appWebView != null) {
            appWebView.onActivityResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appWebView != null) {
            appWebView.onActivityPause();
        }
    }

    @Override
    public void onBackPressed() {
        if ((appWebView != null) && appWebView.canGoBack()) {
            appWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to both the web view and Facebook's callback manager regardless of
        // request code; only RC_SIGN_IN also reaches the Google handler.
        if (appWebView != null) {
            appWebView.onActivityResult(requestCode, resultCode, intent);
        }
        callbackManager.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            GoogleLoginManager.handleSignInResult(task, appWebView, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (appWebView != null) {
            appWebView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Refresh button's click handler.
     */
    public void refreshClickHandler(View view) {
        // Read from the old web view before it is replaced, so the new web view reloads the page
        // that was showing.
        String url = appWebView.getUrl();
        // remove current view
        showWebViewPageAndCreateNewAppWebView();
        appWebView.loadUrlAndRequestFocus(url);
    }

    public void closeAppClickHandler(View view) {
        // Finishes this activity and the activities below it in the task that share its affinity.
        this.finishAffinity();
    }

    /**
     * Loads the WebView screen
     */
    public void showWebViewPageAndCreateNewAppWebView() {
        // Replaces the whole layout, so each call creates a new ad banner, web view and progress
        // bar while reusing the same appConfig.
        setContentView(R.layout.main_webview);
        adView = AdMobLoader.startAdMob(this, findViewById(R.id.content_main), appConfig);
        WebView webView = findViewById(R.id.webview);
        // Receives the banner from this call, which is null when AdMobLoader skips ads for the
        // current language suffix.
        webView.addJavascriptInterface(new MyJavaScriptInterface(this, appConfig, adView), "AndroidJavascriptInterface");
        ProgressBar progressBar = findViewById(R.id.progressbar);
        appWebView = new AppWebView(webView, progressBar, this, appConfig);
        // The Facebook callback posts its result to the web view that is shown now.
        FacebookLoginManager.appWebView = appWebView;
        // Null during the first call from onCreate, because the handler is created later; after a
        // refresh, it is pointed at the new web view.
        if (activityLocalBroadcastIntentHandler != null) {
            activityLocalBroadcastIntentHandler.setAppWebView(appWebView);
        }
    }

    public void getFirebaseTokenAndSaveInSharedPreferences() {
        // The editor is created now but written only when the token task completes, after onCreate
        // has moved on.
        SharedPreferences sharedPref = getSharedPreferences("_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                            return;
                        }

                        String token = task.getResult();
                        editor.putString("firebaseToken", token).apply();
                        FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " Refreshed token");
                        // The field is read when the task completes, so after a refresh the
                        // current web view receives the cookie.
                        appWebView.setAppIdStringAndInstanceIdCookie(token);
                    }
                });
    }

    /**
     * Replaces the whole layout; appWebView keeps pointing at the removed web view until
     * showWebViewPageAndCreateNewAppWebView runs again.
     */
    public void showNoInternetConnectionPage() {
        setContentView(R.layout.no_internet_page);
    }

    /**
     * The message resource is HTML, and LinkMovementMethod makes its links clickable.
     */
    public void showWebviewInitializationFailedPage() {
        setContentView(R.layout.webview_fatal_error_page);

        ((TextView) findViewById(R.id.errorMessageTextView)).setText(htmlStringToObject(getString(R.string.webview_error_message)));
        ((TextView) findViewById(R.id.errorMessageTextView)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Uses the same message resource and link handling as the fatal error page, shown in the SSL
     * error layout.
     */
    public void showSslErrorPage() {
        setContentView(R.layout.ssl_error_page);
        ((TextView) findViewById(R.id.errorMessageTextView)).setText(htmlStringToObject(getString(R.string.webview_error_message)));
        ((TextView) findViewById(R.id.errorMessageTextView)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private Spanned htmlStringToObject(String html) {
        return Html.fromHtml(getString(R.string.webview_error_message), Html.FROM_HTML_MODE_COMPACT);
    }

    public AppWebView getAppWebView() {
        return appWebView;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public GoogleSignInClient getGoogleSignInClient() {
        return mGoogleSignInClient;
    }
}

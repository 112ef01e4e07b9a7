/*
 * Listens on the app-local broadcast manager for the open-URL action and sends each received URL
 * either into the current web view or to the system browser. Broadcasts arrive only between
 * registerReceivers and unregisterReceivers. setAppWebView must be called whenever the web view is
 * replaced, so later URLs reach the new one. Only https URLs load in the app; a refused or failing
 * load is recorded to Crashlytics and not thrown further.
 */
package pl.zentalin.android.intent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import pl.zentalin.android.app.MainActivity;
import pl.zentalin.android.network.SystemBrowser;
import pl.zentalin.android.notification.action.UrlActionIntents;
import pl.zentalin.android.webview.AppWebView;

/**
 * Receives URLs pushed while the activity is started, with the extras that AppStartIntentHandler
 * reads at start.
 */
public class ActivityLocalBroadcastIntentHandler {

    public static final String ACTION_OPEN_URL = "pl.zentalin.android.intent.action.OPEN_URL";

    private final MainActivity activity;

    /**
     * Not final, because setAppWebView replaces it; it is read again on every received broadcast.
     */
    private AppWebView appWebView;

    /**
     * LocalBroadcastManager delivers on the main thread, so handleIntent and the web view call run
     * there.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    public ActivityLocalBroadcastIntentHandler(MainActivity activity, AppWebView appWebView) {
        this.activity = activity;
        this.appWebView = appWebView;
    }

    public void registerReceivers() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(ACTION_OPEN_URL));
    }

    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    public void setAppWebView(AppWebView appWebView) {
        this.appWebView = appWebView;
    }

    private void handleIntent(Intent intent) {
        // When both extras are present, open_url_in_app wins; an intent with neither extra does
        // nothing.
        if (intent.hasExtra("open_url_in_app")) {
            try {
                // ensureUrlIsHttps throws for a null or non-https URL, so such a URL is never
                // loaded. The catch also covers a failure inside the load itself.
                appWebView.loadUrlAndRequestFocus(UrlActionIntents.ensureUrlIsHttps(intent.getStringExtra("open_url_in_app")));
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } else if (intent.hasExtra("open_url_in_browser")) {
            // The browser URL is handed to SystemBrowser as received, with the activity as the
            // context.
            SystemBrowser.openUrl(intent.getStringExtra("open_url_in_browser"), activity);
        }
    }
}

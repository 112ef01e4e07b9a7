/*
 * Inspects the intent that launched the activity and picks a start URL override or a side action.
 * Shared plain text becomes a dictionary search URL. Any other intent is checked for extras that
 * set an HTTPS override or open a URL in the system browser, and non-MAIN actions are also
 * reported to Crashlytics. The caller reads getStartUrlOverride afterwards.
 */
package pl.zentalin.android.intent;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import pl.zentalin.android.analytics.FirebaseAnalyticsWrapper;
import pl.zentalin.android.config.AppConfig;
import pl.zentalin.android.exception.nonfatal.IgnoredUnexpectedStartAppIntent;
import pl.zentalin.android.network.SystemBrowser;
import pl.zentalin.android.notification.action.UrlActionIntents;

public class AppStartIntentHandler {

    private Activity activity;

    private AppConfig appConfig;

    /**
     * Stays null unless one of the handlers sets it; the last intent handled by this instance
     * wins.
     */
    private String startUrlOverride;

    public AppStartIntentHandler(Activity activity, AppConfig appConfig) {
        this.activity = activity;
        this.appConfig = appConfig;
    }

    public void handleStartIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            handleSendTextToAppIntent(intent.getStringExtra(Intent.EXTRA_TEXT));
        } else {
            // Extras are honoured even for unexpected actions. Such an action is only reported,
            // never rejected.
            handleAppMainIntent(intent);

            if (!Intent.ACTION_MAIN.equals(action)) {
                FirebaseCrashlytics.getInstance().recordException(
                        new IgnoredUnexpectedStartAppIntent(intent)
                );
            }
        }
    }

    private void handleAppMainIntent(Intent intent) {
        if (intent.hasExtra("open_url_in_app")) {
            String url = intent.getStringExtra("open_url_in_app");
            try {
                // If ensureUrlIsHttps throws, the override keeps its previous value and the error
                // is recorded.
                this.startUrlOverride = UrlActionIntents.ensureUrlIsHttps(url);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                // Running in finally means the analytics event is logged whether or not the URL
                // was accepted.
                FirebaseAnalyticsWrapper.getInstance(activity).urlOpenedInAppWhenItWasNotActive(url);
            }
        } else if (intent.hasExtra("open_url_in_browser")) {
            String url = intent.getStringExtra("open_url_in_browser");
            try {
                SystemBrowser.openUrl(url, activity);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                // Logged even when opening fails or SystemBrowser finds no handler.
                FirebaseAnalyticsWrapper.getInstance(activity).urlOpenedInSystemBrowserWhenAppWasNotActive(url);
            }
        }
    }

    private void handleSendTextToAppIntent(String textToSend) {
        // The shared text is passed straight to the search URL builder.
        this.startUrlOverride = appConfig.getDictionarySearchUrl(textToSend);
    }

    /** null if no override  */
    public String getStartUrlOverride() {
        return this.startUrlOverride;
    }
}

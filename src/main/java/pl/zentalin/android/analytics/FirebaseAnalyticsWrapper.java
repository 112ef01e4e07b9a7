/*
 * Logs two Firebase Analytics events, one for a URL opened in the app and one for a URL opened in
 * the system browser while the app was not active. Each event carries the URL under the parameter
 * "url". Each getInstance call builds a new wrapper around the library's analytics instance for
 * the given context.
 */
package pl.zentalin.android.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsWrapper {

    private final FirebaseAnalytics firebaseAnalytics;

    private FirebaseAnalyticsWrapper(Context context) {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static FirebaseAnalyticsWrapper getInstance(Context context) {
        return new FirebaseAnalyticsWrapper(context);
    }

    public void urlOpenedInAppWhenItWasNotActive(String url) {
        logUrlEvent("url_opened_in_app_when_not_active", url);
    }

    public void urlOpenedInSystemBrowserWhenAppWasNotActive(String url) {
        logUrlEvent("url_opened_in_browser_when_not_active", url);
    }

    /**
     * Both public methods go through here, so both events carry the same one-entry bundle.
     */
    private void logUrlEvent(String eventName, String url) {
        Bundle params = new Bundle();
        params.putString("url", url);
        firebaseAnalytics.logEvent(eventName, params);
    }
}

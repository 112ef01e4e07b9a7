/*
 * Opens a URL in whatever app handles ACTION_VIEW. When no activity can resolve the intent, it
 * records a Crashlytics exception instead of launching.
 */
package pl.zentalin.android.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SystemBrowser {

    public static void openUrl(String url, Activity activity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Checking resolveActivity first keeps startActivity from throwing
        // ActivityNotFoundException.
        if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(browserIntent);
        } else {
            FirebaseCrashlytics.getInstance().recordException(
                    new RuntimeException("Cannot resolveActivity() to open URL in system browser: " + url)
            );
        }
    }
}

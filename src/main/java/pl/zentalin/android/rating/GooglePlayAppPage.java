package pl.zentalin.android.rating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayAppPage {

    public static void openAppPageInGooglePlay(Activity activity) {
        String appUri = "market://details?id=".concat(activity.getPackageName());
        // Throws ActivityNotFoundException when no app handles market: links.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
    }
}

package pl.zentalin.android.notification.action;

import android.net.Uri;

public class UrlActionIntents {

    /**
     * Returns the url unchanged when its scheme is https; any other url, null included, throws.
     */
    public static String ensureUrlIsHttps(String url) {
        if (url == null || !"https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
            throw new IllegalArgumentException("Refusing a URL that is not https: " + url);
        }
        return url;
    }
}

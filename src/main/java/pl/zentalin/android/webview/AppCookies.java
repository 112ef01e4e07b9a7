/*
 * Sets up cookie handling for one WebView through the global CookieManager. The constructor turns
 * on first-party and third-party cookies, setCookie stores one cookie for a URL, and flushCookies
 * writes the cookie store out. The resume, pause and flush methods choose between
 * CookieSyncManager and CookieManager through one private check.
 */
package pl.zentalin.android.webview;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import pl.zentalin.android.app.MainActivity;

class AppCookies {

    private final MainActivity parentActivity;

    public AppCookies(MainActivity parentActivity, WebView webView) {
        this.parentActivity = parentActivity;
        CookieManager.getInstance().setAcceptCookie(true);


        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // CookieSyncManager.getInstance in the sync methods needs createInstance to have run
        // first, so both sit behind the same check.
        if (useDeprecatedCookieSyncManager()) {
            CookieSyncManager.createInstance(parentActivity);
        }

    }

    public void setCookie(String urlWithoutTrailingSlash, String cookieString) {
        CookieManager.getInstance().setCookie(urlWithoutTrailingSlash, cookieString);
    }

    public void startSyncOnActivityResume() {
        if (useDeprecatedCookieSyncManager()) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    public void stopSyncOnActivityPause() {
        if (useDeprecatedCookieSyncManager()) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    public void flushCookies() {
        if (useDeprecatedCookieSyncManager()) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    private boolean useDeprecatedCookieSyncManager() {
        return false;
    }
}

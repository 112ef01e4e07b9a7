/*
 * Exposes four methods to page JavaScript through @JavascriptInterface: one hides ads, one shows
 * the soft keyboard over the app's WebView, and two start Facebook or Google login through the
 * activity. These methods are called on a WebView background thread, not the UI thread.
 */
package pl.zentalin.android.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import com.google.android.gms.ads.AdView;

import pl.zentalin.android.app.MainActivity;
import pl.zentalin.android.config.AppConfig;
import pl.zentalin.android.facebook.FacebookLoginManager;
import pl.zentalin.android.googlelogin.GoogleLoginManager;

public class MyJavaScriptInterface {

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour.
     */
    final static long TURN_OFF_AD_MOB_TIME = 1000 * 60 * 60;

    MainActivity mContext;

    AppConfig appConfig;

    AdView adView;

    /**
     * Instantiate the interface and set the context
     */
    public MyJavaScriptInterface(MainActivity c, AppConfig appConfig, AdView adView) {
        mContext = c;
        this.appConfig = appConfig;
        this.adView = adView;
    }

    /**
     * Hides AdMob ads for a set time unless they are already hidden
     */
    @JavascriptInterface
    public void hideAdMobAds() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ads", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The stored deadline is 0 when never set. While it is still in the future, calls return
        // without extending it. For example, a call at time T stores T + 3,600,000, a call at T +
        // 10 min changes nothing, and a call at T + 61 min sets a new deadline.
        long hideAdMobTo = sharedPreferences.getLong("hide_ad_mob_ads", 0L);
        if (hideAdMobTo != 0 && hideAdMobTo >= System.currentTimeMillis()) return;

        editor.putLong("hide_ad_mob_ads", System.currentTimeMillis() + TURN_OFF_AD_MOB_TIME);

        // apply writes the preference in the background without blocking the caller.
        editor.apply();
    }

    @JavascriptInterface
    public void showKeyboard() {
        // Any exception is swallowed, so a failed call returns quietly to the page.
        try {
            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mContext.getAppWebView().getWebView(), 0);
        } catch (Exception e) {
            //ignore
        }
    }

    @JavascriptInterface
    public void logInWithFacebook() {
        FacebookLoginManager.loginWithFacebook(mContext);
    }

    @JavascriptInterface
    public void logInWithGoogle(String token) {
        // The token from the page is passed to the Google login manager unchanged.
        GoogleLoginManager.loginWithGoogle(mContext, token);
    }
}

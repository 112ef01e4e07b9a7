/*
 * Checks one plain start of MainActivity: the URL loaded in the web view, the appIdString and
 * firebaseInstanceToken cookies for each configured cookie URL, the window title, and that web
 * contents debugging was switched off. A shadow records the static debugging switch so the value
 * set can be asserted.
 */
package pl.zentalin.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DebuggingRecordingWebView.class)
public class MainActivityTest {

    /** Robolectric's web view ignores setWebContentsDebuggingEnabled: this one records it. */
    @Implements(WebView.class)
    public static class DebuggingRecordingWebView extends ShadowWebView {
        /**
         * Static because the switch on WebView is static. It stays null until the activity sets
         * it, and a null would throw when the assertion unboxes it.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    public void startLoadsStartUrlSetsCookiesAndShowsTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The start URL is the start domain resource followed by the start path resource.
        assertEquals(activity.getString(pl.selnotia.R.string.app_start_domain) + activity.getString(pl.selnotia.R.string.app_start_path),
                shadowOf(activity.getAppWebView().getWebView()).getLastLoadedUrl());
        // The token is read from the preferences file named "_"; a null there would match the text
        // firebaseInstanceToken=null.
        String token = activity.getSharedPreferences("_", Context.MODE_PRIVATE).getString("firebaseToken", null);
        for (String url : activity.getAppConfig().getAppCookieUrls()) {
            String cookies = CookieManager.getInstance().getCookie(url);
            // Each cookie assertion shows the full cookie string when it fails.
            assertTrue(cookies, cookies.contains("appIdString=" + activity.getAppConfig().getAppIdString()));
            assertTrue(cookies, cookies.contains("firebaseInstanceToken=" + token));
        }
        assertEquals("Dictionary – English", activity.getTitle().toString());
        assertFalse("a release build allows no web contents debugging", DebuggingRecordingWebView.debugging);
    }
}

package pl.zentalin.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsStartUrlSetsCookiesAndShowsTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(pl.selnotia.R.string.app_start_domain) + activity.getString(pl.selnotia.R.string.app_start_path),
                shadowOf(activity.getAppWebView().getWebView()).getLastLoadedUrl());
        String token = activity.getSharedPreferences("_", Context.MODE_PRIVATE).getString("firebaseToken", null);
        for (String url : activity.getAppConfig().getAppCookieUrls()) {
            String cookies = CookieManager.getInstance().getCookie(url);
            assertTrue(cookies, cookies.contains("appIdString=" + activity.getAppConfig().getAppIdString()));
            assertTrue(cookies, cookies.contains("firebaseInstanceToken=" + token));
        }
        assertEquals("Dictionary – English", activity.getTitle().toString());
    }
}

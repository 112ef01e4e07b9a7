/*
 * Covers how MainActivity handles the intent it starts with and the URLs pushed to it later over
 * the local broadcast action. Shared text becomes a dictionary search, open_url_in_app loads an
 * https URL in the web view, and open_url_in_browser starts the device browser. Each outcome is
 * checked through the loaded URL, the started activities, and log lines under the
 * FirebaseAnalytics and FirebaseCrashlytics tags. start idles the main looper, so work done at
 * start has finished before any assertion.
 */
package pl.zentalin.android.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import pl.selnotia.R;
import pl.zentalin.android.exception.nonfatal.IgnoredUnexpectedStartAppIntent;
import pl.zentalin.android.intent.ActivityLocalBroadcastIntentHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start intents and URLs pushed while the app runs; the notification channel made at start. */
@RunWith(RobolectricTestRunner.class)
public class StartIntentsTest {

    /**
     * An https URL, so it passes UrlActionIntents.ensureUrlIsHttps.
     */
    private static final String NEWS = "https://dictionary.example.com/news";

    private MainActivity activity;

    @Before
    public void deviceHasABrowser() {
        ComponentName browser = new ComponentName("device.browser", "device.browser.Browser");
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addCategory(Intent.CATEGORY_DEFAULT);
        webLinks.addDataScheme("https");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, webLinks);
    }

    /**
     * Returns the controller so a test can drive later lifecycle steps; it also sets the field
     * that the other helpers read.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        return controller;
    }

    private String loaded() {
        return shadowOf(activity.getAppWebView().getWebView()).getLastLoadedUrl();
    }

    private String defaultStartUrl() {
        return activity.getString(R.string.app_start_domain) + activity.getString(R.string.app_start_path);
    }

    /**
     * True when any line logged under the tag contains the text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sharedTextIsLookedUpInTheDictionary() {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "house"));
        // The shared text is appended to the start domain followed by the search path.
        assertEquals(activity.getString(R.string.app_start_domain) + activity.getString(R.string.dictionary_search_url) + "house", loaded());
    }

    @Test
    public void notificationUrlOpensInTheAppWhenHttpsAndIsLogged() {
        start(new Intent(Intent.ACTION_MAIN).putExtra("open_url_in_app", NEWS));
        assertEquals(NEWS, loaded());
        // The analytics line is expected as the event name, a space, then url= and the URL.
        assertTrue(logged("FirebaseAnalytics", "url_opened_in_app_when_not_active url=" + NEWS));
    }

    @Test
    public void notificationUrlThatIsNotHttpsIsRefusedForTheStartPage() {
        // The URL is http, so ensureUrlIsHttps throws IllegalArgumentException. The start page
        // loads instead and the exception is recorded, yet the analytics event is still logged
        // with the refused URL.
        start(new Intent(Intent.ACTION_MAIN).putExtra("open_url_in_app", "http://dictionary.example.com/news"));
        assertEquals(defaultStartUrl(), loaded());
        assertTrue(logged("FirebaseCrashlytics", "IllegalArgumentException"));
        assertTrue(logged("FirebaseAnalytics", "url_opened_in_app_when_not_active url=http://dictionary.example.com/news"));
    }

    @Test
    public void notificationUrlForTheBrowserOpensItThereAndTheAppShowsItsStartPage() {
        start(new Intent(Intent.ACTION_MAIN).putExtra("open_url_in_browser", NEWS));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(NEWS, browser.getDataString());
        // The app still shows its own start page.
        assertEquals(defaultStartUrl(), loaded());
        assertTrue(logged("FirebaseAnalytics", "url_opened_in_browser_when_not_active url=" + NEWS));
    }

    @Test
    public void unexpectedStartIntentIsReportedAndStillHandled() {
        // ACTION_VIEW is not an expected start action, so the intent is reported as
        // IgnoredUnexpectedStartAppIntent, yet its URL still loads.
        start(new Intent(Intent.ACTION_VIEW).putExtra("open_url_in_app", NEWS));
        assertEquals(NEWS, loaded());
        assertTrue(logged("FirebaseCrashlytics", IgnoredUnexpectedStartAppIntent.class.getName()));
    }

    /**
     * Sends the open-URL action with one extra over the local broadcast manager, then idles so the
     * receiver runs.
     */
    private void push(String extra, String url) {
        Intent pushed = new Intent(ActivityLocalBroadcastIntentHandler.ACTION_OPEN_URL).putExtra(extra, url);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(pushed);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushedUrlOpensInTheCurrentWebViewAlsoAfterRefresh() {
        start(new Intent(Intent.ACTION_MAIN));
        push("open_url_in_app", NEWS);
        assertEquals(NEWS, loaded());

        // refreshClickHandler builds a new web view. Later pushes must reach it, which relies on
        // the handler's setAppWebView being given the new one.
        activity.refreshClickHandler(null);
        WebView rebuilt = activity.getAppWebView().getWebView();
        push("open_url_in_app", NEWS + "/2");
        assertEquals(NEWS + "/2", shadowOf(rebuilt).getLastLoadedUrl());

        // The http push is refused by the https check, so the last loaded URL stays NEWS/2.
        push("open_url_in_app", "http://dictionary.example.com/plain");
        assertEquals(NEWS + "/2", shadowOf(rebuilt).getLastLoadedUrl());
    }

    @Test
    public void pushedBrowserUrlOpensTheBrowserAndNothingArrivesAfterStop() {
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        push("open_url_in_browser", NEWS);
        // getNextStartedActivity removes the entry, so the null check after stop sees only
        // activities started after it.
        assertEquals(NEWS, shadowOf(activity).getNextStartedActivity().getDataString());

        // After pause and stop, pushed URLs must no longer arrive: no browser is started and the
        // start page stays loaded.
        controller.pause().stop();
        push("open_url_in_browser", NEWS);
        push("open_url_in_app", NEWS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(defaultStartUrl(), loaded());
    }

    @Test
    public void startCreatesTheMarketingNotificationChannel() {
        start(new Intent(Intent.ACTION_MAIN));
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.notification_channel_marketing_id));
        assertEquals(activity.getString(R.string.notification_channel_marketing_name), channel.getName().toString());
        assertEquals(activity.getString(R.string.notification_channel_marketing_description), channel.getDescription());
        // The channel has high importance, and its name and description come from string
        // resources.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}

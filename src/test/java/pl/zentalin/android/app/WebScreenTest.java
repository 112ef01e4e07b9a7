/*
 * Tests MainActivity's web screen by calling the WebViewClient, WebChromeClient, download listener
 * and JavaScript interface registered on its web view. Each test then checks started activities,
 * views, preferences and shadows. Small helpers build request, error, SSL and permission objects
 * that record what the activity did with them. Two subclasses change the activity: one makes web
 * view creation throw, and one reports a "de" language suffix. Each test gets a freshly set-up
 * activity and web view from start().
 */
package pl.zentalin.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pl.selnotia.R;
import pl.zentalin.android.ads.AdMobLoader;
import pl.zentalin.android.webview.MyJavaScriptInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web screen, through the clients and the JavaScript interface that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * An https page URL that the client lets load in the web view and that the ad rules treat as a
     * normal page.
     */
    private static final String PAGE = "https://dictionary.example.com/word";

    private MainActivity activity;
    /**
     * The web view present after setup; tests that rebuild it read the new one from the activity.
     */
    private WebView webView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.getAppWebView().getWebView();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private MyJavaScriptInterface page() {
        return (MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidJavascriptInterface");
    }

    /** The button of the page shown instead of the web view: its last view. */
    private TextView pageButton() {
        // The first child of the content frame is the page now shown, and its last child is taken
        // as the button.
        ViewGroup shown = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) shown.getChildAt(shown.getChildCount() - 1);
    }

    @Test
    public void linksGoToTheStoreOrTheIntentFallbackOrStayInTheWebView() {
        // The URL loaded at start, kept to show that some intent links leave the web view alone.
        String start = loaded();
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=org.example.app&hl=en"));
        assertEquals("market://details?id=org.example.app", shadowOf(activity).getNextStartedActivity().getDataString());

        // An intent link with no fallback, and one whose fallback is a market URI, are both
        // consumed without loading anything.
        assertTrue(client().shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertTrue(client().shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=market%3A%2F%2Fx;end"));
        assertEquals(start, loaded());
        // An https fallback is URL-decoded from https%3A%2F%2Fexample.org%2Fscan and loaded in the
        // web view.
        assertTrue(client().shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end"));
        assertEquals("https://example.org/scan", loaded());

        // false lets the web view load the page itself, and no activity is started.
        assertFalse(client().shouldOverrideUrlLoading(webView, PAGE));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadOpensTheFileInAnotherApp() {
        // The downloaded file's URL goes to another app in a view intent.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://dictionary.example.com/list.pdf", "agent", "attachment", "application/pdf", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://dictionary.example.com/list.pdf", view.getDataString());

        // With checkActivities(true), starting an unresolvable activity would throw
        // ActivityNotFoundException. The blob download must neither throw nor start anything.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://dictionary.example.com/1", "agent", "attachment", "text/csv", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInWebHistoryElseEndsTheActivity() {
        // Two history entries allow exactly one step back, so the second back press finishes the
        // activity.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE + "/2");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressFollowsLoadingAndResetsWhenThePageFinishes() {
        ProgressBar progressBar = activity.findViewById(R.id.progressbar);
        // Progress from the chrome client is copied into the bar, and onPageFinished sets it back
        // to zero.
        chrome().onProgressChanged(webView, 60);
        assertEquals(60, progressBar.getProgress());
        client().onPageFinished(webView, PAGE);
        assertEquals(0, progressBar.getProgress());
    }

    @Test
    public void mainFrameErrorShowsNoInternetPageWhoseRefreshReloadsTheShownUrl() {
        // Makes PAGE the shown URL that the refresh will reload.
        webView.loadUrl(PAGE);
        // A main-frame failure replaces the web view, so its id is no longer found.
        client().onReceivedError(webView, request(true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertNull(activity.findViewById(R.id.webview));

        // The refresh builds a new web view, stores it as the activity's current one, and reloads
        // the URL that was shown when the error arrived.
        pageButton().performClick();
        WebView rebuilt = activity.findViewById(R.id.webview);
        assertNotSame(webView, rebuilt);
        assertSame(rebuilt, activity.getAppWebView().getWebView());
        assertEquals(PAGE, shadowOf(rebuilt).getLastLoadedUrl());
    }

    @Test
    public void cacheMissAndSubResourceErrorsKeepTheWebView() {
        // A cache-miss error in the main frame, and a name-resolution error in a sub-resource,
        // both leave the web view in place.
        client().onReceivedError(webView, request(true), error(-1, "net::ERR_CACHE_MISS"));
        client().onReceivedError(webView, request(false), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        assertSame(webView, activity.findViewById(R.id.webview));
    }

    @Test
    public void sslErrorForTheShownUrlShowsSslPageAndEveryOneIsCancelled() {
        // An SSL error for a URL other than the shown one is cancelled, and the web view is kept.
        CancelRecorder otherHandler = new CancelRecorder();
        client().onReceivedSslError(webView, otherHandler, sslError("https://ads.example.org/x"));
        assertTrue(otherHandler.cancelled);
        assertSame(webView, activity.findViewById(R.id.webview));

        CancelRecorder shownHandler = new CancelRecorder();
        // For the shown URL the error is also cancelled, and the error page replaces the web view;
        // its button finishes the activity.
        client().onReceivedSslError(webView, shownHandler, sslError(loaded()));
        assertTrue(shownHandler.cancelled);
        assertErrorMessageShown(activity);

        pageButton().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewFailingToStartShowsFatalErrorPageWhoseCloseEndsTheApp() {
        // Set up without an intent. The overridden method throws during start, and the activity
        // must show the error page instead of failing.
        ActivityController<BrokenWebViewActivity> controller = Robolectric.buildActivity(BrokenWebViewActivity.class).setup();
        activity = controller.get();
        assertErrorMessageShown(activity);

        pageButton().performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    public static class BrokenWebViewActivity extends MainActivity {
        @Override
        public void showWebViewPageAndCreateNewAppWebView() {
            throw new IllegalStateException("no WebView on this device");
        }
    }

    private static void assertErrorMessageShown(MainActivity activity) {
        TextView message = activity.findViewById(R.id.errorMessageTextView);
        // Checked by prefix, so the text after the first sentence may change.
        assertTrue(message.getText().toString().startsWith("The page could not be shown."));
    }

    @Test
    public void fileInputOpensChooserForAnyFileAndHandsThePickedUriToThePage() {
        List<Uri[]> answers = new ArrayList<>();
        // true means the chrome client took the callback, which is answered later.
        assertTrue(chrome().onShowFileChooser(webView, answers::add, null));

        // The started intent is a chooser that wraps ACTION_GET_CONTENT for any MIME type.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("*/*", getContent.getType());

        // A single picked file in the result data reaches the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, answers.get(0));
    }

    @Test
    public void fileChooserHandsOnClipDataNullOnCancelAndAnswersAPendingCallbackFirst() {
        List<Uri[]> answers = new ArrayList<>();
        chrome().onShowFileChooser(webView, answers::add, null);
        // A second request while the first is pending answers the first with null, so the page's
        // earlier callback is not left waiting.
        chrome().onShowFileChooser(webView, answers::add, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // Two URIs in ClipData arrive as a two-element array, in order, for the callback still
        // pending.
        ClipData picked = ClipData.newRawUri("files", Uri.parse("content://files/1"));
        picked.addItem(new ClipData.Item(Uri.parse("content://files/2")));
        Intent multiple = new Intent();
        multiple.setClipData(picked);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, multiple);
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1"), Uri.parse("content://files/2")}, answers.get(1));

        // A third request is answered with null when the chooser is cancelled.
        chrome().onShowFileChooser(webView, answers::add, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void audioCaptureAsksForTheMicrophoneAndIsGrantedWhenAllowed() {
        // Audio capture without RECORD_AUDIO asks for that permission and leaves the request
        // ungranted until the result arrives.
        MediaRequest request = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        assertNull(request.granted);

        // Returning the same request code with a grant grants exactly the audio resource.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, request.granted);
    }

    @Test
    public void microphoneDeniedWhenRefusedGrantedAtOnceWhenAllowedOtherResourcesDenied() {
        MediaRequest refused = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(refused);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A refused permission denies the page's request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.denied);

        MediaRequest camera = new MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Video capture is denied.
        chrome().onPermissionRequest(camera);
        assertTrue(camera.denied);

        // With the permission already held, onPermissionRequest grants audio directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MediaRequest allowed = new MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(allowed);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, allowed.granted);
    }

    @Test
    public void enBuildHasNoBannerAndLoginPagesGetNoAds() {
        RelativeLayout content = activity.findViewById(R.id.content_main);
        // Two children means no banner was added in this flavor.
        assertEquals(2, content.getChildCount());
        // The answer is 1 for a normal page and 0 for a login page, which gets no ads.
        assertEquals(1, AdMobLoader.hideOrShowAdMobLoaderForUrls(PAGE));
        assertEquals(0, AdMobLoader.hideOrShowAdMobLoaderForUrls("https://dictionary.example.com/account/login?next=/"));
    }

    @Test
    public void deBuildShowsTheBannerExceptOnLoginPages() {
        // Rebuilt with the de suffix, so a banner is added as the third child of content_main.
        activity = Robolectric.buildActivity(GermanActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        webView = activity.getAppWebView().getWebView();
        View banner = ((RelativeLayout) activity.findViewById(R.id.content_main)).getChildAt(2);
        // Finishing a login page hides the banner, and finishing a normal page shows it again.
        client().onPageFinished(webView, "https://dictionary.example.com/account/login");
        assertEquals(View.GONE, banner.getVisibility());
        client().onPageFinished(webView, PAGE);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** The "de" flavor: its language suffix string is "de". */
    public static class GermanActivity extends MainActivity {
        /**
         * Built on the first getResources call and reused after that.
         */
        private Resources german;

        @Override
        public Resources getResources() {
            if (german == null) {
                Resources base = super.getResources();
                // Same assets, metrics and configuration as the real resources; only
                // app_id_string_language_suffix answers differently.
                german = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.app_id_string_language_suffix ? "de" : super.getString(id);
                    }
                };
            }
            return german;
        }
    }

    @Test
    public void hideAdMobAdsStartsAnHourWithoutAdsAndDoesNotExtendARunningOne() {
        // The exact time is unknown, so the expiry is bounded by the clock before and after the
        // call. It must be 3600_000 ms, one hour, after some moment during the call.
        long before = System.currentTimeMillis();
        page().hideAdMobAds();
        long hiddenUntil = ads().getLong("hide_ad_mob_ads", 0);
        assertTrue(hiddenUntil >= before + 3600_000L && hiddenUntil <= System.currentTimeMillis() + 3600_000L);
        // While ads are hidden, even a normal page gets 0.
        assertEquals(0, AdMobLoader.hideOrShowAdMobLoaderForUrls(PAGE));

        // An expiry one minute ahead stands for a hide already running; a second call must leave
        // it unchanged.
        long running = System.currentTimeMillis() + 60_000L;
        ads().edit().putLong("hide_ad_mob_ads", running).commit();
        page().hideAdMobAds();
        assertEquals(running, ads().getLong("hide_ad_mob_ads", 0));

        // An expiry in the past makes a normal page get 1 again.
        ads().edit().putLong("hide_ad_mob_ads", System.currentTimeMillis() - 1).commit();
        assertEquals(1, AdMobLoader.hideOrShowAdMobLoaderForUrls(PAGE));
    }

    private android.content.SharedPreferences ads() {
        return activity.getSharedPreferences("ads", Context.MODE_PRIVATE);
    }

    @Test
    public void showKeyboardShowsTheSoftKeyboard() {
        page().showKeyboard();
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    /**
     * A GET request for PAGE with no headers; the caller chooses the main-frame flag.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    /**
     * An untrusted-certificate SSL error for the given URL.
     */
    private static SslError sslError(String url) {
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("site", "issuer", new Date(), new Date()), url);
    }

    /**
     * Records whether cancel was called, instead of cancelling anything.
     */
    private static class CancelRecorder extends SslErrorHandler {
        boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * A permission request for one resource from PAGE that records grant and deny calls; granted
     * stays null until grant is called.
     */
    private static class MediaRequest extends PermissionRequest {
        private final String resource;
        String[] granted;
        boolean denied;

        MediaRequest(String resource) {
            this.resource = resource;
        }

        public Uri getOrigin() { return Uri.parse(PAGE); }
        public String[] getResources() { return new String[]{resource}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }
}

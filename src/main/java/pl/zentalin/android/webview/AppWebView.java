/*
 * Sets up a WebView for the app and routes its events to the host activity. The constructor
 * configures the clients, settings and download handling, then builds AppCookies and writes an app
 * ID cookie and a push token cookie for each configured app URL. File picks and microphone
 * requests are asynchronous: a WebView callback stores a pending callback or PermissionRequest in
 * a field and starts a chooser or permission dialog with a fixed request code. The activity must
 * forward onActivityResult and onRequestPermissionsResult here so the stored object is answered
 * and cleared. It also forwards resume and pause for cookie syncing.
 */
package pl.zentalin.android.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.selnotia.BuildConfig;
import pl.selnotia.R;
import pl.zentalin.android.ads.AdMobLoader;
import pl.zentalin.android.app.MainActivity;
import pl.zentalin.android.config.AppConfig;
import pl.zentalin.android.exception.nonfatal.OnReceivedError;
import pl.zentalin.android.exception.nonfatal.OnReceivedSslError;

public class AppWebView {

    private static final int FILE_CHOOSER_REQUEST_CODE = 51426;
    private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 62415;

    private final String uploadableFileTypes = "*/*";
    private final WebView webView;
    private final ProgressBar progressBar;
    private final MainActivity parentActivity;
    private final AppConfig appConfig;
    private final AppCookies appCookies;
    private ValueCallback<Uri> legacyFileUploadCallback;
    private ValueCallback<Uri[]> fileUploadCallback;
    private PermissionRequest mediaAccessRequest = null;

    public AppWebView(WebView webView, ProgressBar progressBar, MainActivity parentActivity, AppConfig appConfig) {
        this.webView = webView;
        this.progressBar = progressBar;
        this.parentActivity = parentActivity;
        this.appConfig = appConfig;
        configureWebView();
        // setAppIdStringAndInstanceIdCookie below writes through appCookies, so appCookies must
        // exist before that call.
        this.appCookies = new AppCookies(parentActivity, webView);
        // The token is read from the preferences file "_"; when none is stored, the empty default
        // is used and the token cookie gets an empty value.
        final String firebaseToken = parentActivity.getSharedPreferences("_", Context.MODE_PRIVATE).getString("firebaseToken", "");
        setAppIdStringAndInstanceIdCookie(firebaseToken);

    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView() {
        // Remote inspection of the web content is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // After each page load, ad visibility is set for the new URL, the progress bar
                // goes back to 0 and cookies the page set are written to storage.
                AdMobLoader.hideOrShowAdMobLoaderForUrls(url);
                progressBar.setProgress(0);
                appCookies.flushCookies();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("https://play.google.com/store/apps/details?id")) {
                        Pattern pattern = Pattern.compile("id=([\\w\\.]*)");
                        Matcher matcher = pattern.matcher(url);

                        if (matcher.find()) {
                            String appId = matcher.group(1);
                            if (appId != null) {
                                String appUri = "market://details?id=".concat(appId);
                                parentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
                // For intent: URLs, a browser_fallback_url with an http or https scheme is loaded
                // in this WebView. True is returned even when parsing fails or there is no
                // fallback, so the WebView never tries to load the intent URL itself.
                if (url.startsWith("intent")) {
                    try {
                        Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        String fallback = i.getStringExtra("browser_fallback_url");
                        if (fallback != null && isWebUrl(fallback)) {
                            loadUrlAndRequestFocus(fallback);
                        }

                        return true;

                    } catch (Exception e) {
                        return true;
                    }
                }
                // False lets the WebView load every other URL itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // API 22 and older
                FirebaseCrashlytics.getInstance().recordException(new OnReceivedError(failingUrl, errorCode, description, "showing no internet connection page (API 22 and older)"));
                // This overload gets no request object to inspect, so every error it reports is
                // recorded and the no-connection page is shown.
                parentActivity.showNoInternetConnectionPage();
            }

            @Override
            public void onReceivedError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceError error) {
                // API 23 and newer
                if (request.isForMainFrame() && !isCacheMissError(error.getErrorCode(), error.getDescription())) {
                    FirebaseCrashlytics.getInstance().recordException(new OnReceivedError(request, error, "showing no internet connection page (API 23+)"));
                    parentActivity.showNoInternetConnectionPage();
                } else {
                    FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " " + request.getUrl() + " - " + error.getErrorCode() + " " + error.getDescription() + " - ignoring (API 23+), isForMainFrame=" + (request.isForMainFrame() ? "true" : "false") + ", method=" + request.getMethod());
                }
            }

            private boolean isWebUrl(String url) {
                String scheme = Uri.parse(url).getScheme();
                return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            }

            private boolean isCacheMissError(int errorCode, CharSequence description) {
                // Both conditions must hold: code ERROR_UNKNOWN and a description containing
                // "net::ERR_CACHE_MISS".
                return errorCode == ERROR_UNKNOWN && description.toString().contains("net::ERR_CACHE_MISS");
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The error page is shown only when the failing URL equals the page URL exactly.
                // For example, a failing image on a page at another address is only recorded.
                boolean errorForUrl = error.getUrl().equals(view.getUrl());
                if (errorForUrl) {
                    FirebaseCrashlytics.getInstance().recordException(new OnReceivedSslError(error, "showing SSL error page"));
                    parentActivity.showSslErrorPage();
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new OnReceivedSslError(error, "cancelling request without showing SSL error page"));
                }
                // The request is cancelled in both branches, so no load continues after an SSL
                // error.
                handler.cancel();
            }
        });
        // A max of 100 matches the 0 to 100 range that onProgressChanged reports.
        progressBar.setMax(100);
        webView.setWebChromeClient(new WebChromeClient() {

            /**
             * Page loading progress
             */
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            /**
             * Legacy file select callback
             */
            public void openFileChooser(ValueCallback<Uri> filePathCallback) {
                // All three legacy overloads end in openFileInput with the single-URI callback and
                // multi-select off.
                openFileChooser(filePathCallback, null);
            }

            /**
             * Legacy file select callback with accept type
             */
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
                openFileChooser(filePathCallback, acceptType, null);
            }

            /**
             * Legacy file select callback with accept type and capture
             */
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                openFileInput(filePathCallback, null, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true takes ownership of filePathCallback. The WebView then waits for
                // onReceiveValue on it, which openFileInput or onActivityResult must call.
                openFileInput(null, filePathCallback, false);
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only requests that include audio capture are kept; any other request, such as
                // video only, is denied outright. A kept request is granted audio capture alone.
                // If the app lacks RECORD_AUDIO, the answer waits for onRequestPermissionsResult.
                if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    mediaAccessRequest = request;
                    if (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(parentActivity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST_CODE);
                    } else {
                        grantMicrophoneAccess();
                    }
                } else {
                    request.deny();
                }
            }
        });

        webView.setBackgroundColor(Color.parseColor("#ffffff"));
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // Page media may start playing without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        // A wide viewport makes the page's viewport meta tag apply. With overview mode off, pages
        // are not zoomed out to fit the screen width.
        webSettings.setUseWideViewPort(true);
        // DOM storage gives pages localStorage and sessionStorage.
        webSettings.setDomStorageEnabled(true);

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whichever app handles the URL. If none does, the
                // exception is recorded and nothing else happens.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    parentActivity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Any callback still waiting from an earlier chooser is answered with null before being
     * replaced, because the WebView waits for an answer on each callback it hands out. The result
     * arrives through onActivityResult with FILE_CHOOSER_REQUEST_CODE. If parentActivity is null,
     * the callbacks are stored but no chooser starts.
     */
    protected void openFileInput(ValueCallback<Uri> filePathCallback, ValueCallback<Uri[]> fileUploadCallback, boolean allowMultiple) {
        if (legacyFileUploadCallback != null) {
            legacyFileUploadCallback.onReceiveValue(null);
        }
        legacyFileUploadCallback = filePathCallback;

        if (this.fileUploadCallback != null) {
            this.fileUploadCallback.onReceiveValue(null);
        }
        this.fileUploadCallback = fileUploadCallback;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if (allowMultiple) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        i.setType(uploadableFileTypes);
        if (parentActivity != null) {
            parentActivity.startActivityForResult(Intent.createChooser(i, getFileUploadPromptLabel()), FILE_CHOOSER_REQUEST_CODE);
        }
    }

    private String getFileUploadPromptLabel() {
        return parentActivity.getString(R.string.choose_file);
    }

    /**
     * A pending legacy callback takes precedence and receives the single data URI.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // A successful result without data is answered with null, as a cancel is.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (legacyFileUploadCallback != null) {
                    legacyFileUploadCallback.onReceiveValue(data.getData());
                    legacyFileUploadCallback = null;
                } else if (fileUploadCallback != null) {
                    Uri selectedFileUri[] = null;
                    try {
                        // A single pick arrives as the data string; a multi-pick arrives as
                        // ClipData. For example, ClipData with 3 items gives a 3-element array. If
                        // neither is present, the array stays null and the page gets the same
                        // answer as a cancel.
                        if (data.getDataString() != null) {
                            selectedFileUri = new Uri[]{Uri.parse(data.getDataString())};
                        } else {
                            if (data.getClipData() != null) {
                                final int numSelectedFiles = data.getClipData().getItemCount();
                                selectedFileUri = new Uri[numSelectedFiles];
                                for (int i = 0; i < numSelectedFiles; i++) {
                                    selectedFileUri[i] = data.getClipData().getItemAt(i).getUri();
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        //ignore
                    }
                    fileUploadCallback.onReceiveValue(selectedFileUri);
                    // Each callback is cleared after its one answer, so a later chooser does not
                    // answer it again.
                    fileUploadCallback = null;
                }

            } else {
                if (legacyFileUploadCallback != null) {
                    legacyFileUploadCallback.onReceiveValue(null);
                    legacyFileUploadCallback = null;
                } else if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                    fileUploadCallback = null;
                }
            }
        }
    }

    /**
     * The token is stored in appConfig, then both cookies are set for every app cookie URL with a
     * domain made from the host's last two labels, so they reach every subdomain. For example,
     * host "app.example.com" gives groups "example" and "com", so the cookies end with ";
     * domain=.example.com". A host without a dot, such as "localhost", does not match, and no
     * cookie is set for that URL.
     */
    public void setAppIdStringAndInstanceIdCookie(String firebaseToken) {
        appConfig.setFirebaseToken(firebaseToken);
        String appIdStringCookie = "appIdString=" + appConfig.getAppIdString() + "; domain=";
        String firebaseTokenCookie = "firebaseInstanceToken=" + firebaseToken + "; domain=";
        for (String appUrlWithoutTrailingSlash : appConfig.getAppCookieUrls()) {
            try {
                URI appUri = new URI(appUrlWithoutTrailingSlash);
                String appDomain = appUri.getHost();
                // The second-to-last label may have 1 to 40 characters and the last 1 to 10; a
                // trailing dot on the host is allowed.
                Pattern pattern = Pattern.compile("^(.*\\.)?([^\\.]{1,40})\\.([^\\.]{1,10})\\.?$");
                Matcher matcher = pattern.matcher(appDomain);

                if (matcher.find()) {
                    String cookieDomain = "." + matcher.group(2) + "." + matcher.group(3);

                    appCookies.setCookie(appUrlWithoutTrailingSlash, appIdStringCookie + cookieDomain);
                    appCookies.setCookie(appUrlWithoutTrailingSlash, firebaseTokenCookie + cookieDomain);
                }
            } catch (URISyntaxException e) {
                // A URL that cannot be parsed is skipped, and the loop goes on to the next one.
                e.printStackTrace();
            }
        }
    }

    public void loadUrlAndRequestFocus(String url) {
        webView.loadUrl(url);
        requestFocusOnWebView();
    }

    public void loadUrlWithPostDataAndRequestFocus(String url, byte[] postData) {
        try {
            URL currentUrlObject = new URL(webView.getUrl());

            webView.postUrl(
                currentUrlObject.getProtocol() +
                "://" +
                currentUrlObject.getHost() +
                url,
                postData
            );
            requestFocusOnWebView();
        } catch (MalformedURLException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    private void requestFocusOnWebView() {
        // Focus moves into the web content so it receives keyboard input.
        webView.requestFocus(View.FOCUS_DOWN);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void onActivityResume() {
        appCookies.startSyncOnActivityResume();
    }

    public void onActivityPause() {
        appCookies.stopSyncOnActivityPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes belong to other code and are ignored.
        if (requestCode != RECORD_AUDIO_PERMISSION_REQUEST_CODE) return;

        List<String> permissionList = Arrays.asList(permissions);
        if (!permissionList.contains(Manifest.permission.RECORD_AUDIO)) return;

        // The grant result is read at the same index as RECORD_AUDIO in permissions. For example,
        // permissions ["android.permission.RECORD_AUDIO"] with grantResults [PERMISSION_GRANTED]
        // grants access. An empty result, as from a cancelled dialog, returns early above and
        // leaves the stored request unanswered.
        int permissionIndex = permissionList.indexOf(Manifest.permission.RECORD_AUDIO);
        int permissionStatus = grantResults[permissionIndex];
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            grantMicrophoneAccess();
        } else {
            denyMicrophoneAccess();
        }
    }

    private void grantMicrophoneAccess() {
        // The stored request is answered once and then cleared; the null check makes any later
        // grant or deny a no-op.
        if (mediaAccessRequest == null) return;
        mediaAccessRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        mediaAccessRequest = null;
    }

    private void denyMicrophoneAccess() {
        if (mediaAccessRequest == null) return;
        mediaAccessRequest.deny();
        mediaAccessRequest = null;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getUrl() {
        return webView.getUrl();
    }
}

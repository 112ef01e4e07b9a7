/*
 * Connects the Facebook SDK login flow to the in-app web view. registerCallback stores the web
 * view and context in static fields and installs a callback; loginWithFacebook then starts a fresh
 * login. On success, the access token is URL-encoded and POSTed to the login URL taken from
 * resources, and errors go to Crashlytics. registerCallback must run before loginWithFacebook, or
 * results have no web view to reach.
 */
package pl.zentalin.android.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import pl.selnotia.R;
import pl.zentalin.android.webview.AppWebView;

public class FacebookLoginManager {

    /**
     * Static so the anonymous callback can read it later. Each call to registerCallback replaces
     * both static fields.
     */
    public static AppWebView appWebView;

    public static Context mContext;

    public static void registerCallback(CallbackManager callbackManager, AppWebView uiAppWebView, final Context context) {
        FacebookLoginManager.appWebView = uiAppWebView;
        FacebookLoginManager.mContext = context;

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        try {
                            // The token is form-encoded as UTF-8 so that characters like '+' or
                            // '=' survive in the POST body.
                            String postData = "facebookAccessToken=" + URLEncoder.encode(
                                    loginResult.getAccessToken().getToken(), "UTF-8"
                            );

                            appWebView.loadUrlWithPostDataAndRequestFocus(
                                    mContext.getString(R.string.facebook_login_url),
                                    postData.getBytes()
                            );
                        } catch (UnsupportedEncodingException e) {
                            // URLEncoder.encode with a charset name declares this checked
                            // exception.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                });
    }

    public static void loginWithFacebook(Activity activity) {
        // Logging out first makes the SDK run a new login instead of reusing the cached session.
        LoginManager.getInstance().logOut();

        /* make the API call */
        LoginManager.getInstance().logInWithReadPermissions(
                activity,
                Arrays.asList("public_profile", "email")
        );
    }

}

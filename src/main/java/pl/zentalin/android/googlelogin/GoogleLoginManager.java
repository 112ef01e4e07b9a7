/*
 * Runs Google sign-in and hands the result to the web view. loginWithGoogle saves a state value
 * statically, signs out any existing account, then launches the sign-in intent with
 * MainActivity.RC_SIGN_IN. handleSignInResult then POSTs the state, the server auth code and a
 * hashed app identifier to the Google login URL. The hash combines the AppConfig id string, a
 * fixed salt and the Firebase token.
 */
package pl.zentalin.android.googlelogin;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.selnotia.R;
import pl.zentalin.android.app.MainActivity;
import pl.zentalin.android.webview.AppWebView;

public class GoogleLoginManager {

    private static final String salt = "SALT_PLACEHOLDER";

    /**
     * loginWithGoogle sets this and handleSignInResult reads it, so the two calls pair up. A
     * second login before a result arrives overwrites the value.
     */
    private static String state;

    public static void handleSignInResult(Task<GoogleSignInAccount> task,
                                          AppWebView appWebView, MainActivity activity) {
        try {
            // getResult with ApiException.class rethrows a failed sign-in as that checked
            // exception, which the catch below records.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            String postData = "appIdentifier=" + URLEncoder.encode(getAppIdentifierHash(activity), "UTF-8")
                    + "&state=" + URLEncoder.encode(GoogleLoginManager.state, "UTF-8")
                    + "&serverAuthCode=" + URLEncoder.encode(account.getServerAuthCode(), "UTF-8");

            appWebView.loadUrlWithPostDataAndRequestFocus(activity.getString(R.string.google_login_url), postData.getBytes());
        } catch (ApiException | UnsupportedEncodingException e) {
            FirebaseCrashlytics.getInstance().log("Błąd logowania Google");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * The request code RC_SIGN_IN is the one that the activity uses to route the result back
     * to handleSignInResult.
     */
    public static void loginWithGoogle(final MainActivity activity, String state) {
        GoogleLoginManager.state = state;

        // A previously signed-in account is signed out first, so the sign-in intent opens only
        // after signOut completes.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            /* sign out, to connect anew once login attempt is initiated */
            activity.getGoogleSignInClient().signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Intent signInIntent = activity.getGoogleSignInClient().getSignInIntent();
                    activity.startActivityForResult(signInIntent, MainActivity.RC_SIGN_IN);
                }
            });
        } else {
            /* perform sign in flow instantly since no account is signed in */
            Intent signInIntent = activity.getGoogleSignInClient().getSignInIntent();
            activity.startActivityForResult(signInIntent, MainActivity.RC_SIGN_IN);
        }
    }

    private static String getAppIdentifierHash(MainActivity activity) {
        // String concatenation turns a null Firebase token into the text "null" inside the hash
        // input.
        String hashInput = (
            activity.getAppConfig().getAppIdString() + salt + activity.getAppConfig().getFirebaseToken()
        );

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            // When SHA-512 is unavailable, this fixed string is sent in place of the hash.
            return "404";
        }

        messageDigest.update(hashInput.getBytes());
        // A 64-byte digest encodes to 88 Base64 characters, with a line break after 76.
        // substring(1, 41) keeps 40 of them, starting at index 1. Replacing '+' and '/' with '-'
        // and '_' makes the value safe in URLs.
        return Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT).substring(1, 40+1)
                .replace("+", "-")
                .replace("/", "_");
    }
}

/*
 * Drives the login flows and the rating prompt through MainActivity under Robolectric. Each login
 * test calls the page's JavaScript interface, answers the activity-for-result that it started, and
 * then reads what the web view posted or what was logged. A shadow records postUrl, and failures
 * show up as log lines under the FirebaseCrashlytics tag. The rating tests relaunch the activity
 * several times and read the latest alert dialog, so preferences written by one launch carry into
 * the next within a test.
 */
package pl.zentalin.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import pl.selnotia.R;
import pl.zentalin.android.webview.MyJavaScriptInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook and Google login through the stand-ins, and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginAndRatingTest.PostRecordingWebView.class)
public class LoginAndRatingTest {

    /** Robolectric's web view does not record postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Last posted URL, and its body decoded as UTF-8. Both stay null until postUrl runs, so a
         * null proves nothing was posted.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /**
     * Some tests replace it with launch(); page, posted and answer always read whichever activity
     * is current.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // Each test starts from a freshly launched activity.
        activity = launch();
        // Forgets an account that an earlier test's sign-in left remembered in the stand-in.
        activity.getGoogleSignInClient().signOut();
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Runs main-looper tasks queued during setup before a test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MyJavaScriptInterface page() {
        // Gets the object registered as AndroidJavascriptInterface, so tests call the same methods
        // that page JavaScript would.
        return (MyJavaScriptInterface) shadowOf(activity.getAppWebView().getWebView()).getJavascriptInterface("AndroidJavascriptInterface");
    }

    private PostRecordingWebView posted() {
        return Shadow.extract(activity.getAppWebView().getWebView());
    }

    /**
     * Checks that the next activity-for-result has the expected action, feeds it the given result
     * and idles so the activity's result handling runs. It returns the request so callers can
     * check its request code. If nothing was started, started is null and the call throws
     * NullPointerException.
     */
    private ShadowActivity.IntentForResult answer(String action, int resultCode, Intent result) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /**
     * True when any log line under the FirebaseCrashlytics tag contains the text; lines logged
     * earlier in the same test count too.
     */
    private static boolean recorded(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void facebookLoginPostsTheEncodedTokenToTheCurrentHost() {
        // After refreshClickHandler(null), the post is expected on the web view the activity holds
        // at that point, which is the one posted() reads.
        activity.refreshClickHandler(null);
        page().logInWithFacebook();
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "EAA+b/c="));

        assertEquals("https://dictionary.example.com" + activity.getString(R.string.facebook_login_url), posted().postedUrl);
        // The token is form-URL-encoded: "EAA+b/c=" becomes EAA%2Bb%2Fc%3D, with + as %2B, / as
        // %2F and = as %3D.
        assertEquals("facebookAccessToken=EAA%2Bb%2Fc%3D", posted().postedData);
    }

    @Test
    public void facebookLoginCancelledPostsNothingAndAnErrorIsRecorded() {
        // A cancel and then an error result arrive in turn, and neither may post.
        page().logInWithFacebook();
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        page().logInWithFacebook();
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "network down"));

        assertNull(posted().postedUrl);
        // The error result is expected in the log as a FacebookException carrying its message.
        assertTrue(recorded("FacebookException: network down"));
    }

    @Test
    public void googleLoginPostsIdentifierStateAndServerAuthCode() {
        page().logInWithGoogle("st 1");
        ShadowActivity.IntentForResult signIn = answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "4/code"));

        // The sign-in was started with the activity's RC_SIGN_IN request code.
        assertEquals(MainActivity.RC_SIGN_IN, signIn.requestCode);
        assertEquals("https://dictionary.example.com" + activity.getString(R.string.google_login_url), posted().postedUrl);
        // appIdentifier must be 40 URL-safe characters. The state "st 1" arrives form-encoded as
        // st+1, and 4/code as 4%2Fcode, with the three parameters in this order. The body is also
        // the failure message.
        assertTrue(posted().postedData, posted().postedData.matches("appIdentifier=[A-Za-z0-9_-]{40}&state=st\\+1&serverAuthCode=4%2Fcode"));
    }

    @Test
    public void googleLoginSignsOutARememberedAccountFirstAndFailuresPostNothing() {
        page().logInWithGoogle("first");
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "4/code"));
        // The first sign-in leaves an account remembered.
        assertTrue(GoogleSignIn.getLastSignedInAccount(activity) != null);
        // Relaunches so the second attempt runs on a new activity while the account is still
        // remembered.
        activity = launch();

        page().logInWithGoogle("second");
        // Lets queued work finish; the test expects the remembered account to be gone before the
        // new sign-in is answered.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        page().logInWithGoogle("third");
        // An OK result that carries only a status code still counts as a failure, and it is
        // recorded as an ApiException with that code.
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7));

        assertNull(posted().postedUrl);
        assertTrue(recorded("ApiException: 7"));
    }

    /**
     * Launches once more and returns the dialog shown within three simulated seconds, or null. A
     * shown dialog must carry the do-you-like-this-app message. Idling and resetting first stop a
     * dialog from the previous launch from being returned.
     */
    private static AlertDialog promptAfterLaunch() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        MainActivity launched = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            assertEquals(launched.getString(R.string.do_you_like_this_app), shadowOf(dialog).getMessage().toString());
        }
        return dialog;
    }

    @Test
    public void ratingPromptFromTheThirdLaunchAndYesOpensTheStorePageForGood() {
        // start() already made the first launch, so these two calls are the second and third
        // launches; only the third shows the prompt.
        assertNull(promptAfterLaunch());
        AlertDialog dialog = promptAfterLaunch();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=pl.selnotia", store.getDataString());
        // After the answer yes, later launches show no prompt.
        assertNull(promptAfterLaunch());
    }

    @Test
    public void ratingPromptRemindMeLaterOrCancelAsksOnceMoreAfterFiveDays() {
        promptAfterLaunch();
        // The third launch shows the prompt, and its negative button is pressed; the fourth launch
        // shows none.
        promptAfterLaunch().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(promptAfterLaunch());

        SharedPreferences rater = activity.getSharedPreferences("apprater", 0);
        // Moving the first-launch time back by five days and one millisecond lets the prompt come
        // back. After a cancel, it does not come back.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(5).toMillis() - 1).commit();
        promptAfterLaunch().cancel();
        assertNull(promptAfterLaunch());
    }
}

/*
 * Decides at construction whether to ask the user to rate the app, keeping counters in the
 * "apprater" preferences file. Each construction counts one launch and records the first-launch
 * time once. From the third launch, and once enough time has passed since first launch, a
 * yes/remind-later dialog is posted three seconds later. Answers raise a skip count that delays
 * the next prompt or, after "yes", stops prompting.
 */
package pl.zentalin.android.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

import pl.selnotia.R;
import pl.zentalin.android.config.AppConfig;
import pl.zentalin.android.webview.AppWebView;

public class AppRatingDialog {

    private final Activity context;

    private final AppConfig appConfig;

    private final AppWebView appWebView;

    /**
     * A prompt is considered only while skipped_count is below this value, so two skips end
     * prompting.
     */
    private final static int ALLOWED_SKIPS = 2;

    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    private final static int DELAY_SECONDS_AFTER_LAUNCH = 3;

    private final static int DAYS_TO_WAIT_IF_USER_TEMPORARILY_SKIPS = 5;


    /**
     * When true, it bypasses the time check only; the launch and skip limits still apply.
     */
    private final boolean askAboutRatingEveryTimeForDebugging = false;


    /**
     * A snapshot read in the constructor. The button handlers write this value plus an increment,
     * not a fresh read.
     */
    private long skippedCount = 0L;


    public AppRatingDialog(Activity context, AppConfig appConfig, AppWebView appWebView) {
        this.context = context;
        this.appConfig = appConfig;
        this.appWebView = appWebView;

        SharedPreferences prefs = context.getSharedPreferences(
                "apprater",
                Activity.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        // Get date of first launch
        long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", dateFirstLaunch);
        }

        // Launch count and first-launch time are saved before the decision below, so they persist
        // even when no dialog appears.
        editor.apply();

        skippedCount = prefs.getLong("skipped_count", 0L);

        // Yes adds 100, so the prompt never shows again; remind-me-later or cancel adds 1 and
        // allows one more prompt.
        if (skippedCount < ALLOWED_SKIPS) {
            // Wait at least n days before opening

            long millisecondsToWaitAfterSkip = (skippedCount * DAYS_TO_WAIT_IF_USER_TEMPORARILY_SKIPS * 24 * 60 * 60 * 1000);

            // Worked example: with skippedCount 0 the wait is 0, so the dialog appears on launch
            // 3. With skippedCount 1 the wait is 1×5×24×60×60×1000 = 432,000,000 ms, which is five
            // days after first launch.
            if (launchCount >= LAUNCHES_UNTIL_PROMPT &&
                (askAboutRatingEveryTimeForDebugging || System.currentTimeMillis() >= dateFirstLaunch + millisecondsToWaitAfterSkip)) {
                showDoYouLikeAppDialog(editor);
            }
        }
    }

    private void showDoYouLikeAppDialog(final SharedPreferences.Editor editor) {
        // new Handler() binds to the current thread's Looper, so the constructor must run on a
        // Looper thread. The delay is 1000 × 3 = 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.do_you_like_this_app);
                builder.setCancelable(true);

                builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ignore yes/no question for X times
                        editor.putLong("skipped_count", skippedCount + 100);
                        editor.apply();

                        // The skip count is saved before the Play page opens, so the prompt stays
                        // off even if leaving the app interrupts anything else.
                        GooglePlayAppPage.openAppPageInGooglePlay(context);
                    }
                });

                builder.setNegativeButton(R.string.dialog_remind_me_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adds one skip, which both delays and counts toward ALLOWED_SKIPS;
                        // dismissing the dialog does the same below.
                        editor.putLong("skipped_count", skippedCount + 1);
                        editor.apply();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        editor.putLong("skipped_count", skippedCount + 1);
                        editor.apply();
                    }
                });

                // After the delay the activity may be closing, and showing a dialog on it would
                // fail.
                if (!context.isFinishing()) {
                    builder.show();
                }
            }
        }, 1000 * DELAY_SECONDS_AFTER_LAUNCH);
    }

}

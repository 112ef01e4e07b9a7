/*
 * Runs MainActivity once under Robolectric with a start intent built from system properties. It
 * then prints what a person would check by hand: the title, the loaded URL, the cookies for each
 * configured cookie URL and the first activity started. Last, it saves a PNG of the drawn window.
 * Native graphics mode is what lets the window draw real pixels into the bitmap.
 */
package pl.zentalin.android.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would (create, start, post-create, resume, visible), from the README's
 * start command; the plain test command does not run it. The device has a browser for http(s)
 * links. System properties: launch.action, launch.type, launch.text and launch.extra.NAME.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static final String EXTRA_PREFIX = "launch.extra.";

    @Test
    public void launch() throws Exception {
        // Without launch.action the intent is a plain ACTION_MAIN launch.
        Intent intent = new Intent(System.getProperty("launch.action", Intent.ACTION_MAIN));
        // A missing launch.type gives setType(null), which leaves the intent untyped.
        intent.setType(System.getProperty("launch.type"));
        if (System.getProperty("launch.text") != null) {
            intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("launch.text"));
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(EXTRA_PREFIX)) {
                intent.putExtra(name.substring(EXTRA_PREFIX.length()), System.getProperty(name));
            }
        }

        // Registers a browser activity for http and https view intents. Links handed to the system
        // browser then resolve to a started activity instead of finding no handler.
        ComponentName browser = new ComponentName("device.browser", "device.browser.Browser");
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addCategory(Intent.CATEGORY_DEFAULT);
        webLinks.addDataScheme("http");
        webLinks.addDataScheme("https");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, webLinks);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs main-looper tasks posted during start, up to one second of simulated time, before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Window title: " + activity.getTitle());
        System.out.println("Loaded URL: " + shadowOf(activity.getAppWebView().getWebView()).getLastLoadedUrl());
        for (String url : activity.getAppConfig().getAppCookieUrls()) {
            System.out.println("Cookies for " + url + ": " + CookieManager.getInstance().getCookie(url));
        }
        // getNextStartedActivity takes one entry, so only the first started activity is printed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Started activity: " + started.getAction() + " " + started.getDataString());
        }

        View window = activity.getWindow().getDecorView();
        // setup has laid out the decor view, so its size is the window size; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        File png = new File("target/app-window.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window PNG: " + png.getAbsolutePath());
    }
}

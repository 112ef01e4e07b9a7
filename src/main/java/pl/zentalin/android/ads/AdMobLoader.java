/*
 * Shows an AdMob banner at the bottom of a RelativeLayout only when the app's language suffix
 * string is "de", and switches its visibility later. startAdMob must run first, because it stores
 * the activity and banner in static fields that the other methods read.
 * hideOrShowAdMobLoaderForUrls combines a hide-until timestamp from the "ads" preferences with a
 * list of URL fragments, then calls the show or hide method, which post the change to the UI
 * thread.
 */
package pl.zentalin.android.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import pl.selnotia.R;
import pl.zentalin.android.config.AppConfig;

public class AdMobLoader {

    static final String AD_UNIT_ID = "ca-app-pub-0000000000000000~0000000000";
    static final String TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    static AdView mAdView;
    static Activity mActivity;

    static AppConfig appConfig;

    static final AdSize AD_SIZE = AdSize.BANNER;

    /**
     * Returns the new banner, or null when the suffix is not "de"; appConfig and mActivity are
     * stored in both cases.
     */
    public static AdView startAdMob(Activity activity, RelativeLayout layoutForAds, AppConfig appConfig) {
        AdMobLoader.appConfig = appConfig;
        mActivity = activity;
        if (isDikiDe(mActivity)) {
            MobileAds.initialize(mActivity);

            mAdView = new AdView(activity);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(BANNER_AD_UNIT_ID);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mAdView.setLayoutParams(params);
            // Inserts at child index 2, so layoutForAds must already hold at least two children or
            // addView throws IndexOutOfBoundsException.
            layoutForAds.addView(mAdView, 2);

            AdRequest adRequest = new AdRequest.Builder().build();
            // Load the banner with the ad request.
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                }

            });
            return mAdView;
        }
        return null;
    }


    public static boolean showAdMob() {
        // Needs mActivity from startAdMob. The stored value is a time in milliseconds until which
        // ads stay hidden, and 0 (the default when unset) means no limit; storing now plus 3600000
        // hides the banner for an hour.
        SharedPreferences ads = mActivity.getSharedPreferences("ads", Activity.MODE_PRIVATE);
        long hideAdMobTo = ads.getLong("hide_ad_mob_ads", 0);
        return hideAdMobTo == 0 || hideAdMobTo < System.currentTimeMillis();
    }

    public static void showAdMobLoader() {
        // Visibility is checked on the caller's thread, and only the change is posted to the UI
        // thread, so these methods work from other threads.
        if (mAdView != null && mAdView.getVisibility() != View.VISIBLE) {
            if (showAdMob()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    public static void hideAdMobLoader() {
        if (mAdView != null) {
            if (mAdView.getVisibility() == View.VISIBLE) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    // Returns 1 when the ad banner is shown for the url, 0 otherwise.
    public static int hideOrShowAdMobLoaderForUrls(String url) {
        ArrayList<String> noAdsPatterns = new ArrayList<>();
        noAdsPatterns.add("/account/login");

        // The hide-until time takes priority over the URL list: while it lies in the future, every
        // URL hides the banner.
        if (!showAdMob()) {
            AdMobLoader.hideAdMobLoader();
            return 0;
        }
        for (String noAdsPattern : noAdsPatterns) {
            if (url.contains(noAdsPattern)) {
                AdMobLoader.hideAdMobLoader();
                return 0;
            }
        }
        AdMobLoader.showAdMobLoader();
        return 1;
    }

    private static boolean isDikiDe(Activity activity) {
        String flavor = activity.getString(R.string.app_id_string_language_suffix);
        return flavor.equals("de");
    }
}

// Stand-in for the AdMob SDK's start, which can't run here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context) {
        Log.i("MobileAds", "stand-in initialized for " + context.getPackageName());
    }
}

package com.pritetix.mihrajanatecha3if;

import android.app.Activity;
import android.widget.LinearLayout;

/** Plain stand-in for the ad service, which is not rebuilt here: it shows no ad. */
public final class AdManager {

    private AdManager() {
    }

    /** Would place a banner in the layout; shows none. */
    static void setupAds(Activity activity, LinearLayout layout) {
    }

    /** Would reload the banner; there is none. */
    static void refreshAds() {
    }

    /** Told that one interstitial attempt is over; there is nothing to count. */
    static void onInterstitialHandled() {
    }
}

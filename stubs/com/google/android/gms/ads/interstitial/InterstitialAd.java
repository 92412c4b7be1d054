// Stand-in for the Google Mobile Ads SDK: serves no ads.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * Never loaded: every load fails at once, so no instance is ever handed out.
 */
public class InterstitialAd {

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        callback.onAdFailedToLoad(new LoadAdError("No ads are served: this build has an ad stand-in."));
    }

    public void show(Activity activity) {
    }
}

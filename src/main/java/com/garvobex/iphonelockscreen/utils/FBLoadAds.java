/*
 * Loads and shows a Google Mobile Ads interstitial through one lazily created instance. initAds
 * starts the SDK and requests an ad; the load callback stores the result in a static field, which
 * showInterstitial and isInterstitalLoaded read. The ad unit id comes from a string resource, and
 * showing needs the stored context to be an Activity.
 */
package com.garvobex.iphonelockscreen.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zenneto.garvobex.R;

public class FBLoadAds {

    /**
     * Created by the first getInstance call; the context passed to later calls is ignored.
     */
    public static FBLoadAds instance;
    public static int count = 1;
    public static int limit = 1;
    private static final String TAG = "LoadAds";
    /**
     * Static, so shared across instances: null until a load succeeds, and set back to null when a
     * load fails.
     */
    public static InterstitialAd mInterstitialAd;
    private Context context;

    public FBLoadAds(Context context) {
        this.context = context;
    }

    public static FBLoadAds getInstance(Context _context) {
        if (instance == null) {
            instance = new FBLoadAds(_context);
        }
        return instance;
    }

    /**
     * The ad is requested straight after initialization starts, without waiting for its completion
     * callback, which is empty.
     */
    public void initAds(Context context) {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        load_interstital();
    }

    /**
     * Each call replaces the stored ad on success and clears it on failure, so the result of the
     * latest finished load wins.
     */
    public void load_interstital() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context,
                context.getResources().getString(R.string.interstitial_id),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Casts the stored context to Activity, so a non-Activity context throws ClassCastException
     * here. The stored ad is kept after showing, so isInterstitalLoaded stays true until a later
     * load replaces it.
     */
    public void showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show((Activity) context);
        } else {
            Log.i(TAG, "The interstitial ad wasn't ready yet.");
        }
    }

    public InterstitialAd getmInterstitialAd() {
        return mInterstitialAd;
    }

    public boolean isInterstitalLoaded() {
        if (mInterstitialAd != null) {
            return true;
        }
        return false;
    }

}

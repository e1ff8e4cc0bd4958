package com.evlerex.android.kpoptube;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evlerex.android.configuration.AppConfiguration;

public class InterstitialAdManager {

    /**
     * Static, so it is shared by every instance. It is only ever set to true, so once an
     * interstitial has opened in this process, showAd never shows another.
     */
    private static boolean adOpened = false;
    private InterstitialAd interstitialAd;
    private boolean adsEnabled;

    public InterstitialAdManager() {
        adsEnabled = !TextUtils.isEmpty(AppConfiguration.Ads.instance.adMobInterstitialUnitId);
    }

    /**
     * Starts the first load. Without it, interstitialAd stays null and showAd does nothing.
     */
    public void initialize(final Context context) {
        loadInterstitial(context);
    }

    public void showAd() {
        showIfLoaded();
    }

    private void loadInterstitial(final Context context) {
        if (!adsEnabled) {
            return;
        }

        // Create the InterstitialAd and set the adUnitId.
        interstitialAd = new InterstitialAd(context);

        interstitialAd.setAdUnitId(AppConfiguration.Ads.instance.adMobInterstitialUnitId);

        interstitialAd.setAdListener(new AdListener() {
            /**
             * Called when an ad is loaded.
             */
            @Override
            public void onAdLoaded() {

            }

            /**
             * Called when an ad fails to load.
             */
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            /**
             * Called when an ad is shown.
             */
            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                adOpened = true;
            }

            /**
             * Called when the user clicks on an ad.
             */
            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            /**
             * Called when the interstitial ad is closed.
             */
            @Override
            public void onAdClosed() {

            }
        });

        // Create ad request.
        AdRequest adRequest = buildAdRequest();

        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);
    }

    private void showIfLoaded() {
        if (!adsEnabled) {
            return;
        }

        if (adOpened)
            return;

        if (interstitialAd != null) {
            // Neither loaded nor loading means the previous load ended or failed. A new request is
            // made, and the ad can show on a later call.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else if (!interstitialAd.isLoading()) {
                AdRequest adRequest = buildAdRequest();
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

}

// Stand-in for the ad SDK, which cannot be had here: it loads and shows no ad and reports none.
package com.google.android.gms.ads;

import android.content.Context;

/** Never loads, so show() is never reached. */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener listener) { this.adListener = listener; }

    public void loadAd(AdRequest request) {
        if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() { return false; }
    public boolean isLoading() { return false; }
    public void show() {}
}

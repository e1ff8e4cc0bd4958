// Stand-in for the ad SDK, which cannot be had here: it loads and shows no ad and reports none.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}

/*
 * Adds an AdMob banner to a container in the host activity and forwards lifecycle calls to it.
 * Whether ads are on is fixed at construction from the configured banner unit id. When that id is
 * empty, the container is hidden and no AdView is created, so resume, pause and destroy do
 * nothing. The static builder turns the configured test device ids into a RequestConfiguration.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;
import com.evlerex.android.configuration.AppConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdBannerManager {

    /**
     * Holds only the banner from the latest showBanner call.
     */
    private AdView adView;
    private boolean adsEnabled;

    public AdBannerManager() {
        adsEnabled = !TextUtils.isEmpty(AppConfiguration.Ads.instance.adMobBannerUnitId);
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    public void showBanner(final Context context, final AppCompatActivity hostActivity, final int adsLayoutId) {
        loadBanner(context, hostActivity, adsLayoutId);
    }

    private void loadBanner(final Context context, final AppCompatActivity hostActivity, final int adsLayoutId) {

        // With ads off, the container is set to GONE so it takes no layout space.
        if (!adsEnabled) {
            ((ViewGroup) hostActivity.findViewById(adsLayoutId)).setVisibility(View.GONE);
            return;
        }

        // Create an ad.
        adView = new AdView(context);
        // Each enabled call builds a new AdView, appends it to the container and replaces the
        // field.
        adView.setAdUnitId(AppConfiguration.Ads.instance.adMobBannerUnitId);
        adView.setAdSize(AdSize.SMART_BANNER);

        /* 광고 리스너 */
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // 조회에 성공했습니다 !
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // 조회에 실패했습니다.
            }

            @Override
            public void onAdOpened() {
                // 광고창이 열립니다.
            }

            @Override
            public void onAdLeftApplication() {
                // 광고를 클릭한 후, 애플리케이션에서 나가게 되는 경우
            }

            @Override
            public void onAdClosed() {
                // 광고를 닫습니다.
            }
        });

        ViewGroup hostView = ((ViewGroup) hostActivity.findViewById(adsLayoutId));
        hostView.addView(adView);

        // Start loading the ad.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    public static RequestConfiguration buildRequestConfiguration() {
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();

        // Each id setting may hold several ids separated by '|'. The -1 limit keeps trailing empty
        // entries, e.g. "a|b|" gives "a", "b", "". An empty setting contributes nothing.
        String[] testDeviceId = TextUtils.isEmpty(AppConfiguration.Ads.instance.testDeviceId) ? null : AppConfiguration.Ads.instance.testDeviceId.split("\\|", -1);
        String[] testDeviceIdForEmulator = TextUtils.isEmpty(AppConfiguration.Ads.instance.testDeviceIdEmulator) ? null : AppConfiguration.Ads.instance.testDeviceIdEmulator.split("\\|", -1);

        List<String> testDevices = new ArrayList<String>();
        if (testDeviceId != null) {
            testDevices.addAll(Arrays.asList(testDeviceId));
        }
        if (testDeviceIdForEmulator != null) {
            testDevices.addAll(Arrays.asList(testDeviceIdForEmulator));
        }

        // Test ids are set only when at least one was configured; otherwise the builder's defaults
        // stand.
        if (!testDevices.isEmpty()) {
            builder.setTestDeviceIds(testDevices);
        }
        return builder.build();
    }
}

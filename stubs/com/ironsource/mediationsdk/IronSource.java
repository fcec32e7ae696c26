// Stand-in for the IronSource ad SDK (ad services are not rebuilt here). It keeps what the app
// tells it and answers its calls at once: a banner loads, an interstitial is ready after a load
// and is used up when shown.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.UUID;

public final class IronSource {
    public enum AD_UNIT { OFFERWALL, INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static final String ADVERTISER_ID = UUID.randomUUID().toString();

    public static String appKey;
    public static AD_UNIT[] adUnits;
    public static Boolean consent;
    public static String metaKey;
    public static String metaValue;
    public static String userId;
    public static boolean interstitialReady;
    public static boolean paused;
    public static InterstitialListener interstitialListener;
    public static RewardedVideoListener rewardedVideoListener;

    private IronSource() {
    }

    public static String getAdvertiserId(Context context) {
        return ADVERTISER_ID;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setConsent(boolean given) {
        consent = given;
    }

    public static void setMetaData(String key, String value) {
        metaKey = key;
        metaValue = value;
    }

    public static void init(Activity activity, String key, AD_UNIT... units) {
        appKey = key;
        adUnits = units;
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    /**
     * Calls the loaded callback at once, so a banner always loads in this stub. The real SDK loads
     * over the network and may report a failure.
     */
    public static void loadBanner(IronSourceBannerLayout banner) {
        banner.getBannerListener().onBannerAdLoaded();
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        interstitialReady = true;
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    /**
     * Fires opened, succeeded and closed synchronously, unlike the real SDK, which shows a
     * full-screen ad and reports these later.
     */
    public static void showInterstitial() {
        if (!interstitialReady) {
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError());
            return;
        }
        interstitialReady = false;
        interstitialListener.onInterstitialAdOpened();
        interstitialListener.onInterstitialAdShowSucceeded();
        interstitialListener.onInterstitialAdClosed();
    }

    public static void onPause(Activity activity) {
        paused = true;
    }

    public static void onResume(Activity activity) {
        paused = false;
    }
}

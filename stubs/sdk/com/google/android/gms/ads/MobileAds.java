/*
 * Stand-in for AdMob's entry point: it logs the start and hands out one rewarded video ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("AdMob", "initialize " + appId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new ad on every call, unlike the SDK's single shared instance.
        return new RewardedVideoAd();
    }
}

/*
 * Stand-in for AdMob's rewarded video ad: a load is reported done, a show is reported opened.
 * The video's start, reward and close are left to the caller of the listener, as the SDK would
 * call it.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    static final String TAG = "AdMob";

    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.i(TAG, "loadAd " + adUnitId);
        loaded = true;
        // Reported at once on the caller's thread, where the SDK answers later and may report a
        // failed load.
        listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i(TAG, "show");
        loaded = false;
        listener.onRewardedVideoAdOpened();
    }

    public void pause(Context context) {
        Log.i(TAG, "pause");
    }

    public void resume(Context context) {
        Log.i(TAG, "resume");
    }

    public void destroy(Context context) {
        Log.i(TAG, "destroy");
    }
}

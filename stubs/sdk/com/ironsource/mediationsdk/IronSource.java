/*
 * Stand-in for the ironSource SDK: it logs each call, reports the offer wall available once init
 * runs and a show as opened. Credits and closing are left to the caller of the listener.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.sdk.OfferwallListener;

public class IronSource {
    static final String TAG = "ironSource";

    public enum AD_UNIT { OFFERWALL }

    private static OfferwallListener offerwallListener;

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.i(TAG, "init " + appKey);
        // Reported at once and always true, where the SDK reports availability later.
        offerwallListener.onOfferwallAvailable(true);
    }

    public static void showOfferwall() {
        Log.i(TAG, "showOfferwall");
        offerwallListener.onOfferwallOpened();
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }
}

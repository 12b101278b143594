/*
 * Stand-in for the Tapjoy SDK: it logs each call and reports a connect as done.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    static final String TAG = "Tapjoy";

    public static void setGcmSender(String senderId) {
        Log.i(TAG, "setGcmSender " + senderId);
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
        Log.i(TAG, "connect " + sdkKey);
        // Success comes at once on the caller's thread and never onConnectFailure, where the SDK
        // connects over the network first.
        listener.onConnectSuccess();
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "setUserID " + userId);
    }

    public static void setActivity(Activity activity) {
        Log.i(TAG, "setActivity");
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "onActivityStart");
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "onActivityStop");
    }

    public static void trackPurchase(String skuDetails, String purchaseData, String dataSignature, String campaignId) {
        Log.i(TAG, "trackPurchase " + skuDetails);
    }
}

/*
 * Stand-in for Metaps Analytics: it logs each call with its values.
 */
package com.metaps.analytics;

import android.app.Activity;
import android.util.Log;

public class Analytics {
    static final String TAG = "Metaps";

    public static void setLocationEnabled(boolean enabled) {
        Log.i(TAG, "setLocationEnabled " + enabled);
    }

    public static void start(Activity activity) {
        Log.i(TAG, "start");
    }

    public static void stop(Activity activity) {
        Log.i(TAG, "stop");
    }

    public static void trackEvent(String category, String name) {
        // This only logs; unlike the real SDK, no event is recorded or sent.
        Log.i(TAG, "trackEvent " + category + " " + name);
    }

    public static void trackEvent(String category, String name, int value) {
        Log.i(TAG, "trackEvent " + category + " " + name + " " + value);
    }

    public static void trackSpend(String category, String name, int value) {
        Log.i(TAG, "trackSpend " + category + " " + name + " " + value);
    }

    public static void setAttribute(String key, String value) {
        Log.i(TAG, "setAttribute " + key + "=" + value);
    }

    public static void trackPurchase(String productId, double price, String currencyCode) {
        Log.i(TAG, "trackPurchase " + productId + " " + price + " " + currencyCode);
    }
}

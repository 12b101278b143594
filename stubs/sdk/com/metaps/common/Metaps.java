/*
 * Stand-in for the Metaps SDK's setup: it logs each call.
 */
package com.metaps.common;

import android.content.Context;
import android.util.Log;

public class Metaps {
    public static void initialize(Context context, String appId) {
        Log.i("Metaps", "initialize " + appId);
    }

    public static void setGcmSenderId(String senderId) {
        Log.i("Metaps", "setGcmSenderId " + senderId);
    }
}

/*
 * Stand-in for the Play Store's billing service. It owns nothing: a purchase or SKU details exist
 * only when a test's own call gives them (own, addSkuDetails). A buy intent leads nowhere, since
 * no purchase screen is here; the purchase result is whatever the caller hands to
 * onActivityResult.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    static final String TAG = "BillingStandIn";

    private final Context context;
    private final ArrayList<String> purchaseData = new ArrayList<String>();
    private final ArrayList<String> signatures = new ArrayList<String>();
    private final Map<String, String> skuDetails = new HashMap<String, String>();

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** A test's own call: the user now owns this purchase. */
    public void own(String purchaseJson, String signature) {
        purchaseData.add(purchaseJson);
        signatures.add(signature);
    }

    /** A test's own call: the store's details of a product. */
    public void addSkuDetails(String sku, String detailsJson) {
        skuDetails.put(sku, detailsJson);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.i(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
        // This always answers 0 (OK), whatever the API version and type, where the Play Store
        // answers by what it supports.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // Only SKUs registered through addSkuDetails come back; others are silently left out.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (skuDetails.containsKey(sku)) details.add(skuDetails.get(sku));
        }
        Log.i(TAG, "getSkuDetails " + details);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.i(TAG, "getBuyIntent " + sku + " " + developerPayload);
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and every owned purchase comes back in one bundle.
        Log.i(TAG, "getPurchases " + purchaseData.size());
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.i(TAG, "consumePurchase " + purchaseToken);
        for (int i = 0; i < purchaseData.size(); i++) {
            // A purchase is matched by finding the quoted token anywhere in its JSON, not by
            // reading its purchaseToken field.
            if (purchaseData.get(i).contains("\"" + purchaseToken + "\"")) {
                purchaseData.remove(i);
                signatures.remove(i);
                return 0;
            }
        }
        return 8; // ITEM_NOT_OWNED
    }
}

/*
 * Parses the JSON once in the constructor, which throws JSONException on invalid input. The
 * getters read fields from the parsed object and give an empty string when a field is missing. The
 * raw string and signature are kept as passed.
 */
package info.zenberex.fwe.MeruhenEn.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the service's INAPP_PURCHASE_DATA JSON and its signature.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getToken() {
        return json.optString("purchaseToken");
    }

    /**
     * Returned as received, which is the string that IabHelper checked the signature against.
     */
    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}

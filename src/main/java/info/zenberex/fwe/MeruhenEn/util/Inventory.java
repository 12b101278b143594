/*
 * Only IabHelper fills it, since addPurchase is package-private. A second purchase with the same
 * productId replaces the first, and getPurchase gives null for a product not owned.
 */
package info.zenberex.fwe.MeruhenEn.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the user owns, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}

/*
 * Holds queryInventory's results in two maps keyed by product ID, so a second entry for the same
 * ID replaces the first, and lookups of unknown IDs give null or false.
 */
package com.google.android.billing;

import java.util.HashMap;
import java.util.Map;

/** Product details and owned purchases read by IabHelper.queryInventory. */
public class Inventory {
    private final Map<String, SkuDetails> mSkus = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /**
     * Package-private, so only code in this package builds and fills an Inventory.
     */
    Inventory() {}

    public SkuDetails getSkuDetails(String sku) { return mSkus.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchases.containsKey(sku); }

    void addSkuDetails(SkuDetails d) { mSkus.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchases.put(p.getSku(), p); }
}

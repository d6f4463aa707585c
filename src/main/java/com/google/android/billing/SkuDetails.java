/*
 * Keeps a product's JSON text unchanged along with its productId, the key Inventory files it
 * under; a missing productId becomes the empty string.
 */
package com.google.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** One product's details as Google Play returns them (a JSON string). */
public class SkuDetails {
    private final String mJson;
    private final String mSku;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).optString("productId");
    }

    public String getSku() { return mSku; }
    public String getJson() { return mJson; }
}

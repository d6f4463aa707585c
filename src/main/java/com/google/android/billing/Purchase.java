/*
 * Reads the product ID and consume token out of Google Play's purchase JSON; malformed JSON throws
 * JSONException from the constructor, and itemType and signature are not stored.
 */
package com.google.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Google Play reports it: the product and the token that consumes it. */
public class Purchase {
    private final String mSku;
    private final String mToken;

    /** itemType is "inapp" here; only in-app items are bought. */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        // Takes purchaseToken, else token, else the empty string, which consumeAsync rejects as a
        // missing token.
        mToken = o.optString("purchaseToken", o.optString("token"));
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
}

// Stand-in for Google Play's in-app billing service (API 3, "inapp" items): it answers as Google
// Play would for a user who pays nothing, unless a test calls approveNextBuy().
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class BillingStandIn extends IInAppBillingService.Stub {
    private static final byte[] KEY = "billing-stand-in-key".getBytes(StandardCharsets.UTF_8);

    private final Map<String, String> products = new LinkedHashMap<>(); // sku -> details JSON
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> {sku, data, signature}
    private String pendingSku;
    private String pendingPayload;
    private boolean approve;
    private int orders;

    /** Makes a stand-in and hands it to bindService as Android hands Google Play's service. */
    public static BillingStandIn install(Context context) {
        BillingStandIn standIn = new BillingStandIn();
        Shadows.shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), standIn);
        return standIn;
    }

    /** HMAC-SHA256 of data with the stand-in's key, in Base64. */
    public static String sign(String data) {
        try {
            // Google Play signs purchase data with RSA, and the app checks it against its public
            // key; this HMAC only matches what ServerStandIn's verify route recomputes with the
            // same method.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addProduct(String sku, String price, long priceAmountMicros, String currencyCode) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
                    .put("title", sku).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user owns sku (bought earlier, not consumed). */
    public synchronized void addOwned(String sku) {
        newPurchase(sku, "");
    }

    /** The next answer of the buy screen is a paid purchase. */
    public synchronized void approveNextBuy() {
        approve = true;
    }

    /**
     * The buy screen's answer, delivered to activity.onActivityResult as Android would: by default
     * the user cancels; after approveNextBuy() the pending sku is bought.
     */
    public void finishBuy(Activity activity, int requestCode) {
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        synchronized (this) {
            if (approve && pendingSku != null) {
                String[] p = newPurchase(pendingSku, pendingPayload);
                data.putExtra("INAPP_PURCHASE_DATA", p[1]);
                data.putExtra("INAPP_DATA_SIGNATURE", p[2]);
                resultCode = Activity.RESULT_OK;
            }
            data.putExtra("RESPONSE_CODE", resultCode == Activity.RESULT_OK ? 0 : 1);
            approve = false;
            pendingSku = null;
        }
        Shadows.shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at API 3 or later is supported here, unlike Google Play, which also answers
        // 0 for "subs" where subscriptions are available.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            return response(5);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        for (String[] p : owned.values()) {
            if (p[0].equals(sku)) {
                return response(7);
            }
        }
        pendingSku = sku;
        pendingPayload = developerPayload;
        // Nothing answers this intent by itself: the purchase result reaches the activity only
        // when a test calls finishBuy.
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Every owned purchase comes back in one reply, whatever type or continuationToken is
        // asked for, and no INAPP_CONTINUATION_TOKEN is ever set, unlike Google Play, which splits
        // long lists into pages with that token.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] p : owned.values()) {
            skus.add(p[0]);
            data.add(p[1]);
            signatures.add(p[2]);
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** A new owned purchase of sku: {sku, purchase data, signature}. */
    private String[] newPurchase(String sku, String payload) {
        orders++;
        String token = "standin-token-" + orders;
        try {
            String data = new JSONObject().put("orderId", "GPA.standin-" + orders)
                    .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", payload)
                    .put("purchaseToken", token).toString();
            String[] p = {sku, data, sign(data)};
            owned.put(token, p);
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}

/*
 * Wraps Google Play's in-app billing service. startSetup binds it and keeps the service only when
 * it supports API 3 in-app items, and every later call fetches it through service(), which throws
 * IABHELPER_NOT_SET_UP until then or after dispose. Queries and consumes run on new threads and
 * post their listeners to the main looper through mMain, while failures travel as IabException and
 * end up as IabResult codes. A purchase spans two calls: launchPurchaseFlow stores the request
 * code and listener, and handleActivityResult matches them, verifies the purchase with Check and
 * reports it.
 */
package com.google.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (Google Play billing API 3, "inapp" items) through Google Play's billing
 * service. Purchases are verified by the SDK's server (Check), not with a public key.
 */
public class IabHelper {
    // Google Play's response codes are 0..8; the helper's own codes are negative.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Helper codes run down from -1001 with no gaps, in the same order as OWN_DESC, which
     * getResponseDesc relies on.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * Indexed by Google Play's response code, so the entry order must follow the codes 0 to 8.
     */
    private static final String[] PLAY_DESC = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};
    private static final String[] OWN_DESC = {"Remote exception", "Bad response received",
            "Purchase verification failed", "Send intent failed", "User cancelled",
            "Unknown purchase response", "Missing purchase token", "IAB helper is not set up"};

    private static final int API = 3;
    private static final String INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DATA = "INAPP_PURCHASE_DATA";
    private static final String SIGNATURE = "INAPP_DATA_SIGNATURE";

    private final Context mContext;
    private final String mPackage;
    /**
     * Posts the listener calls of the worker-thread operations to the main thread.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private ServiceConnection mConnection;
    /**
     * True only when bindService accepted the intent; dispose unbinds only then.
     */
    private boolean mBound;
    /**
     * Written by the connection callbacks and read from worker threads, hence volatile; null means
     * not set up.
     */
    private volatile IInAppBillingService mService;
    /**
     * The pending purchase: set by launchPurchaseFlow and cleared once handleActivityResult, a
     * failed launch or dispose consumes it.
     */
    private volatile int mRequestCode;
    private volatile OnIabPurchaseFinishedListener mPurchaseListener;

    /** base64PublicKey is unused: the SDK's server verifies purchases. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mPackage = ctx.getPackageName();
    }

    /** Binds Google Play's billing service; the listener is called on the main thread. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService s = IInAppBillingService.Stub.asInterface(binder);
                IabResult r;
                if (s == null) {
                    r = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service");
                } else {
                    try {
                        // Asks whether this package can use in-app items at API 3; a nonzero code
                        // is reported to the listener as it is.
                        int code = s.isBillingSupported(API, mPackage, INAPP);
                        // The service is kept only when supported, so after a refusal every other
                        // method throws IABHELPER_NOT_SET_UP.
                        if (code == 0) {
                            mService = s;
                        }
                        r = new IabResult(code, code == 0 ? "Setup successful." : "Billing not supported");
                    } catch (RemoteException e) {
                        r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setting up billing failed");
                    }
                }
                listener.onIabSetupFinished(r);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then fail with IABHELPER_NOT_SET_UP until onServiceConnected stores
                // a service again.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind to the Play Store app's package, so only its billing service can answer.
        intent.setPackage("com.android.vending");
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // On a refused bind the listener runs at once on the caller's thread, and no connection
        // callback follows.
        if (!mBound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /** Owned purchases and, when querySkuDetails, the details of those and of moreSkus. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        IInAppBillingService s = service();
        Inventory inv = new Inventory();
        List<String> skus = new ArrayList<String>();
        try {
            // Purchases come in pages: each reply may carry a continuation token, and the loop
            // asks again with it until the token is null or empty.
            String token = null;
            do {
                Bundle b = s.getPurchases(API, mPackage, INAPP, token);
                check(responseCode(b), "Error refreshing inventory");
                ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Data and signature lists must pair by index; any mismatch rejects the whole
                // query.
                if (data == null || sigs == null || data.size() != sigs.size()) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bad purchase list");
                }
                for (int i = 0; i < data.size(); i++) {
                    Purchase p = new Purchase(INAPP, data.get(i), sigs.get(i));
                    inv.addPurchase(p);
                    // Owned product IDs are gathered so that details are fetched for them as well
                    // as for moreSkus.
                    skus.add(p.getSku());
                }
                token = b.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null && token.length() > 0);

            if (querySkuDetails) {
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        // Skips IDs already listed, so a product that is both owned and in
                        // moreSkus is asked for once.
                        if (!skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                // Google Play answers at most 20 products per call.
                for (int from = 0; from < skus.size(); from += 20) {
                    Bundle q = new Bundle();
                    q.putStringArrayList("ITEM_ID_LIST",
                            new ArrayList<String>(skus.subList(from, Math.min(from + 20, skus.size()))));
                    Bundle b = s.getSkuDetails(API, mPackage, INAPP, q);
                    check(responseCode(b), "Error reading product details");
                    ArrayList<String> details = b.getStringArrayList("DETAILS_LIST");
                    if (details == null) {
                        throw new IabException(IABHELPER_BAD_RESPONSE, "No product details");
                    }
                    for (String d : details) {
                        inv.addSkuDetails(new SkuDetails(d));
                    }
                }
            }
        } catch (RemoteException e) {
            // A remote failure at any page or batch discards everything read so far.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad inventory JSON");
        }
        return inv;
    }

    /** queryInventory on a worker thread; the listener is called on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result; the listener is
                // then called once with a null inventory.
                IabResult r = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    r = e.getResult();
                }
                final IabResult result = r;
                final Inventory inventory = inv;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens Google Play's buy screen for sku (started on the activity's UI thread). Its answer
     * arrives in the activity's onActivityResult and must be passed to handleActivityResult.
     */
    public void launchPurchaseFlow(final Activity act, String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        final PendingIntent pi;
        try {
            // The buy intent is fetched on the caller's thread, as a remote call; extraData is
            // passed through to Google Play.
            Bundle b = service().getBuyIntent(API, mPackage, sku, INAPP, extraData);
            check(responseCode(b), "Unable to buy item");
            pi = b.getParcelable("BUY_INTENT");
            if (pi == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "No buy intent");
            }
        } catch (IabException e) {
            // Failures before the buy screen opens are reported at once on the caller's thread and
            // leave no purchase pending.
            listener.onIabPurchaseFinished(e.getResult(), null);
            return;
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Unable to buy item"), null);
            return;
        }
        // Stored before the buy screen starts, so handleActivityResult can match its answer; a
        // newer launch replaces an older pending one.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // Clears the pending purchase so a later result for this request code is not
                    // matched.
                    mPurchaseListener = null;
                    listener.onIabPurchaseFinished(
                            new IabResult(IABHELPER_SEND_INTENT_FAILED, "Unable to start buy screen"), null);
                }
            }
        });
    }

    /**
     * Handles the buy screen's answer; false when requestCode is not the pending purchase's. A
     * bought item is verified by the SDK's server (Check, a network call: not on the main
     * thread). The listener is called on this thread.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read once into a local, since the UI thread or another caller may change the volatile
        // field between checks.
        OnIabPurchaseFinishedListener l = mPurchaseListener;
        if (l == null || requestCode != mRequestCode) {
            return false;
        }
        // Cleared before reporting, so the same request code returns false afterward until a new
        // launch.
        mPurchaseListener = null;
        if (data == null) {
            l.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in result"), null);
            return true;
        }
        // Missing extras or a missing RESPONSE_CODE count as OK, so the outcome then rests on
        // resultCode and the purchase data.
        int code = responseCode(data.getExtras());
        String purchaseData = data.getStringExtra(DATA);
        String signature = data.getStringExtra(SIGNATURE);
        IabResult r;
        Purchase p = null;
        // For example, RESULT_OK with code 7 reports 7 (item already owned), while RESULT_CANCELED
        // reports IABHELPER_USER_CANCELLED whatever the code.
        if (resultCode == Activity.RESULT_OK && code == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                r = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data or signature");
            } else if (!new Check().isVerify(purchaseData, signature)) {
                r = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase not verified");
            } else {
                try {
                    // Parsed only after verification; malformed JSON here gives
                    // IABHELPER_BAD_RESPONSE with a null purchase.
                    p = new Purchase(INAPP, purchaseData, signature);
                    r = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    r = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            r = new IabResult(code, "Purchase failed");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            r = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled");
        } else {
            r = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
        }
        // Every path past the null-data check ends here with exactly one listener call.
        l.onIabPurchaseFinished(r, p);
        return true;
    }

    /** Consumes p on a worker thread; the listener is called on the main thread. */
    public void consumeAsync(final Purchase p, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult r;
                try {
                    String token = p.getToken();
                    // An empty or missing token fails with IABHELPER_MISSING_TOKEN without calling
                    // the service.
                    if (token == null || token.length() == 0) {
                        throw new IabException(IABHELPER_MISSING_TOKEN, "Can't consume " + p.getSku());
                    }
                    int code = service().consumePurchase(API, mPackage, token);
                    // Google Play's code passes through; only 0 counts as consumed.
                    r = new IabResult(code, code == 0 ? "Consumed " + p.getSku() : "Error consuming " + p.getSku());
                } catch (IabException e) {
                    r = e.getResult();
                } catch (RemoteException e) {
                    r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + p.getSku());
                }
                final IabResult result = r;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(p, result);
                    }
                });
            }
        }).start();
    }

    /** Unbinds the billing service. */
    public void dispose() {
        // A second dispose skips the unbind, because mBound is cleared here.
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        // After this, every service call fails with IABHELPER_NOT_SET_UP and any pending
        // buy-screen answer returns false.
        mService = null;
        mPurchaseListener = null;
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < PLAY_DESC.length) {
            return PLAY_DESC[code];
        }
        // Maps helper codes onto OWN_DESC: for example, -1003 gives index 2, Purchase verification
        // failed. Codes outside both tables get a generic text.
        int own = -1001 - code;
        return own >= 0 && own < OWN_DESC.length ? OWN_DESC[own] : "Unknown response";
    }

    private IInAppBillingService service() throws IabException {
        IInAppBillingService s = mService;
        if (s == null) {
            throw new IabException(IABHELPER_NOT_SET_UP, null);
        }
        return s;
    }

    /**
     * Turns any non-OK code, Google Play's or the helper's, into an IabException with that code.
     */
    private static void check(int code, String message) throws IabException {
        if (code != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(code, message);
        }
    }

    /** RESPONSE_CODE as Integer or Long (Google Play sends either); missing means OK. */
    private static int responseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // For example, a Long 7 gives 7; any other type, such as a String, gives
        // IABHELPER_BAD_RESPONSE.
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).intValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}

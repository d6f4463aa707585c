// Stand-in for Google Play's AIDL interface com.android.vending.billing.IInAppBillingService
// (the in-app calls of API 3). It carries a local Binder only: there is no remote proxy.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /**
     * There is no onTransact override, so calls arriving through the binder are not dispatched to
     * these methods as in the AIDL-generated Stub. Only local callers reach them.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service behind the binder, or null (no binder, or not this interface). */
        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface i = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return i instanceof IInAppBillingService ? (IInAppBillingService) i : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

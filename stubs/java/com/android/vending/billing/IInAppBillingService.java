package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's In-app Billing v3 AIDL interface (the Play Store app's billing
 * service): only the calls the app makes. The service lives in another app on a device; here the
 * host (Robolectric) hands its binder to bindService, so asInterface finds it in-process.
 */
public interface IInAppBillingService extends IInterface
  {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
      {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub()
          {
            attachInterface(this, DESCRIPTOR);
          }

        public static IInAppBillingService asInterface(IBinder binder)
          {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
          }

        @Override
        public IBinder asBinder()
          {
            return this;
          }
      }
  }

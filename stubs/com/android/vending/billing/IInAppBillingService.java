package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Play store stand-in: the in-app billing service (API 3) as the app binds to it. There is no Play
 * store here, so whatever the binding yields, every call answers RESPONSE_CODE 3
 * (BILLING_UNAVAILABLE): no buy screen, no purchases, no prices.
 */
public interface IInAppBillingService extends IInterface
    {
    /** Play's "billing unavailable" response code. */
    int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub
        {
        private Stub()
            {
            }

        public static IInAppBillingService asInterface(IBinder binder)
            {
            return new Unavailable();
            }
        }

    /** The service as it answers here: unavailable. */
    final class Unavailable implements IInAppBillingService
        {
        private static Bundle unavailable()
            {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return b;
            }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            {
            return unavailable();
            }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            {
            return unavailable();
            }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            {
            return unavailable();
            }

        @Override
        public IBinder asBinder()
            {
            return null;
            }
        }
    }

// Stand-in for the Play Billing Library 1.x BillingClient (not served by any registry): no store here,
// so it answers unpaid. Only a test's own call to completePendingPurchase() reports a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Response codes of Billing 1.x. */
    public @interface BillingResponse {
        int OK = 0;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    /** Product types of Billing 1.x. */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** Purchases made through completePendingPurchase(), kept for the process as the store would keep them. */
    private static final List<Purchase> sOwned = new ArrayList<>();
    /** The client whose purchase flow is open, waiting for a test to complete it. */
    private static BillingClient sPendingClient;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private String mPendingSku;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                // This stub always reports OK and never disconnects, unlike the library, which can
                // report a failed setup or a lost service.
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /** Reports the purchases owned so far: none unless a test completed one. */
    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                List<Purchase> owned = new ArrayList<>();
                synchronized (sOwned) {
                    for (Purchase p : sOwned)
                        if (p.mType.equals(skuType)) owned.add(p);
                }
                listener.onPurchaseHistoryResponse(BillingResponse.OK, owned);
            }
        });
    }

    /** There is no store catalogue here, so no product details are known. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<Object>());
            }
        });
    }

    /** Opens a purchase flow that no user can complete here: it stays open until a test completes it. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (sOwned) {
            // No store screen opens, unlike the library, and a later flow replaces the open one.
            mPendingSku = params.mSku;
            sPendingClient = this;
        }
        return BillingResponse.OK;
    }

    /**
     * Test hook: completes the open purchase flow as paid, so its listener gets OK with the purchase,
     * which later history queries also report. Returns false when no flow is open.
     */
    public static boolean completePendingPurchase() {
        final BillingClient client;
        final Purchase purchase;
        synchronized (sOwned) {
            client = sPendingClient;
            if (client == null || client.mPendingSku == null) return false;
            purchase = new Purchase(client.mPendingSku, SkuType.INAPP);
            client.mPendingSku = null;
            sPendingClient = null;
            sOwned.add(purchase);
        }
        client.mHandler.post(new Runnable() {
            public void run() {
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                client.mListener.onPurchasesUpdated(BillingResponse.OK, list);
            }
        });
        return true;
    }

    /** Test hook: forgets every purchase and open flow, back to unpaid. */
    public static void clearPurchases() {
        synchronized (sOwned) {
            sOwned.clear();
            sPendingClient = null;
        }
    }
}

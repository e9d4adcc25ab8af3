// Stand-in for the Play Billing Library 1.x Purchase: made only by BillingClient.completePendingPurchase().
package com.android.billingclient.api;

public class Purchase {
    final String mSku;
    final String mType;

    Purchase(String sku, String type) {
        mSku = sku;
        mType = type;
    }

    public String getSku() {
        return mSku;
    }

    /** The stand-in's flows carry no developer payload. */
    public String getDeveloperPayload() {
        return "";
    }
}

// Stand-in for the Play Billing Library 1.x SkuDetailsResponseListener (no SkuDetails here: the list stays raw).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List skuDetailsList);
}

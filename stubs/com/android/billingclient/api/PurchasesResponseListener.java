/*
 * Stand-in for the Google Play Billing library, which no registry here serves. Only the members
 * that MyNotificationListener calls. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}

/*
 * Stand-in for the Google Play Billing library, which no registry here serves. Only the members
 * that MyNotificationListener calls. See BillingClient.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once and answers on the main thread. The store holds no purchase, so every query
 * answers unpaid (OK with an empty list); only a test's own call to addPurchase puts one there.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** For tests only. */
    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests only. */
    public static void clearPurchases() {
        purchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>(purchases);
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}

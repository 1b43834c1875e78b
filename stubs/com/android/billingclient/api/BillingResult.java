/*
 * Stand-in for the Google Play Billing library, which no registry here serves. Only the members
 * that MyNotificationListener calls. See BillingClient.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

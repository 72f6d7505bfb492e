// Stand-in for the Google Play Billing client library (not served here): the outcome
// of a billing call, reduced to its response code.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

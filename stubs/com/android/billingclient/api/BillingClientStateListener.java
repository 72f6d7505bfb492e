// Stand-in for the Google Play Billing client library (not served here): callbacks for
// the connection to the billing service.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

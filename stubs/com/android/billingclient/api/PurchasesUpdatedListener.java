// Stand-in for the Google Play Billing client library (not served here): told when a
// purchase flow ends.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

/*
 * Packages one SKU details query as a Runnable so BillingManager can defer it until connected;
 * running it builds the parameters and sends them with a SkuDetailsHandler that reads the manager
 * and completion callback back from this task.
 */
package ru.quavilio.minipdfviewerreader.billing;

import com.android.billingclient.api.SkuDetailsParams;

class QueryTask implements Runnable {

    final SkuDetailsParams.Builder builder;
    final BillingManager manager;
    final Runnable onComplete;

    QueryTask(BillingManager manager, SkuDetailsParams.Builder builder, String type, Runnable onComplete) {

        this.manager = manager;
        this.builder = builder;
        this.onComplete = onComplete;
    }

    public void run() {

        if (manager.billingClient != null) {
            manager.billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsHandler(this));
        }
    }
}

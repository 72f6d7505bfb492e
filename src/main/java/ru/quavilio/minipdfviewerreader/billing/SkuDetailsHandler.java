/*
 * Stores each product from a SKU details response in the manager's skuDetails map under its SKU
 * id, then runs the task's completion callback to chain the next query, or, when there is none,
 * tells the listener if no products were found at all.
 */
package ru.quavilio.minipdfviewerreader.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class SkuDetailsHandler implements SkuDetailsResponseListener {

    final QueryTask queryTask;

    SkuDetailsHandler(QueryTask queryTask) {
        this.queryTask = queryTask;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult r, List<SkuDetails> d) {

        // A failed or empty response adds nothing but still reaches the completion step, so the
        // query chain continues.
        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && d != null && d.size() > 0) {
            for (SkuDetails item : d) {
                queryTask.manager.skuDetails.put(item.getSku(), item);
            }
        }

        if (queryTask.onComplete != null) {
            queryTask.onComplete.run();
        } else {
            // After the chain from loadSkuDetails the map holds both queries' results, so
            // onNoProducts fires only when neither returned a product.
            if (queryTask.manager.skuDetails.size() == 0 && queryTask.manager.listener != null) {
                queryTask.manager.listener.onNoProducts();
            }
        }
    }
}

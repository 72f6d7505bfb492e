/*
 * Wraps the Play Billing client for the ad-removal and donation products. The constructor builds a
 * client with itself as purchase listener and connects at once; the first successful setup loads
 * product details and then queries owned purchases. Work that needs the service goes through
 * runWhenConnected, which runs it at once or after a fresh connection. Purchases from the store or
 * from a query go to the attached BillingListener and are then acknowledged, and a donation seen
 * with no listener is held until setListener. Product details are collected in the shared
 * skuDetails map by QueryTask and SkuDetailsHandler.
 */
package ru.quavilio.minipdfviewerreader.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quavilio.minipdfviewerreader.R;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Set true only by a successful setup and false when the service disconnects; runWhenConnected
     * reads it to decide whether a new connection must be started.
     */
    private boolean connected;
    /**
     * Package-visible so SkuDetailsHandler can reach it; every caller here checks it for null
     * before use.
     */
    BillingListener listener;

    /**
     * Holds the purchases handled since the last query; queryPurchases swaps in an empty list
     * before handling fresh results.
     */
    private List<Purchase> purchases = new ArrayList<>();

    /**
     * Product details keyed by SKU id; loadSkuDetails installs a new map and SkuDetailsHandler
     * fills it as query responses arrive.
     */
    Map<String, SkuDetails> skuDetails = new HashMap<>();

    // a donation arrived while no listener was attached
    private boolean donatePending = false;

    /**
     * Set to null by endConnection; QueryTask and queryPurchases check for that before using it.
     */
    BillingClient billingClient;

    public BillingManager(Context context) {

        BillingClient.Builder bd = BillingClient.newBuilder(context);
        bd.enablePendingPurchases();
        bd.setListener(this);
        billingClient = bd.build();

        // Connecting right away means details and purchases start loading as soon as the object
        // exists.
        connect();
    }

    private boolean isSubscriptionSupported() {
        if (billingClient == null) {
            return false;
        }
        // A response code of 0 is OK; any other code sends the unsupported-subscriptions message
        // to the listener, if one is attached, and returns false.
        BillingResult result = billingClient.isFeatureSupported("subscriptions");
        if (result.getResponseCode() != 0 && listener != null) {
            listener.onError(R.string.err_subscription_not_supported);
        }
        return result.getResponseCode() == 0;
    }

    public interface BillingListener {
        void onDonate();
        void onRemoveAds();
        void onError(int msg);

        void onNoProducts();
    }

    /**
     * Only the first listener is stored, so a later call leaves it in place; a pending donation is
     * still delivered to the listener passed in and the flag is cleared.
     */
    public void setListener(BillingListener listener) {

        if (this.listener == null) {
            this.listener = listener;
        }
        if (donatePending) {
            listener.onDonate();
            donatePending = false;
        }
    }

    public void endConnection() {

        // Only a ready client is ended and released; once it is null, later calls that check
        // billingClient skip their work.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    private void startConnection(final Runnable onConnected) {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // The callback runs only on code 0, so a task queued through runWhenConnected is
                // dropped when setup fails; every result still goes to handleBillingError, where
                // OK matches no case.
                if (result.getResponseCode() == 0) {
                    connected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
                handleBillingError(result);
            }
        });
    }

    private void connect() {

        // An already ready client needs nothing; otherwise the first successful setup loads SKU
        // details and then queries purchases.
        if (billingClient.isReady()) {
            return;
        }
        startConnection(new Runnable() {
            @Override
            public void run() {

                loadSkuDetails();
                queryPurchases();
            }
        });
    }

    private void querySkuDetails(SkuDetailsParams.Builder skuTypeParams, final String type, final Runnable onComplete) {

        runWhenConnected(new QueryTask(this, skuTypeParams, type, onComplete));
    }

    /**
     * When not connected, the task becomes the setup callback of a new connection and runs only if
     * that setup returns OK.
     */
    private void runWhenConnected(Runnable onConnected) {

        if (connected) {
            onConnected.run();
        } else {
            startConnection(onConnected);
        }
    }

    public Map<String, SkuDetails> getSkuDetails() {
        return skuDetails;
    }

    public void launchPurchaseFlow(final Activity activity, final SkuDetails details) {

        // Whatever the SKU type, no flow starts unless subscriptions are supported; in that case
        // isSubscriptionSupported has already sent the error to the listener.
        if (!isSubscriptionSupported()) {
            return;
        }

        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                BillingFlowParams.Builder bd = BillingFlowParams.newBuilder();
                bd.setSkuDetails(details);
                BillingFlowParams flowParams = bd.build();

                billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    /**
     * remove_ads_v1 fires onRemoveAds only when a listener exists, while donate_v1 without a
     * listener sets donatePending for setListener to deliver later; other SKUs are only recorded.
     */
    private void handlePurchase(Purchase purchase) {

        purchases.add(purchase);
        if (purchase.getSku().equals("remove_ads_v1") && listener != null) {
            listener.onRemoveAds();
        } else if (purchase.getSku().equals("donate_v1")) {
            if (listener != null) {
                listener.onDonate();
            } else {
                donatePending = true;
            }
        }
    }

    /**
     * ITEM_ALREADY_OWNED re-queries purchases so the owned item is dispatched again;
     * SERVICE_DISCONNECTED also reconnects after reporting; every other code, OK included, is
     * ignored.
     */
    private void handleBillingError(BillingResult msg) {

        int code = msg.getResponseCode();
        switch (code) {
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                queryPurchases();
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                if (listener != null) {
                    listener.onError(R.string.err_no_internet);
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                if (listener != null) {
                    listener.onError(R.string.err_service_disconnected);
                }
                connect(); // reconnect automatically
                break;
        }
    }

    /**
     * Only PURCHASED entries reach handlePurchase, but the second loop passes every entry in the
     * list to acknowledgePurchase.
     */
    private void handlePurchases(List<Purchase> list) {

        list.size();
        for (Purchase p : list) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                handlePurchase(p);
            } else {
                p.getPurchaseState();
            }
        }

        for (Purchase p : list) {
            acknowledgePurchase(p);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // An OK result with a null list also lands in handleBillingError, where OK matches no
        // case, so nothing happens.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            handlePurchases(list);
        } else {
            handleBillingError(billingResult);
        }
    }

    private void acknowledgePurchase(final Purchase purchase) {

        // The acknowledgement is sent by purchase token once the service is connected.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                final AcknowledgePurchaseParams.Builder ack = AcknowledgePurchaseParams.newBuilder();
                ack.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams params = ack.build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        billingResult.getResponseCode();
                    }
                });
            }
        });
    }

    private void queryPurchases() {

        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                if (billingClient != null) {
                    // Cleared first so the list ends up holding only what handlePurchases adds
                    // from this query.
                    purchases = new ArrayList<>();
                    Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

                    // Subscription purchases are appended to the in-app list only when the subs
                    // query returns OK and both lists are non-null, so one handlePurchases pass
                    // covers both types.
                    if (isSubscriptionSupported()) {

                        Purchase.PurchasesResult sub = billingClient.queryPurchases("subs");
                        if (sub.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null && sub.getPurchasesList() != null) {
                            result.getPurchasesList().addAll(sub.getPurchasesList());
                        }
                    } else {
                        result.getResponseCode();
                    }
                    if (result.getPurchasesList() != null) {
                        handlePurchases(result.getPurchasesList());
                    }
                }
            }
        });
    }

    private void loadSkuDetails() {

        // A fresh map per load, so SKUs from an earlier load do not remain.
        skuDetails = new HashMap<>();

        // Subscriptions are queried first and the in-app query is started from its completion
        // callback, so the two responses fill the map in that order.
        List<String> skuList = SkuLists.skusForType("subs");

        SkuDetailsParams.Builder bd = SkuDetailsParams.newBuilder();
        bd.setSkusList(skuList);
        bd.setType("subs");

        querySkuDetails(bd, "subs", new Runnable() {
            @Override
            public void run() {

                List<String> skuList = SkuLists.skusForType("inapp");

                SkuDetailsParams.Builder skuDetailsParams2 = SkuDetailsParams.newBuilder();
                skuDetailsParams2.setSkusList(skuList);
                skuDetailsParams2.setType("inapp");

                // A null completion marks this as the last query, so SkuDetailsHandler checks here
                // whether any product was found.
                querySkuDetails(skuDetailsParams2, "inapp", null);
            }
        });
    }
}

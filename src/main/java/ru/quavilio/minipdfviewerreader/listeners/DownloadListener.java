/*
 * Callbacks to show a product with its price and ownership flags, hide progress, or show an error.
 */
package ru.quavilio.minipdfviewerreader.listeners;

public interface DownloadListener {
    void showProduct(String sku, boolean hasAdPurchase, boolean hasDonation, String price);

    void hideProgress();

    void showError(int msg);
}

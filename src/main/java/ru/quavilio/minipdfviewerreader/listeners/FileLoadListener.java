package ru.quavilio.minipdfviewerreader.listeners;

public interface FileLoadListener {

    void showErrorCode(int code);

    void showPurchaseInfo(String sku, boolean hasPurchaseT, boolean hasPurchaseAd, boolean available, String price);

    void refresh();
}

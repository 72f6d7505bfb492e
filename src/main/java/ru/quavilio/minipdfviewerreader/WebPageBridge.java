/*
 * Receives page-change calls from WebView JavaScript, stores the page under "LAST_PAGE", then
 * notifies an optional listener.
 */
package ru.quavilio.minipdfviewerreader;

import android.webkit.JavascriptInterface;

public class WebPageBridge {

    private PageListener listener;

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onPageUpdated(int page) {
        Prefs.getInstance().putInt("LAST_PAGE", page);
        // Runs on the WebView's JavaScript thread rather than the main thread, so listeners must
        // post any UI work.
        if (listener != null) listener.onPageChanged(page);
    }

    public interface PageListener {

        void onPageChanged(int page);
    }
}

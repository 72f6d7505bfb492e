/*
 * Wraps a WebView that runs a viewer page from the app's assets and drives it by loading
 * javascript: URLs. openFile loads the viewer page with the document as a query value. Each time a
 * page finishes loading, extra CSS and the stored reader type are pushed in. Page changes come
 * back from the page through WebPageBridge into onPageChanged, but only while attach has made this
 * view the bridge's listener. Taps come from CustomWebView. Both are passed to the ActionListener
 * when one is set.
 */
package ru.quavilio.minipdfviewerreader.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.InputStream;

import ru.quavilio.minipdfviewerreader.ActionListener;
import ru.quavilio.minipdfviewerreader.Prefs;
import ru.quavilio.minipdfviewerreader.R;
import ru.quavilio.minipdfviewerreader.WebPageBridge;

public class PdfViewer extends LinearLayout implements WebPageBridge.PageListener {

    /**
     * Shared with the page; its listener decides whether page changes reach this view.
     */
    private final WebPageBridge pageBridge = new WebPageBridge();

    private ActionListener listener;
    private CustomWebView webView;

    private String filePassword = null;

    @SuppressLint({"SetJavaScriptEnabled"})
    private void setupWebView(Context context) {
        View root = LinearLayout.inflate(context, R.layout.pdf_viewer_layout, this);
        webView = root.findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
            // Scripts and file access let the local viewer page run and read the document. The
            // initial scale of 1, with wide viewport and overview mode, starts the page zoomed
            // out.
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setBuiltInZoomControls(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setDisplayZoomControls(false);
            settings.setAllowFileAccess(true);
        webView.setInitialScale(1);

        webView.setWebChromeClient(new WebChromeClient());
        // The page reaches pageBridge under the name "JSInterface".
        webView.addJavascriptInterface(pageBridge, "JSInterface");
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // This runs on every finished load, so the night-mode rule and the stored reader
                // type are applied again after each file opens.
                injectCss();
                webView.loadUrl("javascript:(function(){setReaderType(" + Prefs.getInstance().getInt("PREF_READER_TYPE", 0) + ");})()");
                super.onPageFinished(view, url);
            }
        });

        webView.setTouchListener(new CustomWebView.TouchListener() {
            @Override
            public void onTap() {
                if (listener != null)
                    listener.onTap();
            }
        });

    }

    private void injectCss() {
        try {
            InputStream inputStream = getContext().getAssets().open("web/viewer.css");
            // The stylesheet is read with one call into a buffer sized by available().
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            String css = new String(buffer, 0, buffer.length);
            if (Prefs.getInstance().getBoolean("PREF_NIGHT_MODE", false)) {
                css += "#viewerContainer > #viewer > .page > .canvasWrapper > canvas " +
                        "{filter: grayscale(100%); filter: invert(100%);}";
            }

            // Base64 lets the CSS, with its quotes and line breaks, sit inside the single-quoted
            // JavaScript string. The page decodes it with atob and appends it as a style element
            // in head. Any failure, such as a missing asset, is printed and the page keeps its own
            // styles.
            String encoded = Base64.encodeToString(css.getBytes(), Base64.NO_WRAP);
            webView.loadUrl("javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var style = document.createElement('style');style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encoded + "');parent.appendChild(style)})()");

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the password given to openFile until reset or clearPassword sets it to null.
     */
    public String getFilePassword() {
        return filePassword;
    }

    public PdfViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView(context);
    }

    /**
     * While detached the bridge has no listener, so page changes reach neither this view nor the
     * ActionListener; attach sets it again.
     */
    public void detach(){
        pageBridge.setListener(null);
    }

    public void attach(){
        pageBridge.setListener(this);
    }

    public void reset(){
        // Loading a blank page stops showing the current document, and the stored password is
        // dropped with it.
        webView.loadUrl("about:blank");
        clearPassword();
    }

    public void nextPage(){
        // Page turns click the page's own "next" and "previous" elements, so they act like the
        // viewer's buttons.
        webView.loadUrl("javascript:(function(){document.getElementById('next').click();})()");
    }

    public void previousPage(){
        webView.loadUrl("javascript:(function(){document.getElementById('previous').click();})()");
    }

    // position is the 0-based index from the page dialog; the page script counts from 1
    public void goToPage(int position){
        webView.loadUrl("javascript:(function(){goToPage(" + (position + 1) + ");})()");
    }

    // 0 - vertical, 1 - horizontal scrolling
    public void toggleReaderType(){
        // Flips the stored value from 0 to 1 or 1 to 0, saves it, and applies it to the open page.
        // onPageFinished reads it again on the next load.
        int readerType = Prefs.getInstance().getInt("PREF_READER_TYPE", 0) == 0 ? 1 : 0;
        Prefs.getInstance().putInt("PREF_READER_TYPE", readerType);
        webView.loadUrl("javascript:(function(){setReaderType(" + readerType + ");})()");
    }

    public void setPageCount(int count){
    }

    public void openFile(Uri uri, int position, String password) {
        this.filePassword = password;
        // Uri.encode escapes "/", ":" and "?", so the whole document URI stays one file value. The
        // position goes into the fragment as given: position 3 adds "#page=3".
        String params = "?file=" + Uri.encode(uri.toString()) + "#page=" + position;
        webView.loadUrl("file:///android_asset/web/viewer.html" + params);
    }

    public void clearPassword() {
        filePassword = null;
    }

    public void setListener(ActionListener actionListener) {
        this.listener = actionListener;
    }

    /**
     * Forwarded as onIndexChanged with the page number as the bridge reported it, and dropped when
     * no listener is set.
     */
    @Override
    public void onPageChanged(int page) {
        if (listener != null)
            listener.onIndexChanged(page);
    }
}

package com.ixridor.adformtrackingsdk.web;

import android.content.Context;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixridor.adformtrackingsdk.utils.Utils;

/**
 * WebView with Javascript enabled.
 */
public class AdWebView extends WebView {

    /**
     * Encoding type of HTML code.
     */
    public static final String ENCODING = "utf-8";
    /**
     * MIME type of HTML code.
     */
    public static final String MIME = "text/html";

    /**
     * Base URL for loaded HTML data.
     */
    private static final String BASE_URL = "file://Android";


    /**
     * Creates WebView with JavaScript enabled and JS console messages logged.
     *
     * @param context Context
     */
    @SuppressWarnings("deprecation")
    public AdWebView(Context context) {
        super(context);
        this.getSettings().setJavaScriptEnabled(true);
        // The page has a file base URL and pulls in a remote script, so neither file nor universal
        // access from file URLs is allowed; both settings exist only from API 16 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.getSettings().setAllowUniversalAccessFromFileURLs(false);
            this.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Utils.d("WebChromeClient:JS:onConsoleMessage: " + consoleMessage);
                // The superclass result is passed on, so messages are still handled in the default
                // way after they are logged.
                return super.onConsoleMessage(consoleMessage);
            }
        });

    }

    public void loadData(String data) {
        this.loadDataWithBaseURL(BASE_URL, data, MIME, ENCODING, null);
    }
}

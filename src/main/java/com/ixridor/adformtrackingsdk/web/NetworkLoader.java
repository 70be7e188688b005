/*
 * Loads tracking pages into a WebView and reports when each one finishes loading. load fills the
 * default parameters, remembers the track point and events, builds the page with JSBuilder3 and
 * posts loadData to the main thread. The page's onload script calls contentLoaded through the
 * registered interface, which passes the remembered point and events to LoadCallbacks and then
 * clears them. Only one load is tracked at a time, so a second load before the first finishes
 * overwrites the remembered point.
 */
package com.ixridor.adformtrackingsdk.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.ixridor.adformtrackingsdk.TrackPoint;
import com.ixridor.adformtrackingsdk.entities.DefaultParameters;
import com.ixridor.adformtrackingsdk.entities.FBEvent;
import com.ixridor.adformtrackingsdk.exceptions.BuildException;
import com.ixridor.adformtrackingsdk.interfaces.CustomVars;
import com.ixridor.adformtrackingsdk.utils.Utils;

import java.util.ArrayList;

public class NetworkLoader {

    private static final String JS_CB_CONFIGURATION_PRESET = "AdformNativeJs.configurationPreset";

    private static final String JS_CB_CONTENT_LOADED = "AdformNativeJs.contentLoaded";

    private static final String JS_CB_ERROR = "AdformNativeJs.gotError";

    private static final String JS_CB_PRINT = "AdformNativeJs.nativePrint";

    private static final String JS_CB_STARTACTIVITY = "AdformNativeJs.startApp";

    /**
     * Public so the page builder can inject it: onload sends the final HTML to contentLoaded and
     * onerror calls gotError, both through the interface name below.
     */
    public static final String NATIVE_JS_CALLBACK_HEADER = "<script type=\"text/javascript\">\n"
            + "function finishedLoading() {\n"
            + "   "
            + JS_CB_CONTENT_LOADED
            + "(document.documentElement.outerHTML);\n"
            + "};\n"
            + "function nativePrint(call) {\n"
            + "   "
            + JS_CB_PRINT
            + "(call);\n"
            + "};\n"
            + "function startApp(call) {\n"
            + "   "
            + JS_CB_STARTACTIVITY
            + "(call);\n"
            + "};\n"
            + "function gotError(){\n"
            + "   "
            + JS_CB_ERROR
            + "(); };\n"
            + "window.onload = function(){finishedLoading();};\n"
            + "window.onerror = function(){gotError();};\n" + "</script>\n";


    public static final String NATIVE_JS_INTERFACE = "AdformNativeJs";

    private String advertisingId;

    private Context context;

    private final DefaultParameters defaultParameters;

    private Handler handler;

    private LoadCallbacks listener;

    private TrackPoint loadingTrackPoint = null;

    private ArrayList<FBEvent> loadingEvents;

    private AdWebView webView;

    /**
     * Registers this object for page callbacks, creates a main-thread handler for WebView calls,
     * and turns on cookie acceptance so the page can set cookies.
     */
    public NetworkLoader(Context context, LoadCallbacks listener) {
        this.context = context;

        webView = new AdWebView(context);
        webView.addJavascriptInterface(this, NATIVE_JS_INTERFACE);


        handler = new Handler(Looper.getMainLooper());

        defaultParameters = new DefaultParameters();

        this.listener = listener;

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        cookieSyncManager.startSync();
        CookieManager.getInstance().setAcceptCookie(true);

    }

    public void load(TrackPoint trackPoint) {
        load(trackPoint, null);
    }

    /**
     * A BuildException is only logged and nothing is loaded, although the point and events are
     * already remembered. loadData is posted because WebView methods must run on the main thread.
     */
    public void load(TrackPoint trackPoint, ArrayList<FBEvent> events) {
        try {
            // Fills the defaults with the current advertising id, so setAdvertisingId must be
            // called before load for the id to be used.
            defaultParameters.populateDefaultParameters(context, advertisingId);

            loadingTrackPoint = trackPoint;
            loadingEvents = events;

            final String javascript = JSBuilder3.start(trackPoint, defaultParameters)
                    .setCallbackHeader(NATIVE_JS_CALLBACK_HEADER)
                    .setEvents(events)
                    .build();

            Utils.w(javascript);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadData(javascript);
                }

            });

        } catch (BuildException e) {

            Utils.e(e.getMessage());

        }

    }

    public void setAdvertisingId(String advertisingID) {
        this.advertisingId = advertisingID;
    }

    /**
     * Runs from the page's onload. It reports the remembered point and events, then clears them,
     * so a later callback without a new load reports nulls.
     */
    @JavascriptInterface
    public void contentLoaded(String html) {
        if (listener != null) {
            listener.onLoadingFinished(loadingTrackPoint, loadingEvents);
        }

        loadingTrackPoint = null;
        loadingEvents = null;
    }

    /**
     * These empty methods give the header's nativePrint, startApp and onerror calls a method to
     * reach.
     */
    @JavascriptInterface
    public void nativePrint(String call) {

    }

    @JavascriptInterface
    public void startApp(String call) {

    }

    @JavascriptInterface
    public void gotError() {

    }

    /**
     * Receives the track point and events of the load that just finished; the events list is null
     * when load was called without events.
     */
    public interface LoadCallbacks {
        public void onLoadingFinished(TrackPoint point,
                ArrayList<? extends CustomVars> events);
    }
}

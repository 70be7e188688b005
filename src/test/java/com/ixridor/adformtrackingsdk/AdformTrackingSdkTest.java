/*
 * Tests for the tracking SDK, run by Robolectric in a plain Application. Each test starts as a
 * fresh process: restartProcess clears the facade's handler, the storage's static lists and the
 * load flags, and the network is reported as connected Wi-Fi. Each track point is delivered by
 * loading an HTML page into the handler's web view. The tests read that page from ShadowWebView
 * and play the browser by calling the loader's JavaScript interface contentLoaded, after which the
 * next queued point may load. They check the install, start and custom events, their order, the
 * queue across a pause and restart, the web view's file access settings, and that an unstarted or
 * disabled tracker sends nothing.
 */
package com.ixridor.adformtrackingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebSettings;

import com.ixridor.adformtrackingsdk.database.DatabaseStorage;
import com.ixridor.adformtrackingsdk.entities.FBEvent;
import com.ixridor.adformtrackingsdk.exceptions.TrackingHandlerException;
import com.ixridor.adformtrackingsdk.web.AdWebView;
import com.ixridor.adformtrackingsdk.web.NetworkLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdformTrackingSdkTest {
    /**
     * The same id shows up in the app's tracking log as adf.post(323732,.
     */
    static final int TRACK_ID = 323732;
    /**
     * The pattern captures the word-character event name that follows "event": " in a page's HTML.
     */
    private static final Pattern EVENT = Pattern.compile("\"event\": \"(\\w+)\"");

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state survives from one test to the next, so each test starts by clearing it.
        restartProcess();
        AdformTrackingSdk.setEnabled(true);
        setNetwork(true);
    }

    @Test
    public void queueSurvivesPauseAndRestartAndPointsLeaveOnlyWhenLoaded() {
        AdformTrackingSdk.startTracking(app, TRACK_ID);
        AdformTrackingSdk.onResume(app);
        idle();
        // The first resume after starting loads a page for the install event.
        assertEquals("MOBILE_APP_INSTALL", event(webView().getLastLoadDataWithBaseURL().data));
        AdformTrackingSdk.onPause();

        restartProcess();
        AdformTrackingSdk.startTracking(app, TRACK_ID);
        AdformTrackingSdk.onResume(app);
        // After the restart, the queue holds the install page that was loaded but never reported
        // as loaded, plus a new start and a custom point.
        AdformTrackingSdk.sendTrackPoint(point("Chat"));
        List<String> events = new ArrayList<>();
        for (String page : loadAllPages()) {
            events.add(event(page));
        }
        Collections.sort(events);
        // Sorting ignores order here: one install, two starts (one per resume) and one custom
        // event must all be sent.
        assertEquals(Arrays.asList("CUSTOM_APP_EVENT", "MOBILE_APP_INSTALL", "MOBILE_APP_START", "MOBILE_APP_START"), events);
    }

    @Test
    public void pointsGoInOrderEachAfterThePreviousLoadedWithEventsOnTheStartPage() {
        AdformTrackingSdk.startTracking(app, TRACK_ID);
        AdformTrackingSdk.onResume(app);
        AdformTrackingSdk.sendTrackPoint(point("Chat"));
        idle();
        ShadowWebView web = webView();
        ShadowWebView.LoadDataWithBaseURL install = web.getLastLoadDataWithBaseURL();
        idle();
        // Until the page reports it has loaded, a further idle loads nothing new: the last load is
        // the very same object.
        assertSame(install, web.getLastLoadDataWithBaseURL());

        List<String> pages = loadAllPages();
        assertEquals("MOBILE_APP_INSTALL", event(pages.get(0)));
        assertFalse(pages.get(0).contains("fb_mobile_activate_app"));
        assertEquals("MOBILE_APP_START", event(pages.get(1)));
        // The Facebook activation event travels only on the start page, not on the install or
        // custom pages.
        assertTrue(pages.get(1).contains("fb_mobile_activate_app"));
        assertEquals("CUSTOM_APP_EVENT", event(pages.get(2)));
        assertTrue(pages.get(2).contains("|Chat"));
        assertFalse(pages.get(2).contains("fb_mobile_activate_app"));
        assertEquals(3, pages.size());
        // The page's remote script gets no file or other-origin access through its file base URL.
        WebSettings settings = new AdWebView(app).getSettings();
        // Both file URL access settings must stay off on a fresh AdWebView.
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
    }

    @Test
    public void sentEventsStayGoneAfterASaveAndARestart() {
        DatabaseStorage store = new DatabaseStorage(app);
        // One event is written with value 2.0 and no parameters, saved, deleted and saved again.
        store.write("tff_sent_message", 2.0, new HashMap<String, Object>());
        DatabaseStorage.save(app);
        store.batchDelete(store.getAllEvents());
        DatabaseStorage.save(app);
        restartProcess();
        DatabaseStorage.restore(app);
        // After a restart, restore must load an empty queue, so the second save must have stored
        // the deletion.
        assertTrue(store.getAllEvents().isEmpty());
    }

    @Test
    public void unstartedOrDisabledTrackerRefusesAndSendsNothing() {
        MainHandler handler = new MainHandler();
        // A handler that was never started throws on resume and on sending a point.
        assertThrows(TrackingHandlerException.class, () -> handler.onResume(app));
        assertThrows(TrackingHandlerException.class, () -> handler.sendTrackPoint(point("Chat")));

        AdformTrackingSdk.setEnabled(false);
        AdformTrackingSdk.startTracking(app, TRACK_ID);
        AdformTrackingSdk.onResume(app);
        AdformTrackingSdk.sendTrackPoint(point("Chat"));
        idle();
        // Starting while disabled leaves no page loaded.
        assertNull(webView().getLastLoadDataWithBaseURL());
        AdformTrackingSdk.setEnabled(true);
        AdformTrackingSdk.onResume(app);
        idle();
        // Enabling afterwards and resuming still loads nothing, because the start happened while
        // tracking was disabled.
        assertNull(webView().getLastLoadDataWithBaseURL());
    }

    static TrackPoint point(String section) {
        // The section name is what appears in the custom event page as "|Chat".
        TrackPoint point = new TrackPoint(7);
        point.setSectionName(section);
        return point;
    }

    private static String event(String page) {
        Matcher matcher = EVENT.matcher(page);
        // Returns null when the page names no event.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * A new process: the facade's handler and the library's in-memory queue are gone.
     */
    static void restartProcess() {
        // Clearing the handler makes the next startTracking build a new one, and clearing the
        // flags and lists forces storage to reload as in a new process.
        ReflectionHelpers.setStaticField(AdformTrackingSdk.class, "handler", null);
        ReflectionHelpers.setStaticField(TrackPoint.class, "isLoaded", false);
        ReflectionHelpers.setStaticField(FBEvent.class, "isLoaded", false);
        ((List<?>) ReflectionHelpers.getStaticField(DatabaseStorage.class, "trackPoints")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(DatabaseStorage.class, "fbEvents")).clear();
    }

    static void setNetwork(boolean available) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info reads as offline; otherwise a connected Wi-Fi network is
        // reported.
        shadowOf(manager).setActiveNetworkInfo(available ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tracking web view of the facade's handler.
     */
    static ShadowWebView webView() {
        // The web view is reached by reflection through handler, sendService and loader, so this
        // fails if tracking was never started.
        MainHandler handler = ReflectionHelpers.getStaticField(AdformTrackingSdk.class, "handler");
        NetworkLoader loader = ReflectionHelpers.getField(handler.sendService, "loader");
        AdWebView web = ReflectionHelpers.getField(loader, "webView");
        return shadowOf(web);
    }

    /**
     * Plays the browser: reports each loaded page until no new one comes; returns their HTML.
     */
    static List<String> loadAllPages() {
        // Idling first lets any pending load reach the web view before the last load is read.
        idle();
        ShadowWebView web = webView();
        NetworkLoader js = (NetworkLoader) web.getJavascriptInterface(NetworkLoader.NATIVE_JS_INTERFACE);
        List<String> pages = new ArrayList<>();
        ShadowWebView.LoadDataWithBaseURL load, last = null;
        // Loads are compared by identity; the loop stops once reporting a page produced no new
        // load.
        while ((load = web.getLastLoadDataWithBaseURL()) != last) {
            last = load;
            pages.add(load.data);
            // Each page is reported as loaded with its own HTML, which lets the loader move on to
            // the next queued point.
            js.contentLoaded(load.data);
            idle();
        }
        return pages;
    }
}

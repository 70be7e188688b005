/*
 * Robolectric tests for the SDK's older entry points: a store backed by the content provider, the
 * two JavaScript page builders, and the Tracking facade driven with a TrackingPoint. They rely on
 * static helpers in AdformTrackingSdkTest for sample points, for resetting process state, for
 * network state and for collecting loaded pages. The store test registers the provider under the
 * authority the manifest gives it before it creates the store.
 */
package com.ixridor.adformtrackingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;

import com.ixridor.adformtrackingsdk.database.AdformContentProvider;
import com.ixridor.adformtrackingsdk.database.DatabaseStorageUtil;
import com.ixridor.adformtrackingsdk.entities.FBEvent;
import com.ixridor.adformtrackingsdk.entities.TrackPointOld;
import com.ixridor.adformtrackingsdk.web.JSBuilder2;
import com.ixridor.adformtrackingsdk.web.JavaScriptBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeprecatedApiTest {

    @Test
    public void providerBackedStoreWritesReadsAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host creates the provider the manifest registers.
        String authority = app.getPackageManager().getProviderInfo(new ComponentName(app, AdformContentProvider.class), 0).authority;
        Robolectric.setupContentProvider(AdformContentProvider.class, authority);
        DatabaseStorageUtil store = new DatabaseStorageUtil(app);
        store.write(AdformTrackingSdkTest.point("First"));
        store.write(AdformTrackingSdkTest.point("Second"));
        // The assertions show that getFirstTrackPoint returns the oldest point still stored, so
        // deleting "First" leaves "Second" at the front.
        TrackPoint first = store.getFirstTrackPoint();
        assertEquals("First", first.getSectionName());
        store.delete(first);
        assertEquals("Second", store.getFirstTrackPoint().getSectionName());

        HashMap<String, Object> params = new HashMap<>();
        params.put("fb_content_type", "text");
        // The event has a value of 2.0 and one parameter, and the checks below need the name, the
        // value and the whole params map to read back equal.
        store.write("tff_sent_message", 2.0, params);
        ArrayList<FBEvent> events = store.getAllEvents();
        assertEquals("tff_sent_message", events.get(0).getEventName());
        assertEquals(2, events.get(0).getValueToSum());
        assertEquals(params, events.get(0).getParams());
        // batchDelete removes every event in the list, and the last read must then find no events.
        store.batchDelete(events);
        assertTrue(store.getAllEvents().isEmpty());
    }

    @Test
    public void oldBuildersMakeTrackingPages() throws Exception {
        // The id 42 appears in the page as the pm field, and the app and section names are joined
        // into pagename as '<Talk4fun>|<Chat>'.
        TrackPointOld old = new TrackPointOld(42);
        old.setAppName("Talk4fun");
        old.setSectionName("Chat");
        old.addParameter("sum", "5");
        JavaScriptBuilder builder = new JavaScriptBuilder();
        builder.setApplicationStarted(false);
        builder.setTrackingPoint(old);
        String page = builder.getFULLString();
        assertTrue(page.contains(" pm: 42,"));
        assertTrue(page.contains("pagename: encodeURIComponent('<Talk4fun>|<Chat>')"));
        assertTrue(page.contains("order: {'sum':'5'}"));
        // Parameters given to the builder itself go into the page too.
        HashMap<String, String> custom = new HashMap<>();
        custom.put("orderid", "7");
        // Using a new builder keeps the sum parameter of the first page out of the order checked
        // here, so only the custom map can produce it.
        builder = new JavaScriptBuilder();
        builder.setTrackingPoint(new TrackPointOld(42));
        builder.setCustomParameters(custom, "Order");
        assertTrue(builder.getFULLString().contains("order: {'orderid':'7'}"));
        // The old store's parameters column reads back with the keys and values, empty ones too,
        // as they were stored, and an empty map as an empty map.
        old.addParameter("currency", "SEK");
        old.addParameter("note", "");
        TrackPointOld stored = new TrackPointOld(42);
        // getContentValues packs the parameters into one string, and setParameters parses that
        // string back. Here that covers three entries (sum, currency and an empty note) and then
        // an empty map.
        stored.setParameters(old.getContentValues().getAsString("parameters"));
        assertEquals(old.getParameters(), stored.getParameters());
        old.setParameters(new HashMap<String, String>());
        stored.setParameters(old.getContentValues().getAsString("parameters"));
        assertTrue(stored.getParameters().isEmpty());

        // The helper's point carries the id that the page shows as pm 7.
        TrackPoint point = AdformTrackingSdkTest.point("Chat");
        point.setAppName("Talk4fun");
        point.addParameter("sum", "5");
        // JSBuilder2 is used as a chain: start with the point, add the advertising id, which shows
        // up quoted as adid, then build the page.
        page = JSBuilder2.start(point).setAdvertisingId("ad-1").build();
        assertTrue(page.contains(" pm: 7,"));
        assertTrue(page.contains(" adid: \"ad-1\","));
        assertTrue(page.contains("pagename: encodeURIComponent('<Talk4fun>|<Chat>')"));
        assertTrue(page.contains(", order: {'sum':'5'}"));
    }

    @Test
    public void trackingAliasesSendThroughTheFacade() {
        // The test starts from reset process state with the network reported as available, so the
        // pages below come only from this test.
        AdformTrackingSdkTest.restartProcess();
        AdformTrackingSdkTest.setNetwork(true);
        Application app = RuntimeEnvironment.getApplication();
        Tracking.setDefaultApplicationName("Talk4fun");
        // Starting and then resuming produces the Start post with id 323732 at index 1, ahead of
        // the Chat point's post with id 9 at index 2.
        Tracking.startTracking(app, AdformTrackingSdkTest.TRACK_ID);
        Tracking.onResume(app);
        TrackingPoint point = new TrackingPoint(9);
        point.setDefaultApplicationName("Talk4fun");
        point.setSectionName("Chat");
        Tracking.sendTrackingEvent(point);

        List<String> pages = AdformTrackingSdkTest.loadAllPages();
        assertTrue(pages.get(1).contains("adf.post(323732,'Talk4fun|Start'"));
        assertTrue(pages.get(2).contains("adf.post(9,'Talk4fun|Chat'"));
        Tracking.onStop();
    }
}

/*
 * Builds the HTML page that reports a track point. The head loads a remote tracking script, and an
 * inline script fills adfJson with version, tracker, a type-dependent event and a data object from
 * formData. It then optionally creates an order from the track point's parameters and posts
 * everything under the track point id and an app|section page name. Callers get an instance from
 * start, may chain setCallbackHeader and setEvents, then call build. A missing track point,
 * default parameters or section name raises BuildException, while a JSON failure is printed and
 * makes build return null.
 */
package com.ixridor.adformtrackingsdk.web;

import android.text.TextUtils;

import com.ixridor.adformtrackingsdk.TrackPoint;
import com.ixridor.adformtrackingsdk.entities.DefaultParameters;
import com.ixridor.adformtrackingsdk.entities.FBEvent;
import com.ixridor.adformtrackingsdk.exceptions.BuildException;
import com.ixridor.adformtrackingsdk.interfaces.CustomParams;
import com.ixridor.adformtrackingsdk.interfaces.CustomVars;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.ixridor.adformtrackingsdk.TrackPoint.TrackType.DOWNLOAD;
import static com.ixridor.adformtrackingsdk.TrackPoint.TrackType.REGULAR;
import static com.ixridor.adformtrackingsdk.TrackPoint.TrackType.START;
import static com.ixridor.adformtrackingsdk.TrackPoint.TrackType.UPDATE;

@SuppressWarnings({"MagicNumber", "StringBufferWithoutInitialCapacity"})
public class JSBuilder3 {

    public static final String VERSION = "1.0";
    public static final String TRACKER = "Android.1.1";
    public static final String FACEBOOK_API = "2.2";

    // These are instance fields, so an instance's head markup can be replaced before build. The
    // callback header is placed between the two parts, inside head.
    public String HEADER_1 = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n" +
            "\"http://www.w3.org/TR/html4/loose.dtd\">\n" +
            "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
            "<head>\n";

    public String HEADER_2 = "<meta http-equiv=\"Content-Type\" content=\"text/html; " +
            "charset=utf-8\" />\n" +
            "<title>Android.1.1</title>\n" +
            "</head>\n" +
            "<body>\n";

    public final String FOOTER = "</body>\n</html>";

    private TrackPoint trackPoint;
    private DefaultParameters defaultParameters;
    private String callbackHeader;
    private ArrayList<FBEvent> events;

    private JSBuilder3(TrackPoint trackPoint, DefaultParameters defaultParameters) {
        this.trackPoint = trackPoint;
        this.defaultParameters = defaultParameters;
    }

    public static JSBuilder3 start(TrackPoint trackPoint, DefaultParameters defaultParameters) {
        return new JSBuilder3(trackPoint, defaultParameters);
    }

    public String build() throws BuildException {

        if (trackPoint == null) {
            throw new BuildException("TrackPoint is missing.");
        }

        if (defaultParameters == null) {
            throw new BuildException("DefaultParameters are missing.");
        }

        try {
            JSONObject jsonObjectData = formData();

            StringBuilder builder = new StringBuilder();
            builder.append(HEADER_1);

            builder.append(!TextUtils.isEmpty(callbackHeader) ? callbackHeader : "");

            builder.append(HEADER_2);

            builder.append("    <script type=\"text/javascript\" src=\"")
                    .append("https://track.adform.net/serving/scripts/trackpoint/")
                    .append("\"></script>\n");
            builder.append("    <script type=\"text/javascript\">\n");
            builder.append("        var adfJson = {\n");

            builder.append("            \"version\": \"").append(VERSION).append("\",\n");
            builder.append("            \"tracker\": \"").append(TRACKER).append("\",\n");

            // The outer event is MOBILE_APP_INSTALL, _UPDATE or _START by type and
            // CUSTOM_APP_EVENT for REGULAR. Any other type adds no event key, and formData sets
            // its own, differently named event inside data.
            if (trackPoint.getType() == DOWNLOAD) {
                builder.append("            \"event\": \"MOBILE_APP_INSTALL\",\n");
            }
            if (trackPoint.getType() == UPDATE) {
                builder.append("            \"event\": \"MOBILE_APP_UPDATE\",\n");
            }
            if (trackPoint.getType() == START) {
                builder.append("            \"event\": \"MOBILE_APP_START\",\n");
            }
            if (trackPoint.getType() == TrackPoint.TrackType.REGULAR) {
                builder.append("            \"event\": \"CUSTOM_APP_EVENT\",\n");
            }

            // toString(4) pretty-prints with four-space indentation, and the JSON lands as a JS
            // object literal, not a string.
            builder.append("            \"data\": ").append(jsonObjectData.toString(4))
                    .append("\n");
            builder.append("        };\n");

            JSONObject jsonObjectOrder = formOrder(trackPoint.getParameters());

            // formOrder returns null for null or empty parameters, so createOrder is emitted only
            // when at least one parameter exists.
            if (jsonObjectOrder != null) {
                builder.append(String.format("        adf.createOrder(%s);\n",
                        jsonObjectOrder.toString(4)));
            }
            // The track point id is inserted unquoted as a script expression, while the page name,
            // e.g. Shop|Cart, is escaped for the single-quoted literal. A BuildException from
            // formPageName propagates, since only JSONException is caught.
            builder.append(String.format("        adf.post(%s,'%s', adfJson);\n",
                    trackPoint.getTrackPointId(), escapeJs(formPageName())));
            builder.append("    </script>\n");

            builder.append(FOOTER);

            return builder.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSBuilder3 setCallbackHeader(String callbackHeader) {
        this.callbackHeader = callbackHeader;
        return this;
    }

    // Omits advertiser_id and attribution when they are null. The data-level event is
    // MOBILE_APP_INSTALL for DOWNLOAD and CUSTOM_APP_EVENTS for START, UPDATE and REGULAR.
    private JSONObject formData() throws JSONException {
        JSONObject jsonObjectData = new JSONObject();
        jsonObjectData.put("sdk", defaultParameters.getSdk());

        if (defaultParameters.getAdvertisingId() != null) {
            jsonObjectData.put("advertiser_id", defaultParameters.getAdvertisingId());
        }

        jsonObjectData.put("advertiser_tracking_enabled", defaultParameters.isAdvertisingIdEnabled());
        jsonObjectData.put("application_tracking_enabled", defaultParameters.isApplicationTrackingEnabled());
        jsonObjectData.put("application_package_name", defaultParameters.getApplicationPackageName());
        jsonObjectData.put("bundle_version", defaultParameters.getBundleVersion());
        jsonObjectData.put("bundle_short_version", String.valueOf(defaultParameters.getBundleShortVersion()));
        jsonObjectData.put("extinfo", defaultParameters.getExtInfo());

        if (defaultParameters.getAttributionId() != null) {
            jsonObjectData.put("attribution", defaultParameters.getAttributionId());
        }

        jsonObjectData.put("format", "json");
        jsonObjectData.put("auto_publish", false);

        if (trackPoint.getType() == DOWNLOAD) {
            jsonObjectData.put("event", "MOBILE_APP_INSTALL");
        }
        if (trackPoint.getType() == START || trackPoint.getType() == UPDATE || trackPoint.getType() == REGULAR) {
            jsonObjectData.put("event", "CUSTOM_APP_EVENTS");
        }
        jsonObjectData.put("facebook_api", FACEBOOK_API);

        // Only START and REGULAR carry custom_events_file: each set FBEvent first, then the track
        // point itself when it has an event name. Entries that failed to build come back null and
        // are skipped, so the array may be empty.
        if (trackPoint.getType() == START ||
                trackPoint.getType() == REGULAR) {
            JSONArray jsonCustomEventsFile = new JSONArray();

            JSONObject object;
            if (events != null && events.size() > 0) {
                for (FBEvent event : events) {
                    // Each event is passed as both its vars and its params. The track point passes
                    // null params, so its parameters go to the order instead.
                    object = formCustomEventFileObject(event, event);
                    if (object != null) {
                        jsonCustomEventsFile.put(object);
                    }
                }
            }
            if (!TextUtils.isEmpty(trackPoint.getEventName())) {
                object = formCustomEventFileObject(trackPoint, null);
                if (object != null) {
                    jsonCustomEventsFile.put(object);
                }
            }
            jsonObjectData.put("custom_events_file", jsonCustomEventsFile);
        }

        return jsonObjectData;
    }
    // The puts run in an anonymous JSONObject initializer, so a JSONException from any put aborts
    // construction and null is returned. _valueToSum appears only when positive, and _ui falls
    // back to no_ui when empty. Custom params are copied last, so a param sharing an underscore
    // key's name replaces it.
    protected JSONObject formCustomEventFileObject(final CustomVars customVar, final CustomParams customParams) {

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject() {{
                put("_eventName", customVar.getEventName());
                put("_logTime", customVar.getLogTime());
                if (customVar.getValueToSum() > 0) {
                    put("_valueToSum", customVar.getValueToSum());
                }
                if (!TextUtils.isEmpty(customVar.getUi())) {
                    put("_ui", customVar.getUi());
                } else {
                    put("_ui", "no_ui");
                }
                if (customParams != null) {
                    if (customParams != null && customParams.getParams() != null
                            && customParams.getParams().size() > 0) {
                        for (String key : customParams.getParams().keySet()) {

                            put(key, customParams.getParams().get(key));
                        }
                    }
                }
            }};
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    // {sku=A1} gives {"sku":"A1"}, and null or empty input gives null.
    private JSONObject formOrder(HashMap<String, String> parameters) throws JSONException {

        JSONObject jsonObjectOrder = null;
        if (parameters != null && parameters.size() != 0) {
            jsonObjectOrder = new JSONObject();
            for (String key : parameters.keySet()) {
                jsonObjectOrder.put(key, parameters.get(key));
            }
        }

        return jsonObjectOrder;
    }

    // Shop and Cart give Shop|Cart. A null app name becomes the text null.
    private String formPageName() throws BuildException {
        StringBuilder pageName = new StringBuilder();

        pageName.append(trackPoint.getAppName());
        if (trackPoint.getSectionName() == null) {
            throw new BuildException("Trying to send TrackPoint with empty section name.");
        }
        pageName.append("|");
        pageName.append(trackPoint.getSectionName());

        return pageName.toString();
    }

    private static String escapeJs(final String value) {
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1).replace("'", "\\'");
    }

    // Events are read only when build runs, so set them first; a null or empty list adds no event
    // entries.
    public JSBuilder3 setEvents(ArrayList<FBEvent> events) {
        this.events = events;
        return this;
    }
}

/*
 * Assembles a tracking HTML page for a track point. An inline script defines a _adftrack config
 * object and injects a remote asynchronous tracking script, and a noscript block repeats the same
 * values as query parameters of an image URL. Callers get an instance from start, chain the
 * optional header, referrer and advertising id setters, then call build, which throws
 * BuildException when no track point was given. Script values pass through escapeJs and URL values
 * through escapeHtml, while printValue decides whether a null value is dropped or printed.
 */
package com.ixridor.adformtrackingsdk.web;

import android.text.TextUtils;

import com.ixridor.adformtrackingsdk.TrackPoint;
import com.ixridor.adformtrackingsdk.exceptions.BuildException;
import com.ixridor.adformtrackingsdk.utils.Utils;

import org.json.JSONObject;

import java.util.Map;

@SuppressWarnings({"MagicNumber", "StringBufferWithoutInitialCapacity"})
@Deprecated
public class JSBuilder2 {

    private static final String BEGINNING = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n";
    private static final String END = "</body>\n" +
            "</html>";
    private TrackPoint trackPoint;
    private String header;
    private String referrer;
    private String advertisingId;

    private JSBuilder2(TrackPoint trackPoint) {
        this.trackPoint = trackPoint;
    }

    public static JSBuilder2 start(TrackPoint trackPoint) {
        return new JSBuilder2(trackPoint);
    }

    public JSBuilder2 setHeader(String header) {
        this.header = header;
        return this;
    }

    public JSBuilder2 setReferrer(String referrer) {
        this.referrer = referrer;
        return this;
    }

    public JSBuilder2 setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
        return this;
    }

    // Logs at warning level through toString, which leaves out the header.
    public JSBuilder2 printParams() {
        Utils.w("JSBuilder:" + this.toString());
        return this;
    }

    public String build() throws BuildException {

        if (trackPoint == null) {
            throw new BuildException("TrackPoint is missing.");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(BEGINNING);

        // The optional header goes right after the opening html tag, ahead of the meta tag.
        if (header != null) {
            builder.append(header);
        }

        final String pageName = getPageName();

        builder.append(
                "<meta http-equiv=\"Content-Type\" content=\"text/html; " +
                        "charset=utf-8\"/>                                                    \n" +
                        "    <title>New Web Project</title>                                   \n"
        );
        builder.append(printValue("<h1>TrackingPixelId: ", trackPoint.getTrackPointId(),
                "</h1>                               \n", false));
        builder.append(
                "<script type=\"text/javascript\">                                  \n" +
                        "var _adftrack = {                                                    \n");
        builder.append(printValue(" pm: ", trackPoint.getTrackPointId(),
                ",                                             \n", false));
        // With false, printValue writes a null advertising id as adid: "null", whereas the tpid
        // entry below is dropped entirely when the referrer is null.
        builder.append(printValue(" adid: \"", escapeJs(advertisingId), "\",                     \n", false));
        builder.append(printValue("tpid: \"", escapeJs(referrer), "\",\n", true));
        // getPageName already returns a single-quoted JS literal, so it goes into
        // encodeURIComponent without further quoting.
        builder.append(" pagename: encodeURIComponent(");
        builder.append(pageName);
        builder.append("),            \n");
        builder.append(" divider: encodeURIComponent('|')                            \n");

        // divider ends without a comma, so the order entry carries its own leading comma. For a
        // null or empty parameter map, extractMap returns null and the whole entry is omitted.
        builder.append(" ");
        builder.append(printValue(", order: " , extractMap(trackPoint.getParameters(), false), null, true));
        builder.append(
                "                                               \n" +
                "};                                                           \n" +
                "(function(){                                                         \n" +
                "var s=document.createElement('script');                              \n" +
                "    s.type='text/javascript';                                        \n" +
                "    s.async=true;");
        builder.append("s.src='https://track.adform.net/serving/scripts/trackpoint/async/';  \n" +
                "var x = document.getElementsByTagName('script')[0];                  \n" +
                "    x.parentNode.insertBefore(s, x);})();                            \n" +
                "</script>");
        builder.append("<noscript>                                                       ");
        builder.append("    <p style=\"margin:0;padding:0;border:0;\">                       ");
        builder.append("        <img src=\"https://track.adform.net/Serving/TrackPoint/");
        builder.append(printValue("?pm=", escapeHtml(trackPoint.getTrackPointId()), null, false));
        builder.append(printValue("&adid=", escapeHtml(advertisingId), null, false));
        builder.append(printValue("&tpid=", escapeHtml(referrer), null, true));
        // The page name keeps its quotes and angle brackets here, HTML-encoded for the URL.
        builder.append(printValue("&ADFPageName=", escapeHtml(pageName), null, false));
        builder.append("&ADFdivider=|");
        // Here extractMap copies keys and values unescaped, and the whole object text is
        // HTML-encoded instead. An empty map leaves out itm.
        builder.append(printValue("&itm=", escapeHtml(extractMap(trackPoint.getParameters(), true)), null, true));
        builder.append("/>");
        builder.append("    </p>");
        builder.append("</noscript>");

        builder.append(END);
        return builder.toString();
    }

    // Renders the map as a single-quoted object literal, so {a=1, b=x} becomes {'a':'1','b':'x'},
    // in the map's iteration order. With useBracketsOnKey false, keys and values are JS-escaped;
    // with true, they are copied as is.
    private String extractMap(final Map<String, String> map, final boolean useBracketsOnKey) {

        if (map == null || (map != null && map.size() == 0)) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        result.append("{");
        for (String key : map.keySet()) {
            if (useBracketsOnKey) {
                result.append(printValue("'" + key + "':'", map.get(key), "'," , false));
            } else {
                result.append(printValue("'" + escapeJs(key) + "':'", escapeJs(map.get(key)), "'," , false));
            }
        }
        if (map.size() != 0) {
            // Removes the comma left by the last entry.
            result.deleteCharAt(result.length() - 1);
        }
        result.append("}");

        return result.toString();
    }

    // Concatenates key, value and postfix, so (" pm: ", 42, ",\n") gives " pm: 42,\n". A null
    // value yields an empty string when returnEmptyOnValueNull is true and is otherwise appended
    // as the text null. A null or empty postfix is skipped.
    private String printValue(final String  key, final Object value, final String postfix, final boolean returnEmptyOnValueNull) {

        if (value == null && returnEmptyOnValueNull) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        builder.append(key).append(value);
        if (!TextUtils.isEmpty(postfix)) {
            builder.append(postfix);
        }

        return builder.toString();
    }

    // JSONObject.quote escapes quotes, backslashes and control characters inside added double
    // quotes. Those outer quotes are stripped and single quotes are backslash-escaped, so the text
    // fits a single-quoted JS string.
    private static String escapeJs(final Object value) {
        if (value == null) {
            return null;
        }
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1).replace("'", "\\'");
    }

    private static String escapeHtml(final Object value) {
        if (value == null) {
            return null;
        }
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    // Yields '<Shop>|<Cart>' for app Shop and section Cart, or '<Shop>' when the section is null.
    // A null app name is written as <null>.
    private String getPageName() {
        StringBuilder pagename = new StringBuilder();
        pagename.append("\'");
        pagename.append("<");
        pagename.append(escapeJs(trackPoint.getAppName()));
        pagename.append(">");

        if (trackPoint.getSectionName() != null) {
            pagename.append("|");
            pagename.append("<");
            pagename.append(escapeJs(trackPoint.getSectionName()));
            pagename.append(">");
        }
        pagename.append("\'");

        return pagename.toString();
    }

    @Override
    public String toString() {
        return "JSBuilder2{" +
                "trackPoint=" + trackPoint +
                ", referrer='" + referrer + '\'' +
                ", advertisingId='" + advertisingId + '\'' +
                '}';
    }
}

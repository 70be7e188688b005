/*
 * Stand-in for the RenderScript support library's RenderScript context (not served by any
 * registry). Its scripts run in plain Java on the calling thread, so it holds nothing.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}

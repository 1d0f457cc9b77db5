/*
 * Stand-in for GeckoView's GeckoRuntime (the browser engine is not served here): no engine is started. As with
 * the engine, only one runtime may be created in a process.
 */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {

    private static GeckoRuntime created;

    public static synchronized GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        if (created != null) {
            throw new IllegalStateException("Only one GeckoRuntime may be created in a process");
        }
        return created = new GeckoRuntime();
    }
}

/* Stand-in for GeckoView's GeckoRuntime (the browser engine is not served here): no engine is started. */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime();
    }
}

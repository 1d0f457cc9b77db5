/* Stand-in for GeckoView's GeckoView (the browser engine is not served here): an empty view that holds its session. */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {

    private GeckoSession session;

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }

    public void setAutofillEnabled(boolean enabled) {
    }
}

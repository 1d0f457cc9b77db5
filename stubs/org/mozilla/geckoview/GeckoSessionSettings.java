/* Stand-in for GeckoView's GeckoSessionSettings (the browser engine is not served here): the settings tune an engine that is not there. */
package org.mozilla.geckoview;

public class GeckoSessionSettings {

    public static class Builder {
        public Builder usePrivateMode(boolean enabled) { return this; }
        public Builder allowJavascript(boolean enabled) { return this; }
        public GeckoSessionSettings build() { return new GeckoSessionSettings(); }
    }
}

/* Stand-in for GeckoView's GeckoRuntimeSettings (the browser engine is not served here): the settings tune an engine that is not there. */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {

    public static class Builder {
        public Builder javaScriptEnabled(boolean enabled) { return this; }
        public Builder aboutConfigEnabled(boolean enabled) { return this; }
        public Builder consoleOutput(boolean enabled) { return this; }
        public Builder loginAutofillEnabled(boolean enabled) { return this; }
        public Builder configFilePath(String path) { return this; }
        public GeckoRuntimeSettings build() { return new GeckoRuntimeSettings(); }
    }
}

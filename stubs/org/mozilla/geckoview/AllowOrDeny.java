/* Stand-in for GeckoView's AllowOrDeny (the browser engine is not served here): the answer to a load request. */
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }

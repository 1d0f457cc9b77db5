/*
 * Stand-in for GeckoView's GeckoResult (the browser engine is not served here): a value that is given once,
 * by allow, deny, fromValue or complete, and read by whoever awaits it with poll.
 */
package org.mozilla.geckoview;

public class GeckoResult<T> {

    private T value;
    private boolean complete;

    public static GeckoResult<AllowOrDeny> allow() {
        return fromValue(AllowOrDeny.ALLOW);
    }

    public static GeckoResult<AllowOrDeny> deny() {
        return fromValue(AllowOrDeny.DENY);
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public synchronized void complete(T value) {
        if (complete) {
            throw new IllegalStateException("GeckoResult already complete");
        }
        this.value = value;
        complete = true;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized T poll() {
        return value;
    }
}

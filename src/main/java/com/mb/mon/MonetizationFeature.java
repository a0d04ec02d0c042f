package com.mb.mon;

/**
 * A promotion or notification feature. start() evaluates its conditions and then posts exactly one
 * of the two runnables (either may be null): the first when no notification was shown, the second
 * when one was.
 */
public interface MonetizationFeature {

    void start(Runnable ifNoNotificationShown, Runnable ifNotificationShown);

    boolean isRunningNow();
}

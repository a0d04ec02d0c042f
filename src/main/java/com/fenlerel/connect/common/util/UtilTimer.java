/*
 * Measures time per thread. Each thread lazily gets its own Timer held in a ThreadLocal, and
 * elapsed returns the milliseconds since that thread's last elapsed or ping call, or since its
 * timer was created, then moves the mark to now.
 */
package com.fenlerel.connect.common.util;

public class UtilTimer {

    private static final ThreadLocal<Timer> timer = new ThreadLocal<Timer>();

    /**
     * The first call on a thread creates its timer, so that call returns about zero.
     */
    public static synchronized long elapsed() {
        assertTimer();
        return timer.get().elapsed();
    }

    private static synchronized void ping() {
        ping("");
    }

    private static synchronized void ping(String label) {
        assertTimer();
        timer.get().ping(label);
    }

    private static void assertTimer() {
        if (timer.get() == null) {
            timer.set(new Timer());
        }
    }

    private static class Timer {

        /**
         * Set when the timer is created and moved to the current time by each ping and elapsed.
         */
        private long lastPing = System.currentTimeMillis();

        public void ping(String label) {
            long now = System.currentTimeMillis();
            UtilLogger.log("ping:", lastPing - now, label);
            lastPing = now;
        }

        public long elapsed() {
            long now = System.currentTimeMillis();
            long elapsed = now - lastPing;
            lastPing = now;
            return (elapsed);
        }
    }
}

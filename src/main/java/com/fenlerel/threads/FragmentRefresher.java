package com.fenlerel.threads;

import com.fenlerel.android.AppContext;

/**
 * Runs a fragment's refresh on the main thread, after what is running now; a refresh already
 * waiting is not queued twice.
 */
public final class FragmentRefresher {

    private FragmentRefresher() {
    }

    public static void run(Runnable refresh) {
        if (refresh == null)
            return;
        AppContext.handler.removeCallbacks(refresh);
        AppContext.handler.post(refresh);
    }

    public static void refresh(Runnable refresh) {
        run(refresh);
    }
}

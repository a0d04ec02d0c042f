package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. Runs work on one background thread.
 */
public final class BackgroundExecutor {
    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();
    private final Executor executor = Executors.newSingleThreadExecutor();

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable work) {
        executor.execute(work);
    }
}

package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. Runs work on the main thread.
 */
public final class UiThread {
    private static final UiThread INSTANCE = new UiThread();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private UiThread() {
    }

    public static UiThread getInstance() {
        return INSTANCE;
    }

    public void post(Runnable work) {
        handler.post(work);
    }
}

package unnamed;

import android.util.Log;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. Messages go to the Android log.
 */
public final class AerServLog {
    public enum LogLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    private AerServLog() {
    }

    public static void log(LogLevel level, String tag, String message) {
        log(level, tag, message, null);
    }

    public static void log(LogLevel level, String tag, String message, Throwable error) {
        int priority = level == LogLevel.ERROR ? Log.ERROR : level == LogLevel.WARNING ? Log.WARN : level == LogLevel.INFO ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, error == null ? message : message + " " + Log.getStackTraceString(error));
    }
}

/*
 * A single shared collector runs logcat in a child process and copies its output to log.txt in the
 * cache directory. CollectTask does the copying on whatever thread runs it and blocks until the
 * stream ends, stop() is called or an error occurs. stop() can come from another thread, which is
 * why the fields it touches are volatile. logFile is left pointing at the file so the caller can
 * read it.
 */
package com.dalnevia.office;

import android.util.Log;

import com.fenlerel.android.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Collects the device log into a file (in the app's cache) from the moment CollectTask runs until
 * stop(), so that the user can send it to support.
 */
public final class LogCollector {
    private static LogCollector instance;

    public File logFile;
    private volatile Process process;
    private volatile boolean stopped;

    private LogCollector() {
    }

    public static synchronized LogCollector getInstance() {
        if (instance == null) {
            instance = new LogCollector();
        }
        return instance;
    }

    public void stop() {
        stopped = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    public static final class CollectTask implements Runnable {
        private final LogCollector collector;

        public CollectTask(LogCollector collector) {
            this.collector = collector;
        }

        @Override
        public void run() {
            collector.stopped = false;
            // Each run rewrites the same file, so the previous log is lost.
            collector.logFile = new File(AppContext.get().getCacheDir(), "log.txt");
            try (OutputStream out = new FileOutputStream(collector.logFile)) {
                collector.process = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
                InputStream in = collector.process.getInputStream();
                byte[] buffer = new byte[4096];
                // stopped is checked before every read, and stop() also destroys the process, so a
                // blocked read returns or throws instead of waiting for more output.
                for (int n; !collector.stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                Log.w("LogCollector", "log collection ended: " + e);
            }
        }
    }
}

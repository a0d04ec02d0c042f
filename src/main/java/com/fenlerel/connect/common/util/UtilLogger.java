/*
 * Writes log lines and JSON dumps to System.out. log and logImportant both hand their arguments to
 * logObjects, which joins them with tabs. log follows the global strategy, which under ifThrowable
 * prints only calls that include a Throwable, while logImportant always prints. Stack traces of
 * any Throwable arguments follow the line. supressLogging swaps System.out for a discarding stream
 * while a callable runs, then restores it.
 */
package com.fenlerel.connect.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class UtilLogger {

    public static final DateFormat FORMAT = new SimpleDateFormat("HH:mm:ss SSS");
    /**
     * One shared instance; format locks on it for each call because SimpleDateFormat keeps mutable
     * state while formatting.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static final SerializationFeature FEATURE = SerializationFeature.INDENT_OUTPUT;
    /**
     * ObjectMapper.configure changes the mapper it is called on and returns it, so indented output
     * is switched on for the shared ObjectMapperUtil.mapper itself.
     */
    public static final ObjectMapper MAPPER = ObjectMapperUtil.mapper.configure(FEATURE, true);
    /**
     * Global setting read by every log call; the default prints everything.
     */
    private static LogStrategy logStrategy = LogStrategy.everything;

    public static LogStrategy getLogStrategy() {
        return logStrategy;
    }

    public static void setLogStrategy(LogStrategy logStrategy) {
        UtilLogger.logStrategy = logStrategy;
    }

    /**
     * Session "42" with type "open" logs "[ts#42#open]", always printed whatever the strategy.
     */
    public static void logPathAndCommand(String sessionId, String type) {
        logImportant("[ts#" + sessionId + "#" + type + "]");
    }

    public static void logImportant(Object... objects) {
        logObjects(LogStrategy.everything, objects);
    }

    public static void log(Object... objects) {
        logObjects(getLogStrategy(), objects);
    }

    /**
     * A null strategy falls back to everything. String.valueOf prints null arguments as "null",
     * and Throwables also appear in the line through their toString.
     */
    private static void logObjects(LogStrategy strategy, Object... objects) {
        if (strategy == null) {
            strategy = LogStrategy.everything;
        }

        StringBuilder b = new StringBuilder();
        List<Throwable> toLog = new ArrayList<Throwable>();
        for (Object object : objects) {
            if (object instanceof Throwable) {
                toLog.add((Throwable) object);
            }
            b.append(b.length() == 0 ? "" : "\t").append(String.valueOf(object));
        }

        // Under ifThrowable a call with no Throwable prints nothing at all.
        if (toLog.isEmpty() && strategy == LogStrategy.ifThrowable) {
            // do nothing
            return;
        }

        System.out.println(b.toString());
        for (Throwable throwable : toLog) {
            throwable.printStackTrace(System.out);
        }
    }

    /**
     * Same tab joining as logObjects, but returned instead of printed: concat(1, null) gives
     * "1\tnull".
     */
    public static String concat(Object... objects) {
        StringBuilder b = new StringBuilder();
        for (Object object : objects) {
            b.append(b.length() == 0 ? "" : "\t").append(String.valueOf(object));
        }
        return b.toString();
    }

    public static String format(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /**
     * Serializes with Jackson, then parses the text with org.json to print it with four-space
     * indents. The output must be a JSON object, because JSONObject rejects arrays and scalars;
     * that failure, like any other, is rethrown as RuntimeException.
     */
    public static void logJson(Object object) {
        try {
            if (object == null) {
                System.out.println("null");
                return;
            }
            String json = MAPPER.writeValueAsString(object);
            JSONObject jobj = new JSONObject(json);
            System.out.println(jobj.toString(4));
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * toString returns the raw string, so a constant can be concatenated or passed straight to
     * log.
     */
    public enum Separator {
        DOUBLE("=============================================================="),
        DOUBLELONG("============================================================================================================================"),
        SINGLE("----------------------------------------------------------------------------"),
        EMPTY("");

        private String string;

        private Separator(String string) {
            this.string = string;
        }

        public final String getString() {
            return string;
        }

        public final String toString() {
            return string;
        }
    }

    /**
     * ifThrowable prints only calls that carry a Throwable; everything prints all calls.
     */
    public enum LogStrategy {
        ifThrowable, everything
    }

    /**
     * finally restores the original stream even when the callable throws. System.out is global, so
     * output from every thread is discarded while the callable runs.
     */
    public static <S> S supressLogging(Callable<S> callable) throws Exception {
        PrintStream o = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            return callable.call();
        } finally {
            System.setOut(o);
        }
    }
}

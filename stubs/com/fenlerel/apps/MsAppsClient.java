package com.fenlerel.apps;

import com.fenlerel.android.AppContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server stand-in: the client of the apps server's custom messages. There is no such server here,
 * so every request answers "no answer" (a null result) on the main thread. The message types are
 * the server's JSON shapes.
 */
public final class MsAppsClient {

    private MsAppsClient() {
    }

    public interface Listener<T> {
        void onValue(Result<T> result);
    }

    /** A server answer: a value or an error code. */
    public static final class Result<T> {
        private final T value;
        private final String error;

        public Result(T value, String error) {
            this.value = value;
            this.error = error;
        }

        public T getValue() {
            return value;
        }

        public String getError() {
            return error;
        }
    }

    /** A request, sent when executed. */
    public static final class Request<T> {
        public void executeAsync(final Listener<T> listener) {
            AppContext.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onValue(null);
                }
            });
        }
    }

    /** The custom messages for the tag. */
    public static Request<List<CustomMsg>> getCustomMessage(String tag) {
        return new Request<>();
    }

    /** One custom message for the tag, picked at random. */
    public static Request<CustomMsg> getRandomCustomMessage(String tag) {
        return new Request<>();
    }

    /** A custom message: its id, its payload and its texts per language ("en", "pt", "pt_BR"). */
    public static class CustomMsg implements Serializable {
        private static final long serialVersionUID = 1L;

        private String id;
        private Map<String, String> payload = new HashMap<>();
        private Map<String, CustomMsgItem> items = new HashMap<>();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        public void setPayload(Map<String, String> payload) {
            this.payload = payload;
        }

        public Map<String, CustomMsgItem> getItems() {
            return items;
        }
    }

    /** The text of a custom message in one language, with payload of its own. */
    public static class CustomMsgItem implements Serializable {
        private static final long serialVersionUID = 1L;

        private String lang;
        private String title;
        private String content;
        private Map<String, String> payload = new HashMap<>();

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        public void setPayload(Map<String, String> payload) {
            this.payload = payload;
        }
    }

    /** The address of the server's path: no server here (null). */
    public static String getMsApplicationsContextPath(String path)
        {
        return null;
        }
}

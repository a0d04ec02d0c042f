package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

/**
 * Push messaging stand-in (Firebase Cloud Messaging): a received push message. None arrives here.
 */
public final class RemoteMessage {

    private RemoteMessage() {
    }

    public String getFrom() {
        return null;
    }

    public String getMessageId() {
        return null;
    }

    public Map<String, String> getData() {
        return Collections.emptyMap();
    }

    public long getSentTime() {
        return 0;
    }
}

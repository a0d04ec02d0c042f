package com.mb.mon;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A received push message as it is stored (JSON): its id, the topic it came on, its data and the
 * time it was sent.
 */
public class PushNotificationData implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private String _id;
    @JsonProperty("topic")
    private String _topic;
    @JsonProperty("data")
    private Map<String, String> _data = new HashMap<>();
    @JsonProperty("sentTime")
    private long _sentTime;

    PushNotificationData() {
    }

    public PushNotificationData(String id, String topic, Map<String, String> data, long sentTime) {
        _id = id;
        _topic = topic;
        if (data != null) {
            _data = new HashMap<>(data);
        }
        _sentTime = sentTime;
    }

    @JsonIgnore
    public String getID() {
        return _id;
    }

    @JsonIgnore
    public String getTopic() {
        return _topic;
    }

    @JsonIgnore
    public Map<String, String> getData() {
        return _data;
    }

    /** When the message was sent; the smaller, the earlier. */
    @JsonIgnore
    public long getTimeDelay() {
        return _sentTime;
    }

    /** A stored message without id or topic is of no use. */
    @JsonIgnore
    public boolean isValid() {
        return _id != null && _topic != null && _data != null;
    }
}

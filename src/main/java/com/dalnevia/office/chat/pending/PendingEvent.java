package com.dalnevia.office.chat.pending;

import java.io.Serializable;

/**
 * A change to a chat made on the device that is still to be sent to the chat service.
 */
public abstract class PendingEvent implements Serializable {

    public final long chatId;
    public final PendingEventType type;

    PendingEvent(long chatId, PendingEventType type) {
        this.chatId = chatId;
        this.type = type;
    }
}
